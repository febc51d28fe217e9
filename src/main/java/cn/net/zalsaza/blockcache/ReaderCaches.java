/*
 * Process-wide singleton holding three reader caches, ram, quick and big. Each cache gets its
 * size, its open-seconds setting and its own named timer pool. A bounded map supplies a lock
 * object for each key.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

public class ReaderCaches {

    public ReaderCache ramCache = new ReaderCache(UniqConfig.INSTANCE().IndexReaderCacheRamRamSize(), new TimerPools(
            "autocloseReader_ramtimer"), UniqConfig.INSTANCE().IndexReaderCacheRamOpenSecs());

    public ReaderCache quickCache = new ReaderCache(UniqConfig.INSTANCE().IndexReaderCacheQuickRamSize(), new TimerPools(
            "autocloseReader_mintimer"), UniqConfig.INSTANCE().IndexReaderCacheMinOpenSecs());

    public ReaderCache bigCache = new ReaderCache(UniqConfig.INSTANCE().IndexReaderCacheRamSize(), new TimerPools(
            "autocloseReader_bigtimer"), UniqConfig.INSTANCE().IndexReaderCacheSizesecs());

    Object lock = new Object();

    /**
     * Returns the lock object already stored for the key, or a new one, so callers with the same
     * key share one monitor while the entry stays in the map. The method is synchronized, so two
     * callers cannot create different objects for one key.
     */
    public synchronized Object lockFor(Object key) {
        Object toReturn = locks.get(key);
        if (toReturn == null) {
            toReturn = new Object();
        }
        locks.put(key, toReturn);
        return toReturn;
    }

    /**
     * Keeps at most 10240 lock objects; entries the map evicts are dropped without any action.
     */
    private static final ConcurrentMap<Object, Object> locks =
            new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(10240).listener(new NoopEvictionListener()).build();

    public static Object instanceLock = new Object();
    private static ReaderCaches instance = null;

    public static ReaderCaches getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ReaderCaches();
            }
            return instance;
        }
    }

}
