/*
 * Runs callables on a two-thread pool and waits for each result within a long overall bound,
 * returning null on failure or timeout. A RefreshCheck, with an interval of at least 1,
 * periodically makes the pool renew its threads. One shared instance is created lazily under a
 * lock.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SparkGetExecutor {
	public NamedThreadPool.AutoShutdownPool sparkPool = NamedThreadPool
			.createWithNameHighPoolFix(2, "SparkSomthingGet_threads");
	public RefreshCheck cleanCheck = new RefreshCheck (Math.max(UniqConfig.INSTANCE().YdbSparkThreadLocalClean(), 1L));
	private AtomicLong cleanCount = new AtomicLong(0);
	private Object lock = new Object();
	
	private AutoShutdownPool getActivePool() {
		synchronized (lock) {
			// When the check fires, the renewal count is logged before the pool is asked for a
			// fresh auto-finalize pool; the same sparkPool object is returned either way.
			if (cleanCheck.check()) {
				long cnt= cleanCount.incrementAndGet();
				SparkHelper.log.info("SparkSomthingGet_clean " + cnt);
				sparkPool.getAutoFinalizePool(true);// 这里创建新的线程池
			}
			return sparkPool;
		}
	}

	public Object submitWithTimeout(Callable<Object> task) {
		YdbTimeoutSubmitService<Object> fetcher = new YdbTimeoutSubmitService<Object>(getActivePool());
		fetcher.submitydb("SparkSomthingGet_clean", 3600 * 24 * 7, task);
		// Polls 60 times for 120 seconds each, so a task gets up to two hours; an exception from
		// polling or from the task's result returns null.
		for (int u = 0; u < 60; u++) {
			try {
				Future<Object> o = fetcher.poll(120, TimeUnit.SECONDS);
				if (null != o) {
					return o.get();
				} else {
					continue;
				}
			} catch (Throwable e) {
				SparkHelper.log.error("processSyncRam pending err:", e);
				return null;
			}
		}
		return null;
	}

	private static Object instanceLock = new Object();
	private static SparkGetExecutor instance = null;

	public final static SparkGetExecutor getInstance() {
		synchronized (instanceLock) {
			if (null == instance)
				instance = new SparkGetExecutor();
			return instance;
		}
	}
}
