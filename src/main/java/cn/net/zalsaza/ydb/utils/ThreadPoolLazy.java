package cn.net.zalsaza.ydb.utils;

/**
 * Holds the size and name of a fixed pool and builds the pool on the first get().
 */
public class ThreadPoolLazy {
	final int size;
	final String name;
	private NamedThreadPool.AutoShutdownPool pool = null;

	public ThreadPoolLazy(int size, String name) {
		this.size = size;
		this.name = name;
	}

	/**
	 * Synchronized, so two first callers cannot build two pools; no threads exist until the first
	 * get().
	 */
	public synchronized NamedThreadPool.AutoShutdownPool get() {
		if (pool == null) {
			pool = NamedThreadPool.createWithNamePoolFix(size, name);
		}
		return pool;
	}
}
