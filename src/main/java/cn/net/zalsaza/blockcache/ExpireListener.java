/*
 * Connects MergeRegistry's expiring cache to merge heartbeats: when an entry expires, its
 * MergeHeartBeat submits a merge task, and a null value is skipped.
 */
package cn.net.zalsaza.blockcache;

class ExpireListener implements CacheEvictionCallback {
    final MergeRegistry registry;

    ExpireListener(final MergeRegistry r) {
        this.registry = r;
    }

    public void onExpire(String key, MergeHeartBeat sub) {
        if (null != sub) {
            sub.submitHeartBeat();
        }
    }

    @Override
    public void commit() {
        // do nothing
    }

    /**
     * The casts rely on the cache holding String keys and MergeHeartBeat values, as MergeRegistry
     * declares; any other types would throw ClassCastException here.
     */
    @Override
    public void expire(Object key, Object value) {
        onExpire((String) key, (MergeHeartBeat) value);
    }
}
