package cn.net.zalsaza.blockcache;

/**
 * Receives entries leaving an expiring cache; commit follows every expire.
 */
public interface CacheEvictionCallback<K, V> {

  /**
   * called for an entry that expired or was evicted
   */
  public void expire(K key, V value);

  /**
   * called after each expire
   */
  public void commit();
}
