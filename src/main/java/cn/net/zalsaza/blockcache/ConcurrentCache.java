/*
 * Block cache backed by one static ConcurrentLinkedHashMap that all instances share. configure
 * replaces that map and put and get use it, so configure must run before either of them.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

public class ConcurrentCache extends CacheBase {

    public static int size() {
        if (store == null) return 0;
        return store.size();
    }

    @Override
    public void configure(int capacityMB, int cacheBits) {
        super.configure(capacityMB, cacheBits);
        ConcurrentMap<LongArrayKey, BlockData> old = store;


        // With the builder's default weigher each entry weighs one, so capacityMB bounds the entry
        // count. Entries from the previous map are copied in and fall under the new bound.
        store =
                new ConcurrentLinkedHashMap.Builder<LongArrayKey, BlockData>().maximumWeightedCapacity(capacityMB)
                        .listener(new CacheEvictionListener(this))
                        .build();
        if (old != null)
            store.putAll(old);
    }

    public static volatile ConcurrentMap<LongArrayKey, BlockData> store = null;


    @Override
    public void put(LongArrayKey path, BlockData data) {
        store.put(path, data);
    }


    @Override
    public BlockData get(LongArrayKey path) {
        BlockData b = store.get(path);
        if (b == null) {
            return null;
        } else {
            store.put(path, b);
            return b;
        }
    }
}
