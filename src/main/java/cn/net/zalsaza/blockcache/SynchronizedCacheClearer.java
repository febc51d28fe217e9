/*
 * Clears a cache while holding a monitor supplied by the caller, so clearing excludes other code
 * synchronized on that object.
 */
package cn.net.zalsaza.blockcache;

public class SynchronizedCacheClearer<K,V> extends CacheClearer<K, V> {
  Object lock;
  public SynchronizedCacheClearer(Object sync) {
    lock = sync;
  }
  @Override
  public void clear(ExpiringCache<K, V> cache) {
    synchronized (lock) {
      super.clear(cache);
    }
  }

}
