/*
 * A Callable that carries one request's API flag, SQL and start time into the pool; call returns
 * the JSON string from SparkSqlRunner.executeSql, and runSql logs any Throwable that escapes and
 * rethrows it wrapped in an Exception through SneakyThrows.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;

import lombok.SneakyThrows;

class SparkSqlTask implements Callable {
	final boolean oldapi;
	final String testsql;
	final long taskTimeTaken;
	final SparkSqlServlet outter;
	
	SparkSqlTask(SparkSqlServlet srv, boolean _oldapi, String _sql, long _start) {
		outter = srv;
		oldapi = _oldapi;
		testsql = _sql;
		taskTimeTaken = _start;
	}
 

 
 @SneakyThrows
 public String runSql()
 {
	 try{
		 return SparkSqlRunner.executeSql(oldapi,testsql, taskTimeTaken);			    
	}catch(Throwable error) {

		SparkSqlServlet.logger.error("sparkSql  timetake " + testsql, error);

		throw new  Exception(error);
	}
 }
 
 @Override
 public Object call() {
       
	 java.lang.Object hotRst = runSql();
	 
	
	 
	 return hotRst;
 }
}
