package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lends the pools that shard and segment tasks run in. Every acquirePool() hands out a pool no one
 * else holds, so an index task that submits its segment tasks into the pool it acquired never
 * waits on a pool filled by its own callers. releasePool() keeps up to ydb.threads.index.pool.count
 * plus ydb.threads.segment.pool.count idle pools for reuse; a pool beyond that is dropped and its
 * threads end once it is collected. requestPool() and mergerPool() are shared pools for sending
 * requests to workers and for merging their answers.
 */
public class ExportThreadPools {
	public static Logger logger = LoggerFactory.getLogger("ExportThreadPools");

	private static final LinkedBlockingQueue<AutoShutdownPool> idle = new LinkedBlockingQueue<AutoShutdownPool>();
	private static final AtomicLong created = new AtomicLong(0);
	private static final Object lock = new Object();
	private static AutoShutdownPool requestPool = null;
	private static AutoShutdownPool mergerPool = null;

	public static AutoShutdownPool acquirePool() {
		// Never blocks: an empty idle queue just means a new pool is made.
		AutoShutdownPool pool = idle.poll();
		if (pool == null) {
			// a holder keeps at most this many of its tasks in flight (YdbTimeoutSubmitService.waitpending)
			int threads = Math.max(UniqConfig.INSTANCE().getInvertThreadsPerIndex(),
					UniqConfig.INSTANCE().getInvertThreadsPerSegments()) + 1;
			// The id only names the pool's threads and the log line.
			long id = created.incrementAndGet();
			pool = NamedThreadPool.createWithNamePoolCache(threads, "ydb_export_pool_" + id);
			logger.info("new export pool " + id + ",threads:" + threads + ",idle:" + idle.size());
		}
		return pool;
	}

	public static void releasePool(AutoShutdownPool pool) {
		// A null release does nothing, so callers may release in a finally block even when no pool
		// was acquired.
		if (pool == null) {
			return;
		}
		int maxIdle = UniqConfig.INSTANCE().MaxPoolsCount() + UniqConfig.INSTANCE().MaxSegmentsPoolsCount();
		// Pools past the limit are simply not kept here. The limit is read from config on every
		// release.
		if (idle.size() < maxIdle) {
			idle.offer(pool);
		}
	}

	public static AutoShutdownPool requestPool() {
		// Both shared pools are created once, on first use, under one lock.
		synchronized (lock) {
			if (requestPool == null) {
				requestPool = NamedThreadPool.createWithNamePoolCache(UniqConfig.INSTANCE().getHttpThreads(),
						"ydb_request_pool");
			}
			return requestPool;
		}
	}

	public static AutoShutdownPool mergerPool() {
		synchronized (lock) {
			if (mergerPool == null) {
				mergerPool = NamedThreadPool.createWithNamePoolCache(UniqConfig.INSTANCE()
						.getHttpThreadsMerger(), "ydb_merger_pool");
			}
			return mergerPool;
		}
	}
}
