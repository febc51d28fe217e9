package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

/**
 * Lazily creates two shared static pools under one lock: the executor for async requests and
 * record reads, and the pool for shard requests.
 */
public class ThreadPoolHolder2 {
	private static NamedThreadPool.AutoShutdownPool executor = null;
	private static NamedThreadPool.AutoShutdownPool pool = null;

	/**
	 * Both getters share this lock, so each pool is created at most once, and one getter waits
	 * while the other creates its pool.
	 */
	private static Object lock = new Object();

	public static NamedThreadPool.AutoShutdownPool getExecutor() {
		synchronized (lock) {
			if (executor == null) {
				// Thread counts are read from UniqConfig only at first use; later config changes
				// do not resize the pool.
				executor = NamedThreadPool.createWithNamePoolFix(UniqConfig.INSTANCE().getAsyncThreads(), "async_execute");
			}
			return executor;
		}
	}

	public static NamedThreadPool.AutoShutdownPool getPool() {
		synchronized (lock) {
			if (pool == null) {
				pool = NamedThreadPool.createWithNamePoolFix(UniqConfig.INSTANCE().getHttpThreads(), "http_request");
			}
			return pool;
		}
	}
}
