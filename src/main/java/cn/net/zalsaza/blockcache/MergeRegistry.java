/*
 * Holds one process-wide expiring cache from directory to MergeHeartBeat, created lazily under a
 * static lock. CommitTask fills it, and ExpireListener fires a heartbeat when an entry expires.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

public class MergeRegistry {
    /**
     * 1200 is the expiry setting handed to ExpiringCache, which runs on its own named timer pool.
     */
    ExpiringCache<String, MergeHeartBeat> cache = new ExpiringCache<>(new TimerPools("processmaybeMergerNonFinal_timer"), 1200, new ExpireListener(this));

    private static Object instanceLock = new Object();
    private static MergeRegistry instance = null;

    public static MergeRegistry getInstance() {
        synchronized (instanceLock) {
            if (null == instance) {
                instance = new MergeRegistry();
            }
            return instance;
        }
    }
}
