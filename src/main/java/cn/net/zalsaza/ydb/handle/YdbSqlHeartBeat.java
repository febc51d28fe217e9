/*
 * Keeps a single background thread that prepares this node once and then keeps heartbeats going.
 * When the thread starts, init opens a HiveServer2 JDBC connection, registers a fixed list of SQL
 * functions and calls SetUpMaster to announce the node as master. After that, every configured
 * interval, the thread calls asyncRun. asyncRun queues a short task on a 2-thread pool that
 * re-announces the master and refreshes the Spark executor tracker, then hands the slower work to
 * a 4-thread pool through asyncRun_LongTime: two probe queries in run, then result cleanup and
 * committer setup. LAST_SUCCESS_HB_TS records when both probe queries last ran without error, and
 * the latest master info objects are kept in shared static references.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.exec.YdbServiceGCCheckServer;
import cn.net.zalsaza.ydb.exec.YdbServiceShardCheckServer;
import cn.net.zalsaza.ydb.exec.YdbServiceSqlCheckServer;
import cn.net.zalsaza.ydb.handle.fun.YAnalyzer;
import cn.net.zalsaza.ydb.handle.fun.YCross;
import cn.net.zalsaza.ydb.handle.fun.YJSON;
import cn.net.zalsaza.ydb.handle.fun.YKVList;
import cn.net.zalsaza.ydb.handle.fun.YMortonHash;
import cn.net.zalsaza.ydb.handle.fun.YMortonHashDistance;
import cn.net.zalsaza.ydb.handle.fun.YMortonUnHash;
import cn.net.zalsaza.ydb.handle.fun.YR_DOUBLE;
import cn.net.zalsaza.ydb.handle.fun.YR_FLOAT;
import cn.net.zalsaza.ydb.handle.fun.YR_INT;
import cn.net.zalsaza.ydb.handle.fun.YR_LONG;
import cn.net.zalsaza.ydb.handle.fun.YR_STR;
import cn.net.zalsaza.ydb.handle.fun.YSQL;
import cn.net.zalsaza.ydb.handle.fun.Yeid;
import cn.net.zalsaza.ydb.handle.fun.Ytestudaf;
import cn.net.zalsaza.ydb.handle.orbit.Yexplode_list_to_pair;
import cn.net.zalsaza.ydb.handle.orbit.Yexplode_orbit_cube;
import cn.net.zalsaza.ydb.handle.orbit.Ymatch_orbit_notfound;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.PartitionRegistry;
import cn.net.zalsaza.blockcache.SparkExecutorTracker;
import cn.net.zalsaza.blockcache.YdbOutputCommitter;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class YdbSqlHeartBeat {
	
	static Logger LOG=Logger.getLogger("Ya100RealTimeWorker");
	
	/**
	 * Heartbeat thread, guarded by lock; while it is non-null, Start does nothing, so at most one
	 * loop runs per instance.
	 */
	private Thread t=null;
	private Object lock=new Object();
	
	private static YdbSqlHeartBeat SERVER=null;
	private static Object lockInstance=new Object();
	
	/**
	 * Returns the singleton without creating or starting it, so it stays null until INSTANCE has
	 * been called once.
	 */
	public static YdbSqlHeartBeat getOrNull()
	{
		synchronized (lockInstance) {
			return SERVER;
		}
	}
	/**
	 * Creation and Start happen under the same lock, so any caller receives an instance whose
	 * thread is already running, and later calls return that same object.
	 */
	public static synchronized YdbSqlHeartBeat INSTANCE()
	{
		synchronized (lockInstance) {
			if(SERVER==null)
			{
				SERVER=new YdbSqlHeartBeat();
				SERVER.Start();
			}
			return SERVER;
		}
	}
	/**
	 * Reset by Start each time it actually creates a thread.
	 */
	private AtomicLong startTime=new AtomicLong(System.currentTimeMillis());
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		free();
	}
	
	/**
	 * Interrupts the thread and clears the reference so that a later Start builds a new one; the
	 * interrupt lands in whichever sleep the loop is in.
	 */
	public void free()
	{
		LOG.info("######free server######################");
		synchronized (lock) {
			if(t!=null)
			{
				try
				{
					t.interrupt();
					t=null;
				}
				catch(Throwable e){}
				t=null;
			}
		}
	}
	private static AutoShutdownPool INVERT_EXECUTES=null;
	/**
	 * Lazily builds a pool of 2 threads named YdbSqlHeartBeat for asyncRun's tasks; the method is
	 * synchronized, so concurrent first calls still create only one pool.
	 */
	public static synchronized  AutoShutdownPool getPool()
	{
		if(INVERT_EXECUTES==null)
		{
			INVERT_EXECUTES=NamedThreadPool.createWithNamePoolFix(2, "YdbSqlHeartBeat");
		}
		return INVERT_EXECUTES;
	}
	
	private static AutoShutdownPool INVERT_EXECUTES_SQL=null;
	/**
	 * Lazily builds the 4-thread pool that runs asyncRun_LongTime tasks, kept apart so that slow
	 * probe queries do not hold the threads needed for the next tick.
	 */
	public static synchronized  AutoShutdownPool getPoolSql()
	{
		if(INVERT_EXECUTES_SQL==null)
		{
			INVERT_EXECUTES_SQL=NamedThreadPool.createWithNamePoolFix(4, "YdbSqlHeartBeat_sql");
		}
		return INVERT_EXECUTES_SQL;
	}
	
	
	public void Start() {
		synchronized (lock) {
			if(t==null)
			{
				startTime.set(System.currentTimeMillis());
				t=new Thread(new Runnable() {
					@Override
					public void run() {	
						// The interval, in seconds, is read once when the thread starts, so
						// changing the config later does not alter the loop's pace.
						int intervel=UniqConfig.INSTANCE().ya100SqlHbIntervel();
						try {
							init();
						}  catch (Throwable e) {
							HeartBeatRunTimeWarnExceptions.reportException("hb_init", e);
							LOG.info("YdbSqlHeartBeat.init",e);
						}
						// This sleep and the one at the top of the loop mean the first tick comes
						// two intervals after init; with an interval of 30, asyncRun first runs
						// about 60 s later.
						try {
							Thread.sleep(1000L*intervel);
						} catch (InterruptedException e) {
						}
						while(true)
						{
							try {
								Thread.sleep(1000L*intervel);
							} catch (InterruptedException e) {
							}
							// asyncRun only queues work and returns, so ticks keep coming even
							// while earlier work is still pending; the queue limit is handed to
							// the pool through MaxQueue.
							asyncRun(0);
						}
					}
				}, "solrRequestServer_ya100");
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}	
		}
	}
	
	/**
	 * Fixed when the object is constructed and passed into every work and monitor info, so each
	 * heartbeat reports the same start time.
	 */
	final long startts=System.currentTimeMillis();
	  
	/**
	 * Collects up to three user names: the JVM user, the HDFS_USER environment variable and the
	 * configured connection user. Null or empty values are skipped, and a name found twice yields
	 * one entry.
	 */
	public static HashSet<String> getCleanUser()
	{
		HashSet<String> set=new HashSet<String>();
		String user=System.getProperty("user.name");
		if(user!=null && !user.isEmpty())
		{
			set.add(user);
		}
		user=System.getenv("HDFS_USER");
		if(user!=null && !user.isEmpty())
		{
			set.add(user);
		}
		user=UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser","");
		if(user!=null && !user.isEmpty())
		{
			set.add(user);
		}
		return set;
	}
	
	/**
	 * Holds one path, the "ydbpartion" child of YA100_WAREHOUSE_DIR, when that variable is set;
	 * otherwise the set is empty.
	 */
	public static HashSet<Path> getWareHouseClean()
	{
		HashSet<Path> set=new HashSet<Path>();
		String wh=System.getenv("YA100_WAREHOUSE_DIR");
		if(wh!=null && !wh.isEmpty())
		{
			set.add(new Path(wh,"ydbpartion"));
		}
		return set;
	}
	 
	/**
	 * Falls back to an empty string, so callers never receive null.
	 */
	public static String getSystemUser()
	{
		String user=System.getProperty("user.name");
		if(user!=null)
		{
			return user;
		}
		return "";
	}
	@SuppressWarnings("deprecation")
	public void init() {
		int thrifport=UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
		String host=UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
		try {
			Class.forName("org.apache.hive.jdbc.HiveDriver");
			Connection con = DriverManager.getConnection(
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", "jdbc:hive2://"+host+":"+thrifport+"/default"), 
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser",getSystemUser()), 
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd",""));
			Statement stmt = con.createStatement();
			long t1=System.currentTimeMillis();
			createFunction(stmt, "create  function Yfilter as 'cn.net.zalsaza.ydb.handle.fun.Yfilter'");
			createFunction(stmt, "create  function Ytop10000 as 'cn.net.zalsaza.ydb.handle.fun.Ytop10000'");
			createFunction(stmt, "create  function Ycombine as 'cn.net.zalsaza.ydb.handle.fun.Ycombine'");
			createFunction(stmt, "create  function Ymapping as 'cn.net.zalsaza.ydb.handle.fun.Ymapping'");
			
			createFunction(stmt, "create  function Ycount as 'cn.net.zalsaza.ydb.handle.fun.Ycount'");
			createFunction(stmt, "create  function Ymax as 'cn.net.zalsaza.ydb.handle.fun.Ymax'");
			createFunction(stmt, "create  function Ymin as 'cn.net.zalsaza.ydb.handle.fun.Ymin'");
			createFunction(stmt, "create  function Yavg as 'cn.net.zalsaza.ydb.handle.fun.Yavg'");
			createFunction(stmt, "create  function Ysum as 'cn.net.zalsaza.ydb.handle.fun.Ysum'");
			
			createFunction(stmt, "create  function Ymaxstring as 'cn.net.zalsaza.ydb.handle.fun.Ymaxstring'");
			createFunction(stmt, "create  function Yminstring as 'cn.net.zalsaza.ydb.handle.fun.Yminstring'");
	
			createFunction(stmt, "create  function YSQL as '"+YSQL.class.getName()+"'");
			createFunction(stmt, "create  function YJSON as '"+YJSON.class.getName()+"'");
			// YROW is bound to the same class as YJSON, so both names run identical code.
			createFunction(stmt, "create  function YROW as '"+YJSON.class.getName()+"'");
			createFunction(stmt, "create  function YKVLIST as '"+YKVList.class.getName()+"'");
			createFunction(stmt, "create  function YAnalyzer as '"+YAnalyzer.class.getName()+"'");
			
			createFunction(stmt, "create  function YCross as '"+YCross.class.getName()+"'");
			
			createFunction(stmt, "create  function YR_STR as '"+YR_STR.class.getName()+"'");
			createFunction(stmt, "create  function YR_LONG as '"+YR_LONG.class.getName()+"'");
			createFunction(stmt, "create  function YR_DOUBLE as '"+YR_DOUBLE.class.getName()+"'");
			createFunction(stmt, "create  function YR_FLOAT as '"+YR_FLOAT.class.getName()+"'");
			createFunction(stmt, "create  function YR_INT as '"+YR_INT.class.getName()+"'");
			
			
			createFunction(stmt, "create  function YMortonHashDistance as '"+YMortonHashDistance.class.getName()+"'");
			createFunction(stmt, "create  function YMortonUnHash as '"+YMortonUnHash.class.getName()+"'");
			createFunction(stmt, "create  function YMortonHash as '"+YMortonHash.class.getName()+"'");
			
			createFunction(stmt, "create  function Yeid as '"+Yeid.class.getName()+"'");
			
			createFunction(stmt, "create  function Ytestudaf as '"+Ytestudaf.class.getName()+"'");
			
			
			createFunction(stmt, "create  function Yorbit_notfound as '"+Ymatch_orbit_notfound.class.getName()+"'");
			createFunction(stmt, "create  function Yexplode_orbit_cube as '"+Yexplode_orbit_cube.class.getName()+"'");
			createFunction(stmt, "create  function Yexplode_list_to_pair as '"+Yexplode_list_to_pair.class.getName()+"'");
			
			
			long t2=System.currentTimeMillis();
			LOG.info("timetake:create init function :"+(t2-t1));
			
			// The connection is closed before SetUpMaster, which does not use it.
			stmt.close();
			con.close();
			
			SetUpMaster();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Runs one create function; a failure (for instance a function that exists already) is logged
	 * and the next one still runs.
	 */
	private static void createFunction(Statement stmt, String sql) {
		try {
			stmt.execute(sql);
		} catch (Throwable e) {
			LOG.info("create function:" + sql, e);
		}
	}
	
	/**
	 * Latest info objects built by SetUpMaster; each call replaces both.
	 */
	private static AtomicReference<YdbWorkInfo> worker=new AtomicReference<YdbWorkInfo>(null);
	private static AtomicReference<YdbMonitorInfo> workermonitor=new AtomicReference<YdbMonitorInfo>(null);
	
	/**
	 * Builds work and monitor info from the HTTP port and the current PartitionRegistry
	 * partitions, sends the master heartbeat under YA100_MASTER, then runs the GC, shard and SQL
	 * checks. Any failure is logged and swallowed, so a failed cluster call skips the checks that
	 * follow but does not stop the heartbeat loop.
	 */
	public void SetUpMaster()
	{
		try {	
			int port_http=UniqConfig.INSTANCE().getInt("ydb.httpserver.port", 8080); 
			YdbWorkInfo info=new YdbWorkInfo(port_http,PartitionRegistry.getPartitions(),0,0,startts);
			YdbMonitorInfo infonitor=new YdbMonitorInfo(port_http,PartitionRegistry.getPartitions(),0,0,startts);
			worker.set(info);
			workermonitor.set(infonitor);
			
			UniqConfig.getCluster().ydb_master_heartbeat(YA100_MASTER,info,infonitor);
			LOG.info("YdbWorkInfo "+info.toYa100String().replaceAll("<br>", "\r\n"));
			
			YdbServiceGCCheckServer.GcCheck();
			YdbServiceShardCheckServer.ShardCheck();
			YdbServiceSqlCheckServer.SQLCheck();
		} catch (Throwable e) {
			LOG.info("master", e);
		}
	}
	
	/**
	 * Wraps a task for the SQL pool with a timeout of 3600*2 = 7200 s and a queue limit of 6.
	 * getStartTs returns the current time until run begins and the fixed start time after that, so
	 * a task's age counts from when it starts, not from when it was queued.
	 */
	public void asyncRun_LongTime(final Runnable task) {
		getPoolSql().execute(new RunWithName() {
			
			AtomicLong ts=new AtomicLong(-1);
			@Override
			public long getStartTs() {
				if(ts.get()>0)
				{
					return ts.get();
				}
				return System.currentTimeMillis();
			}
			@Override
			public void run() {
				ts.set(System.currentTimeMillis());
				task.run();
			}
			@Override
			public String debugmsg() {
				return "YdbSqlHeartBeat_sql,";
			}
			@Override
			public int timetout() {
				return 3600*2;//超时2小时
			}
			@Override
			public int MaxQueue() {
				return 6;//最多只允许6个排队
			}
		});
	}
	
	/**
	 * Order matters here: re-announce the master, optionally sleep secs (Start passes 0, so no
	 * sleep), refresh the Spark executor tracker, then queue the long part. The 20*60 = 1200 s
	 * timeout covers only this short part, because the long part runs on the other pool.
	 */
	public void asyncRun(int secs) {
		getPool().execute(new RunWithName() {
			
			AtomicLong ts=new AtomicLong(-1);
			@Override
			public long getStartTs() {
				if(ts.get()>0)
				{
					return ts.get();
				}
				return System.currentTimeMillis();
			}
			@Override
			public void run() {
				ts.set(System.currentTimeMillis());
				SetUpMaster();
				if(secs>0)
				{
					try {
						Thread.sleep(1000L*secs);
					} catch (InterruptedException e) {
					}
				}
				
				try {
					SparkExecutorTracker.refresh(true);
				} catch (Throwable e) {
					HeartBeatRunTimeWarnExceptions.reportException("sparkexectors_exec",e);
					LOG.info("SparkExectors.exec",e);
				}
				
				// Handing off here frees this 2-thread pool for the next tick while the probe
				// queries may still be running.
				YdbSqlHeartBeat.this.asyncRun_LongTime(new Runnable() {
					@Override
					public void run() {
						try {
							YdbSqlHeartBeat.this.run();
						} 
						catch (Throwable e) {
							HeartBeatRunTimeWarnExceptions.reportException("YdbSqlHeartBeat",e);
							LOG.info("YdbSqlHeartBeat.run",e);
						}
						
						//清理SQL结果集
						
						
						SqlDirCleaner.clean();
						// The cleaners and the committer setup run even when run threw or returned
						// early because of the forbid flag, since the catch above does not return.
						SqlDataCleaner.clean();
						try {
							YdbOutputCommitter.initCommitter();
						} catch (Throwable e) {
							HeartBeatRunTimeWarnExceptions.reportException("YdbCommitterAsc",e);
						}
					}
				});
				
			}
			@Override
			public String debugmsg() {
				return "YdbSqlHeartBeat,";
			}
			@Override
			public int timetout() {
				return 20*60;//超时20分钟
			}
			@Override
			public int MaxQueue() {
				return 6;//最多只允许6个排队
			}
		});
	}
	
	
	/**
	 * Task name under which SetUpMaster sends the master heartbeat.
	 */
	public static String YA100_MASTER="ya100_master_task";
	/**
	 * Starts at class-load time and is advanced only after both probe queries succeed; it stays
	 * unchanged when the forbid flag is set or a query fails.
	 */
	public static AtomicLong LAST_SUCCESS_HB_TS=new AtomicLong(System.currentTimeMillis());
	
	@SuppressWarnings("deprecation")
	final void run() {
		if("true".equals(String.valueOf(UniqConfig.INSTANCE().getString("ydb.ya100.hb.isforbid","false")).toLowerCase()))
		{
			LOG.info("YdbSqlHeartBeat forbid ");
			return;
		} 
		int thrifport=UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
		String host=UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
		Connection con = null;
		Statement stmt = null;
		try {
			Class.forName("org.apache.hive.jdbc.HiveDriver");
			con = DriverManager.getConnection(
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", "jdbc:hive2://"+host+":"+thrifport+"/default"), 
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser",getSystemUser()), 
					UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd",""));
			stmt = con.createStatement();
			long t1=System.currentTimeMillis();
			
			String sql=null;
			// First probe: a count on the heartbeat table in the default database. The result set
			// is closed unread, because only whether the query succeeds matters.
			sql="select count(*) from "+UniqConfig.INSTANCE().ydbDefaultDatabase()+".ydb_ya100_heartbeat limit 10";
			
			stmt.executeQuery(sql).close();
			
			String sparksql=null;
			// Second probe against y_system_service_check; the comment markers and the ydbkv
			// filter are part of the SQL text and are sent exactly as written.
			sparksql="/*ydb.pushdown('->')*/select count(*) from "+"y_system_service_check"+" where ydbkv='mdrill.force:ydb_force_to_spark_mark' limit 30/*('<-')pushdown.ydb*/";
			
			stmt.executeQuery(sparksql).close();
			
			stmt.close();
			
			long t2=System.currentTimeMillis();
			LOG.info("YdbSqlHeartBeat timetake:create heartbeat :"+(t2-t1)+",sparksql:"+sql+","+sparksql);
			
			con.close();
			
			LAST_SUCCESS_HB_TS.set(System.currentTimeMillis());
			
			
		} catch (Throwable e) {
			// The finally block closes again; closing a JDBC Statement or Connection that is
			// already closed has no effect, so success and failure share the same cleanup.
			throw sneakyThrow(e);
		} finally {
			try { if(stmt!=null) stmt.close(); } catch (Throwable e) {}
			try { if(con!=null) con.close(); } catch (Throwable e) {}
		}
		
	}
	
	// rethrows the original exception unwrapped, even when it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		// The declared RuntimeException return type lets callers write "throw sneakyThrow(e)", so
		// the compiler sees that path end; the method itself never returns normally.
		throw (T) e;
	}
}
