/*
 * Records warnings from SQL-side work and renders them as HTML fragments. Each report is queued to
 * SyslogDataReceiver under SQL_WARN_REPORT and stored in two expiring caches, where each key maps
 * to a small LRU map from a counter-and-time label to the message. Lock guards every change to
 * those maps and every report read, and the caches are made lazily on first use. Rendering reuses
 * HeartBeatRunTimeWarnExceptions.toHtml and the visitors of HeartBeatRunTimeExceptions.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.CacheSingleton;
import cn.net.zalsaza.blockcache.ExpiringCache;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Failures of SQL-side work (Hive/Spark readers, writers and statements), kept apart from
 * HeartBeatRunTimeWarnExceptions for the monitor page, with the same caches and sizes.
 */
public class HeartBeatRunTimeSqlWarnExceptions {
  /**
   * Per-class counter that keeps each entry label unique even when several reports fall in the
   * same second.
   */
  static AtomicLong cnt = new AtomicLong(0);
  static Object Lock = new Object();

  /**
   * The two caches, sized by hbWarnErrors; the long-lived one expires after HbWarnTimeout2.
   * Created once on first use.
   */
  static class Lazy {
    ExpiringCache<String, Map<String, String>> RECENT = new ExpiringCache(UniqConfig.INSTANCE().hbWarnErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout1(), null, null);
    ExpiringCache<String, Map<String, String>> LONGTIME = new ExpiringCache(UniqConfig.INSTANCE().hbWarnErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbWarnTimeout2(), null, null);

    private static Object LOCK = new Object();
    private static Lazy LAZYY = null;

    /**
     * LOCK keeps concurrent first callers from building two instances, so all share one pair of
     * caches; UniqConfig and CacheSingleton are read only at that first call.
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

  public static void reportException(String key, Throwable err) {
    // An error for which HeartBeatException.hasAdd returns true is neither queued nor cached.
    if (HeartBeatException.hasAdd(err)) return;
    long reqid = HeartBeatException.GlobalReqId();
    SyslogDataReceiver.enqueue("WARN", "SQL_WARN_REPORT", key,
      reqid + " " + StormUtils.stringify_error(err), new HashMap<String, String>(1));
    add(key, reqid + " " + StormUtils.getLineInfo(err));
  }

  public static void reportException(String key, String msg) {
    long reqid = HeartBeatException.GlobalReqId();
    SyslogDataReceiver.enqueue("WARN", "SQL_WARN_REPORT", key, reqid + " " + msg, new HashMap<String, String>(1));
    add(key, reqid + " " + msg);
  }

  private static void add(String key, String value) {
    long this_id = cnt.incrementAndGet();
    // A new SimpleDateFormat per call, since that class is not thread-safe; the label has the form
    // <count>_<yyyyMMdd_HHmmss>.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String t = this_id + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));

    // The get, change and put of a key's map run under Lock, so two reports for one key cannot
    // each start a new map and lose the other's entry; putting it back stores a map made here.
    synchronized (Lock) {
      Map<String, String> o = Lazy.LAZY().RECENT.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      o.put(t, value);
      Lazy.LAZY().RECENT.put(key, o);
    }

    synchronized (Lock) {
      Map<String, String> o = Lazy.LAZY().LONGTIME.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      o.put(t, value);
      Lazy.LAZY().LONGTIME.put(key, o);
    }
  }

  public static String GetReportQuick() {
    synchronized (Lock) {
      HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      Lazy.LAZY().RECENT.forEach(new HeartBeatRunTimeExceptions.CopyVisitor(all));
      return HeartBeatRunTimeWarnExceptions.toHtml(all, "<b>", "</b>");
    }
  }

  /**
   * The long-lived entries that are no longer in the recent cache.
   */
  public static String GetReport() {
    synchronized (Lock) {
      HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      Lazy.LAZY().LONGTIME.forEach(new HeartBeatRunTimeExceptions.CopyVisitor(all));
      Lazy.LAZY().RECENT.forEach(new HeartBeatRunTimeExceptions.RemoveRecentVisitor(all));
      return HeartBeatRunTimeWarnExceptions.toHtml(all, "<u>", "</u>");
    }
  }
}
