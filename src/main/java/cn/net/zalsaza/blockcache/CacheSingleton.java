/*
 * Lazily creates one shared holder of a named TimerPools. Creation and lookup both run under a
 * static lock, so concurrent first callers get the same instance.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.TimerPools;

public class CacheSingleton {
  public TimerPools timerPools =new TimerPools("TimeCacheMap_timerPools");
  private static  Object lock = new Object();
  private static  CacheSingleton instance = null;
  public static CacheSingleton getInstance(){
    // The lock is taken on every call, not only when the instance is first created.
    synchronized(lock){
      if(instance == null){
          instance = new CacheSingleton();
      }
      return instance;
    }
  }
 
}
