/*
 * Lazily creates one shared instance under the static lock, holding an expiring cache of leaf
 * reader arrays keyed by string, run by its own named timer pool with the Stagesnapshop expiry
 * setting.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class GroupByTopNCache {
	public ExpiringCache<String, YdbLeafReader[]> cache = new ExpiringCache<String, YdbLeafReader[]>(new TimerPools("GroupByTopN_crc_cache_timer"),  UniqConfig.INSTANCE().Stagesnapshop(), null);
	public static Object lock = new Object();
	private static GroupByTopNCache instance = null;

	public GroupByTopNCache() {
	}
	
	public static GroupByTopNCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new GroupByTopNCache();
            }
            return instance;
        }
    }
}
