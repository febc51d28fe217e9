/*
 * Forwards evictions reported by ConcurrentLinkedHashMap to the owning cache's callback. It calls
 * expire and then commit while holding the callback's monitor, so the paired calls from concurrent
 * evictions do not interleave.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

class EvictionHandler implements EvictionListener {
  final ExpiringCache owner;
  EvictionHandler(ExpiringCache cache) {
    owner = cache;
  }
  public void onEviction(Object key, Object value) {
    // With no callback set, evictions are dropped without logging.
    if(owner.callback!=null)
    	synchronized (owner.callback) {
    		ExpiringCache.logger.info("expire "+key+","+owner.callback.getClass().getName());
    		
	 		owner.callback.expire(key, value);
	 		owner.callback.commit();
      }
  }
}
