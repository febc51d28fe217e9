/*
 * Keeps one lazily created, process-wide set of three ExpiringCache instances, all built with the
 * same arguments and sharing the timer pools held by CacheSingleton.
 */
package cn.net.zalsaza.blockcache;

public class CacheRegistry {
  public ExpiringCache<Integer,Integer> integerCache = new ExpiringCache<>(10*1024, CacheSingleton.getInstance().timerPools, 604800, null, null);
  public ExpiringCache<FieldKey, StatValue> keyValueCache = new ExpiringCache<>(10*1024, CacheSingleton.getInstance().timerPools, 604800, null, null);
  public ExpiringCache<FieldKey, TimedCounter> keyMetaCache = new ExpiringCache<>(10*1024, CacheSingleton.getInstance().timerPools, 604800, null, null);
  
  private static Object lock = new Object();
  private static CacheRegistry instance = null;
  
  
  /**
   * Synchronizing on the static lock means concurrent first calls create only one instance, and
   * every later call returns that same object.
   */
  public static CacheRegistry getInstance() {
    synchronized(lock) {
      if (instance == null) {
        instance = new CacheRegistry();
      }
      return instance;
    }
  }
}
