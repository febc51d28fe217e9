/*
 * Callback that receives a single key and value pair.
 */
package cn.net.zalsaza.blockcache;

public interface PairVisitor<K, V> {
  public void each(K key, V value);
}
