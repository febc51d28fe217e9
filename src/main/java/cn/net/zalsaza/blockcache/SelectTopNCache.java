/*
 * getInstance creates the single instance on the first call under the static lock and returns that
 * same one afterwards; it holds an expiring, string-keyed cache of leaf reader arrays with its own
 * timer pool.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class SelectTopNCache {
	public ExpiringCache<String, YdbLeafReader[]> cache = new ExpiringCache<String, YdbLeafReader[]>(new TimerPools("SelectTopN_crc_cache_timer"),  UniqConfig.INSTANCE().Stagesnapshop(), null);
	public static Object lock = new Object();
	private static SelectTopNCache instance = null;

	public SelectTopNCache() {
	}
	
	public static SelectTopNCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SelectTopNCache();
            }
            return instance;
        }
    }
}
