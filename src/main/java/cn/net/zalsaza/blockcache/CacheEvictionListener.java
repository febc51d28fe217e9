/*
 * Eviction callback for the block cache map; onEviction forwards to evicted, whose body is empty,
 * so evicting an entry triggers nothing further.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

class CacheEvictionListener implements EvictionListener<LongArrayKey, BlockData> {
    final ConcurrentCache orm;

    CacheEvictionListener(ConcurrentCache concurrentCache) {

        this.orm = concurrentCache;
    }

    public void evicted(LongArrayKey argument1, BlockData argument2) {

    }

    @Override
    public void onEviction(LongArrayKey argument1, BlockData argument2) {

        this.evicted(argument1, argument2);
    }
}
