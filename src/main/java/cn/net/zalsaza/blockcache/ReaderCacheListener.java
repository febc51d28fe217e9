/*
 * Counts each entry expired from a TrackedReader's store by adding one to the BlockCacheStats doc
 * value size.
 */
package cn.net.zalsaza.blockcache;

class ReaderCacheListener implements CacheEvictionCallback<Object, Object> {
    final TrackedReader owner;

    ReaderCacheListener(TrackedReader owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void expire(Object key, Object val) {
        BlockCacheStats.addDocValueSize(1);
    }

    @Override
    public void commit() {
    }
}
