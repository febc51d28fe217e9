/*
 * Eviction listener that ignores every evicted entry; the bounded lock map in CreateTableServlet
 * uses it.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

final class NoOpEvictionListener implements EvictionListener<Object, Object> {
  public void onEviction(Object key, Object value) {
  }
}
