/*
 * Watches memory in the background. GcCheck queues a task on a lazily created two-thread pool, and
 * the task calls check. At most once every three minutes, check polls MemInfo.getFreePercent up to
 * 60 times, 5 seconds apart. If no poll reads at least 5, the shared counter gclive goes up;
 * otherwise it is reset. Once the counter exceeds 20, an error is logged, and the process exits if
 * UniqConfig's isCheckGcOOM is on.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.MemInfo;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class YdbServiceGCCheckServer {
	static Logger LOG = Logger.getLogger("YdbServiceCheckServer");

	private static GcLiveInfo gclive=new GcLiveInfo();
	private static AtomicLong lastCheckTS = new AtomicLong(0);
	private static Object lck = new Object();
	private static Object lck_lastCheckTS = new Object();
	private static AutoShutdownPool POOL=null;
    /**
     * Synchronized so that concurrent first callers create only one pool.
     */
    public static synchronized AutoShutdownPool getPool(){
  	  if(POOL==null){
  		  POOL=NamedThreadPool.createWithNameLowPoolFix(2, "YdbServiceCheckServer");
  	  }
  	  return POOL;
    }
	public static void GcCheck(){
		getPool().execute(new RunWithName() {
			// Stays -1 while the task is queued, so getStartTs reports the current time until run
			// begins and the run's start time after that.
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
			
				return "GcCheck,";
			}
	
			@Override
			public int timetout() {
				return 7200;
			}
			@Override
			public int MaxQueue() {
				return 6;
			}
	
		});
	}
	


	static void check() {
		
		
		try {
			
			// For example, with lastCheckTS at T, a call at T plus two minutes returns at once and
			// one at T plus three minutes goes ahead. The stamp is set before polling, so a second
			// caller during a poll of up to five minutes is turned away too.
			synchronized (lck_lastCheckTS) {
				if (System.currentTimeMillis() - lastCheckTS.get() < 3 * 60 * 1000) {
					return;
				}		
				lastCheckTS.set(System.currentTimeMillis());
			}
		// lck keeps two checks from polling at the same time.
		synchronized (lck) {
			boolean exceptGc=true;

			try{
			// 60 polls at 5 seconds each take at most about five minutes. The first reading of 5
			// or more ends the loop without sleeping.
			for(int i=0;i<60;i++){
				LOG.info(" servicecheck gc "+i+"  "+gclive.get()+" free:"+MemInfo.getFreePercent()+","+MemInfo.getInfo(1024*1024));
				if(MemInfo.getFreePercent()>=5){
					exceptGc=false;
					break;		
				}
			Thread.sleep(5*1000);
			}
			if(exceptGc){
				gclive.incOne();
				LOG.error(" servicecheck gc incOne  "+gclive.get()+" free:"+MemInfo.getFreePercent()+","
			    +MemInfo.getInfo(1024*1024));
			}else{
				LOG.info(" servicecheck gc clear  "+gclive.get()+" free:"+MemInfo.getFreePercent()+","
					    +MemInfo.getInfo(1024*1024));
		    	gclive.clear();
			}
	        // Any passing check clears the counter, so an exit needs 21 failing checks in a row.
	        if(gclive.get()>20){
	        	 LOG.error(" servicecheck gc oom exit  "+gclive.get()+" free:"+MemInfo.getFreePercent()+","+
	        			 MemInfo.getInfo(1024*1024));
	        	if(UniqConfig.INSTANCE().isCheckGcOOM()){
		             System.exit(0);
	        	}
	        }
			} finally {
				// Stamped again after the poll, so the three-minute gap is counted from the end of
				// the check.
				lastCheckTS.set(System.currentTimeMillis());
			}

		}
		} catch (Throwable t) {
			throw YdbServiceGCCheckServer.<RuntimeException>sneakyThrow(t);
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
	public static class GcLiveInfo {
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
