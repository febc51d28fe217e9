/*
 * Hands out one monitor object per LongArrayKey from a map bounded to 10,240 entries, so callers
 * can synchronize on a key.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

public class KeyLockPool {

    private static final ConcurrentMap<LongArrayKey, Object> locks =
            new ConcurrentLinkedHashMap.Builder<LongArrayKey, Object>()
                    .maximumWeightedCapacity(1024 * 10)
                    .listener(new KeyLockEvictionListener()).build();


    public static Object globalLock = new Object();

    /**
     * The second lookup under globalLock makes two threads that miss the same key at once end up
     * with one object, instead of each storing its own.
     */
    public static Object lockFor(LongArrayKey key) {
        Object object = locks.get(key);
        if (object == null) {
            synchronized (globalLock) {
                object = locks.get(key);
                if (object == null) {
                    object = new Object();
                    locks.put(key, object);
                }
            }

        }
        return object;
    }
}
