/*
 * Combines two values stored under the same key into one result value.
 */
package cn.net.zalsaza.blockcache;

public interface ValueMerger<K, V> {
  public V merge(K key, V value1, V value2);
}
