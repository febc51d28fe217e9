/*
 * Callback that tests whether a single key and value pair meets a condition.
 */
package cn.net.zalsaza.blockcache;

public interface EntryPredicate<K, V> {
  boolean matches(K key, V value);
}
