package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.CacheSingleton;
import cn.net.zalsaza.blockcache.ExpiringCache;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Notices about slow work (tasks running longer than getTimeout()) for the monitor page. Each key
 * keeps its hbSubErrors2 latest notices for HbErrorTimeout3 seconds.
 */
public class HeartBeatRunTimeWarnInfo {
  static AtomicLong cnt = new AtomicLong(0);
  static Object Lock = new Object();

  static class Lazy {
    /**
     * This is the only cache here: at most hbWarnErrors keys, expiring after HbErrorTimeout3.
     */
    ExpiringCache<String, Map<String, String>> RECENT = new ExpiringCache(UniqConfig.INSTANCE().hbWarnErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout3(), null, null);

    private static Object LOCK = new Object();
    private static Lazy LAZYY = null;

    /**
     * The lock lets only one Lazy ever be built, on the first report or read.
     */
    static Lazy LAZY() {
      synchronized (LOCK) {
        if (LAZYY == null) {
          LAZYY = new Lazy();
        }
        return LAZYY;
      }
    }
  }

  /**
   * Running time in ms after which a task is reported (ydb.hb.info.timeout.report, in seconds).
   */
  public static long getTimeout() {
    // The setting is in seconds, so 30 gives 30000 ms.
    return 1000L * UniqConfig.INSTANCE().HbErrorTimeout4();
  }

  /**
   * site marks where the reported work was started; its first lines are kept with msg.
   */
  public static void reportInfo(String key, String msg, Throwable site) {
    // site is only read for its stack lines; it is never thrown. Unlike the warn reports, nothing
    // goes to syslog.
    String value = HeartBeatException.GlobalReqId() + " " + msg + " " + StormUtils.getLineInfo(site);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    // The counter prefix keeps two notices from the same second apart within one key's map.
    String t = cnt.incrementAndGet() + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));
    synchronized (Lock) {
      Map<String, String> o = Lazy.LAZY().RECENT.get(key);
      if (o == null) {
        // Each key holds at most hbSubErrors2 notices, a different limit from the warn caches'
        // hbSubErrors.
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors2());
      }
      o.put(t, value);
      Lazy.LAZY().RECENT.put(key, o);
    }
  }

  public static String GetReport() {
    // Reading under the same Lock as reportInfo means the maps do not change while they are
    // copied.
    synchronized (Lock) {
      HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      Lazy.LAZY().RECENT.forEach(new HeartBeatRunTimeExceptions.CopyVisitor(all));
      return HeartBeatRunTimeWarnExceptions.toHtml(all, "<i>", "</i>");
    }
  }
}
