/*
 * Callback handed a cache's internal map to inspect, for example to report its size.
 */
package cn.net.zalsaza.blockcache;

import java.util.Map;

public interface StatsVisitor<K, V> {
  public void visit(Map<K, V> cacheMap);
}
