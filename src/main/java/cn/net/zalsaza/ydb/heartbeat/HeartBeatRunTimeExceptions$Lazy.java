package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ExpiringCache;
import cn.net.zalsaza.blockcache.CacheSingleton;

import java.util.Map;

/**
 * Holds the two error caches, which differ only in expiry timeout; created once on first use.
 */
public class HeartBeatRunTimeExceptions$Lazy {
  public ExpiringCache<String, Map<String, String>> RECENT = new ExpiringCache(UniqConfig.INSTANCE().hbErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout1(), null, null);
  public ExpiringCache<String, Map<String, String>> LONGTIME = new ExpiringCache(UniqConfig.INSTANCE().hbErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout2(), null, null);

  private static Object LOCK = new Object();
  private static HeartBeatRunTimeExceptions$Lazy LAZYY = null;

  public static HeartBeatRunTimeExceptions$Lazy LAZY() {
    synchronized (LOCK) {
      if (LAZYY == null) {
        LAZYY = new HeartBeatRunTimeExceptions$Lazy();
      }
      return LAZYY;
    }
  }
}
