/*
 * Clears an ExpiringCache by delegating to its clear method; subclasses can wrap that call.
 */
package cn.net.zalsaza.blockcache;

public class CacheClearer<K, V> {
  public void clear(ExpiringCache<K, V> cache) {
    cache.clear();
  }
}
