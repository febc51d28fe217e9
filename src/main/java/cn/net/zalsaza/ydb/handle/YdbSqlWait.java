/*
 * Runs a YDB SQL statement that replies with a request id, then polls y_system_log with that id
 * until the async job reports finished, reports an error or the attempts run out. runAndWaitFinish
 * returns true only when both stages succeed. Any exception from either stage, including the
 * timeout that waitAsync throws, is caught there, logged, reported and turned into false. The
 * status object is updated on each poll so that watchers can see progress.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.blockcache.DeleteTableServlet;
import cn.net.zalsaza.blockcache.DeleteTaskStatus;
import cn.net.zalsaza.blockcache.SqlQueryParser;

import java.io.IOException;

import org.apache.log4j.Logger;

public class YdbSqlWait {
	private static Logger LOG=Logger.getLogger("YdbSqlWait");
	/**
	 * Success of the first stage means the JSON reply has code "0"; any other code returns false
	 * before polling begins.
	 */
	public static boolean runAndWaitFinish(String tbname,DeleteTaskStatus status,int failtime,String ydbsql) {
		try
		{
			DeleteTableServlet.pauseReader(600);
			SqlQueryParser parser=new SqlQueryParser(false);
			parser.parseSql(ydbsql,0);
			String ret=parser.execute(false, false,true);
			LOG.info("YdbSqlWait addindeSql:"+ydbsql+","+StringUtils.cutForLog(ret));
			JSONObject jt=new JSONObject(ret);
			if(!jt.optString("code").equals("0"))
			{
				return false;
			}
			
			// The poll query is keyed on the returned request id; for example, id abc gives
			// ydbkv='async.get:abc'.
			String waitSql="select ydbsz_lyn from y_system_log where ydbpartion='ydb_default_partion' and ydbkv='async.get:"+jt.optString("requestid")+"' limit 0,10";
			if( !waitAsync(tbname,status,failtime,waitSql))
			{
				return false;
			}
			
			return true;
		}
		catch(Throwable e)
		{
			LOG.error("YdbSqlWait addindeSql:"+ydbsql,e);
			HeartBeatRunTimeExceptions.reportException("addindeSql", e);
			return false;
		}
	}
	private static boolean waitAsync(String tbname,DeleteTaskStatus status,int failtime,String ydbsql){
		try
		{
			LOG.info("YdbSqlWait waitAsync init :"+ydbsql);
			// Makes up to failtime attempts; if failtime is zero or negative, the loop is skipped
			// and the timeout is thrown at once.
			for(int i=0;i<failtime;i++)
			{
				status.setTable("waitAsync "+i);
				try
				{
					SqlQueryParser parser=new SqlQueryParser(false);
					parser.parseSql(ydbsql,0);
					String ret=parser.execute(false, false,true);
					// The first two replies are logged in full and later ones are cut, which keeps
					// a long poll from flooding the log.
					if(i<2)
					{
						LOG.info("YdbSqlWait waitAsync:"+ydbsql+","+ret);
					}
					else
					{
						LOG.info("YdbSqlWait waitAsync:"+ydbsql+","+StringUtils.cutForLog1024(ret));
					}
					JSONObject jt=new JSONObject(ret);
					if(!jt.optString("code").equals("0"))
					{
						LOG.error("YdbSqlWait waitAsync: has error "+ydbsql+","+ret);
						return false;
					}
					// isError and isfinish are read only when present, so a reply that lacks
					// isfinish keeps the polling going.
					if(jt.has("isError") && jt.getBoolean("isError"))
					{
						LOG.error("YdbSqlWait waitAsync: has error "+ydbsql+","+ret);
						return false;
					}
					if(jt.has("isfinish") &&  jt.getBoolean("isfinish"))
					{
						return true;
					}
				}
				catch(Throwable e)
				{
					LOG.info("YdbSqlWait waitAsync:"+ydbsql,e);
					HeartBeatRunTimeExceptions.reportException("waitAsync", e);
					return false;
				}
				sleepRandomQuick(i);
			}
			throw new IOException("YdbSqlWait strsqlgetStatus timeout"+ydbsql);
		}
		catch(Throwable e)
		{
			throw sneakyThrow(e);
		}
	} 
	/**
	 * The delay grows by 500 ms per attempt up to 10 s, plus a random 0 to 100 % extra: attempt 0
	 * waits 500 to 1000 ms, attempt 3 waits 2000 to 4000 ms, and attempt 19 onward waits 10000 to
	 * 20000 ms.
	 */
	private static void  sleepRandomQuick(final int i)
	{
		long sleepr=500;
		sleepr=sleepr*(1+i);
		sleepr=Math.min(sleepr ,10 * 1000);
		try {
			Thread.sleep((long) (sleepr+sleepr*Math.random()));
		} catch (InterruptedException e) {
		}
	}
	/**
	 * Sleeps a random 30 to 60 seconds.
	 */
	private static void sleepRandom30() {
		try {
			Thread.sleep((long) (30*1000+30*1000*Math.random()));
		} catch (InterruptedException e) {
		}
	}
	
	// rethrows the original exception unwrapped, even when it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T) e;
	}
}
