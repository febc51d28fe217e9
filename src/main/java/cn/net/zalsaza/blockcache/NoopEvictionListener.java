/*
 * Eviction listener that ignores every eviction; ReaderCaches uses it for its lock map.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

final class NoopEvictionListener implements EvictionListener<Object, Object> {
    @Override
    public void onEviction(Object key, Object value) {
    }
}
