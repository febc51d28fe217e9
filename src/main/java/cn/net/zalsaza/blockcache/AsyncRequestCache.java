/*
 * Lazily created singleton that holds the expiring cache of async request statuses. The cache maps
 * a request id to a map from plan key to status record.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

import java.util.HashMap;

public class AsyncRequestCache {
	public ExpiringCache<Long,HashMap<String, Object[]>> cache=new ExpiringCache<Long,HashMap<String, Object[]>>(4096,new TimerPools("AsyncRequestExecute"), 3*3600, null, null);

	private static Object LOCK = new Object();;
	private static AsyncRequestCache instance = null;

	/**
	 * The instance is created under LOCK, so concurrent first calls all get the same instance.
	 */
	public static AsyncRequestCache getInstance() {
		synchronized (LOCK) {
			if (instance == null)
				instance = new AsyncRequestCache();
			return instance;
		}
	}
}
