/*
 * Lazily creates process-wide thread pools under one static lock. Each request returns a new
 * YdbTimeoutSubmitService wrapper over the shared pool, so callers share threads but not wrappers.
 * Both facet pools are sized from the same configuration value and use the static queues declared
 * here.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.concurrent.LinkedBlockingQueue;

public class ThreadPoolHolder {
	
	public static NamedThreadPool.AutoShutdownPool facetPool = null;
	public static NamedThreadPool.AutoShutdownPool facetSystemPool = null;
	
	public static Object lock = new Object();
	
	/**
	 * Queues held by this holder and handed to the facet pools when they are created.
	 */
	public static LinkedBlockingQueue<Runnable> facetQueue = new LinkedBlockingQueue<Runnable>();
	public static LinkedBlockingQueue<Runnable> facetSystemQueue = new LinkedBlockingQueue<Runnable>();
	
	public static NamedThreadPool.AutoShutdownPool moreRequestPool = null;

	public static YdbTimeoutSubmitService<String> getMoreRequestService() {
		synchronized (lock) {
			// Created on the first call and reused afterwards, so later changes to the configured
			// size are not picked up.
			if (moreRequestPool == null) {
				moreRequestPool = NamedThreadPool.createWithNameFix(
						UniqConfig.INSTANCE().requestMaxmorePral(),
						"more_request",
						NamedThreadPool.Thread_pri.normal,
						new LinkedBlockingQueue<Runnable>());
			}
		}

		return new YdbTimeoutSubmitService<String>(moreRequestPool);
	}
	
	public static YdbTimeoutSubmitService<String> getFacetService(boolean system) {
		// Creates both facet pools on first use, even when only one is requested.
		ensurePools();
		
		if(system) {
			return new YdbTimeoutSubmitService<String>(facetSystemPool);
		}
		else {
			return new YdbTimeoutSubmitService<String>(facetPool);
		}
	}
	
	public static void ensurePools() {
		synchronized(lock) {
			// Each null check runs inside the lock, so concurrent first callers create each pool
			// only once.
			if(facetPool == null) {
				facetPool = NamedThreadPool.createWithNameFix(UniqConfig.INSTANCE().requestMaxPral(), 
						"facet_execute", NamedThreadPool.Thread_pri.normal, ThreadPoolHolder.facetQueue);
			}
			
			if(facetSystemPool == null) {
				facetSystemPool = NamedThreadPool.createWithNameFix(UniqConfig.INSTANCE().requestMaxPral(), 
						"facet_system_execute", NamedThreadPool.Thread_pri.normal, ThreadPoolHolder.facetSystemQueue);
			}
		}
	}
}
