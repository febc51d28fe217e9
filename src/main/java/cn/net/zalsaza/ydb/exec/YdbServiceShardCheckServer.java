/*
 * Checks in the background that every expected executor index is present. ShardCheck queues a task
 * on a lazily created two-thread pool, and the task calls check. At most once every 20 minutes,
 * check calls IsSqlException up to 30 times, one minute apart, stopping at the first call that
 * finds nothing missing. A check that never passes raises the shared counter shardlive, and a
 * passing one resets it. Above 4, an error is logged, and the process exits when UniqConfig's
 * isCheckShardMiss is on. lck_lastCheckTS guards the rate limit, and lck keeps checks from
 * overlapping.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ClusterHttpClient;
import cn.net.zalsaza.blockcache.SparkExecutorTracker;
import cn.net.zalsaza.blockcache.SplitPlanner;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class YdbServiceShardCheckServer {
	static Logger LOG = Logger.getLogger("YdbServiceCheckServer");

	private static ShardCheckInfo shardlive=new ShardCheckInfo();
	private static AtomicLong lastCheckTS = new AtomicLong(0);
	private static Object lck = new Object();
	private static Object lck_lastCheckTS = new Object();
	private static AutoShutdownPool POOL=null;
    /**
     * Synchronized so that concurrent first callers create only one pool.
     */
    public static synchronized AutoShutdownPool getPool(){
  	  if(POOL==null){
  		  POOL=NamedThreadPool.createWithNameLowPoolFix(2, "YdbServiceShardCheckServer");
  	  }
  	  return POOL;
    }
	public static void ShardCheck(){
		getPool().execute(new RunWithName() {
			// Stays -1 while the task is queued, so getStartTs reports the current time until run
			// begins.
			AtomicLong ts = new AtomicLong(-1);
			@Override
			public long getStartTs() {
				if(ts.get()>0){
					return ts.get();
				}
				return System.currentTimeMillis();
			}
			@Override
			public void run() {
				ts.set(System.currentTimeMillis());
				try {
					check();
				} catch (Throwable t) {
					LOG.error("check",t);
				
				}
			}
	
			@Override
			public String debugmsg() {
			
				return "YdbServiceShardCheckServer,";
			}
	
			@Override
			public int timetout() {
				return 86400;
			}
			@Override
			public int MaxQueue() {
				return 6;
			}
	
		});
	}
	

/**
 * Flags each index from 1 to getExecutorCount that SparkExecutorTracker maps to no positive
 * executor id, or that has no worker with that indexId from fetchWorkers. Flagged indexes are
 * appended to sb, separated by spaces. For example, with a count of 3, workers with ids 1 and 3,
 * and all executor ids positive, it returns true and sb holds "2 ". A null worker list flags every
 * index, and null entries in the list are skipped.
 */
private static  boolean IsSqlException(StringBuffer sb){
	HashMap<Integer,YdbWorkInfo> hwork=new HashMap<Integer,YdbWorkInfo>();
	int tt=SplitPlanner.getExecutorCount();

	List<YdbWorkInfo> listd=ClusterHttpClient.fetchWorkers();
	if(listd!=null){
	 for(YdbWorkInfo wi:listd){
		 if(wi!=null){
		 hwork.put(wi.indexId, wi);
		 }
	 }
	}
	boolean exception=false;
	for(int i=1;i<=tt;i++){
   	 // An index with no executor is recorded once and skips the worker-map test.
   	 if(!(SparkExecutorTracker.getExecIdByIndex(i)>0)){
   		exception=true;
   		sb.append(i).append(" ");
   		continue;
   	 }
   	 
   	 
   	 if(!hwork.containsKey(i)){
   		exception=true;
   		sb.append(i).append(" ");
   	 }
	}
	return exception;
}
	static void check() {
		
		
		try {
			
			synchronized (lck_lastCheckTS) {
				// Same rate limit as the GC check, but with a 20-minute gap.
				if (System.currentTimeMillis() - lastCheckTS.get() < 20 * 60 * 1000) {
					return;
				}		
				lastCheckTS.set(System.currentTimeMillis());
			}
		synchronized (lck) {
			boolean exceptGc=true;
			try{
		for(int i=0;i<(int)30;i++){
			StringBuffer sb=new StringBuffer();
			// An exception from IsSqlException is logged and counts as a failing attempt. The
			// finally block logs every attempt with whatever sb collected.
			try{
			if(!IsSqlException(sb)){
			
				exceptGc=false;
				break;
			}	}catch(Throwable tt){
				LOG.error("IsSqlException", tt);
			}finally{
				LOG.info("servicecheck shard "+i+" exception  "+shardlive.get()+","+sb.toString());
			}
			// The sleep runs only after a failing attempt, so 30 failures take about 30 minutes.
			Thread.sleep(60000);
		}
		if(exceptGc){
			shardlive.incOne();
			LOG.error(" servicecheck shard incOne  "+shardlive.get());
		}else{
		    	LOG.info(" servicecheck shard clear  "+shardlive.get());
		    	shardlive.clear();
		}
		
        // Any passing check clears the counter, so an exit needs 5 failing checks in a row.
        if(shardlive.get()>4){
        	 LOG.error(" servicecheck shard exit  "+shardlive.get());
        	if(UniqConfig.INSTANCE().isCheckShardMiss()){
             System.exit(0);
        	}
        }
			} finally {
				// Stamped again after the attempts, so the 20-minute gap is counted from the end
				// of the check.
				lastCheckTS.set(System.currentTimeMillis());
			}

		}
		} catch (Throwable t) {
			throw YdbServiceShardCheckServer.<RuntimeException>sneakyThrow(t);
		}
	}

	// rethrows the original throwable unchanged, even if it is checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The counter is guarded by its own lock object, and get also synchronizes on the instance.
	 */
	public static class ShardCheckInfo {
		public String toString(){
			return " ["+idIndex+"]";
		}
		public void clear() {
			synchronized (lock) {
				idIndex = 0;
	
			}
		}

		public void incOne() {
			synchronized (lock) {
				idIndex++;
	
			}
		}
	
	

		public synchronized long get() {
			synchronized (lock) {
				return idIndex;
			}

		}

		long idIndex = 0;
		Object lock = new Object();

	}

}
