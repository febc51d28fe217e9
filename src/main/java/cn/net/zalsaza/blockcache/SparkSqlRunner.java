/*
 * Runs SQL through the Hive JDBC driver and returns the rows as a JSON string. The connection URL,
 * user and password come from UniqConfig, and the default URL is built from the
 * hive.server2.thrift host and port settings. Optional environment statements run first on the
 * same Statement, and then the query runs. On success the reply is a code 0 envelope, or only the
 * row array for the old API. On failure the error is reported to the heartbeat warnings and the
 * reply is a code 500 envelope, wrapped in a one-element array for the old API.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SparkSqlRunner {

	 
	
	private static Logger logger = Logger.getLogger("SparkSqlServlet");
	
	
	/**
	 * Uses the new API with no environment statements and starts timing now.
	 */
	public static String executeSql(String sql)
	{
		return executeSql(false, null, sql, System.currentTimeMillis());		
	}
	
	public static String executeSql(boolean isOldApi,String sql,long start)
	{
		return executeSql(isOldApi, null, sql, start);		
	}
	/**
	 * start is a timestamp taken by the caller, so timetaken also counts any time the request
	 * spent waiting before this call.
	 */
	public static String executeSql(boolean isOldApi,String[] enverment,String testsql,long start)
	{
		try
        {

                // Loading the driver class registers it with DriverManager; a missing driver ends
                // in the catch as a code 500 reply.
                Class.forName("org.apache.hive.jdbc.HiveDriver");
                int hiveserverPort = UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
                String hiveserverHost = UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
                String connUrl = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr" , "jdbc:hive2://"+hiveserverHost+":"+hiveserverPort+"/default" );
                String connUser = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser" , YdbSqlHeartBeat.getSystemUser());   
                String connPwd = UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd" , "");   

                JSONArray jlog = new JSONArray();

                {
                        // try-with-resources closes the statement and connection on both success
                        // and failure, so every call opens a fresh session.
                        try (Connection connection = DriverManager.getConnection(connUrl, connUser,connPwd);
                                Statement statement = connection.createStatement())
                        {
                                // Environment statements share the query's Statement and session,
                                // so settings they make apply to the query.
                                if(enverment!=null)
                                	for(String sql:enverment)
                                	{
                                		statement.execute(sql);
                                	}
                                ResultSet resultSet = null;
                                if (isOldApi)
                                {
                                	// all statements but the last are run first, the last one gives the result
                                	String[] sqls = testsql.split(";");
                                	for(int i=0;i<sqls.length-1;i++)
                                		statement.execute(sqls[i]);
                                	resultSet = statement.executeQuery(sqls[sqls.length-1]);
                                }
                                else 
                                	resultSet = statement.executeQuery(testsql.trim().replaceAll("[; ]+$", ""));   

                                ResultSetMetaData rsmd = resultSet.getMetaData();
                                int columnCnt = rsmd.getColumnCount();
                                while(resultSet.next())
                                {
                                        JSONObject jcolumn = new JSONObject();
                                        for(int i=1;i<=columnCnt;i++)
                                        {
                                                // Each row becomes an object keyed by column name
                                                // with string values; two columns with the same name
                                                // share one key, and the later column wins.
                                                jcolumn.put(rsmd.getColumnName(i), resultSet.getString(i));
                                        }
                                        jlog.put(jcolumn);
                                }

                                resultSet.close();
                        }
                }

                long end = System.currentTimeMillis();
                logger.info("sparkSql  timetake :"+(end - start)+",setEnv"+ (enverment == null? "" : Arrays.toString(enverment)) +",sparksql:"+ testsql);
                JSONObject jrst = new JSONObject();
                jrst.put("code", 0);
                jrst.put("requestid", 0);
                jrst.put("msg", "success");
                jrst.put("timetaken", end - start);
                jrst.put("list", jlog);
                jrst.put("testsplit", "");
                // The old API gets only the row array without the envelope, so the timing is lost
                // there.
                if (isOldApi)
                	return jlog.toString();
                	else
                	return jrst.toString();

        }
        catch(Throwable error)
        {                
                HeartBeatRunTimeSqlWarnExceptions.reportException("SparkSqlExecute", testsql+","+StormUtils.getLineInfo(error));
                logger.error("sparkSql  timetake " + testsql,error);
                JSONObject jrst = new JSONObject();
                jrst.put("code", 500);
                jrst.put("requestid", 0);
                jrst.put("msg", StormUtils.stringify_error(error));
                jrst.put("timetaken", 0);
                jrst.put("list", new ArrayList<String>());
                // Only failure replies fill testsplit, with an HTML separator block.
                jrst.put("testsplit", "<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");
                // Wrapping the error object keeps old-API replies an array in both the success and
                // the failure case.
                if (isOldApi)
                {
                	 JSONArray jrst_ = new JSONArray();
                	 jrst_.put(jrst);
                	return jrst_.toString();
                }
                	else
                	return jrst.toString();

        }
		
	}
}
