/*
 * Records reported errors and renders them as HTML text. reportException sends the full stack text
 * to SyslogDataReceiver and stores a short line-info entry under the error key in two expiring
 * caches, RECENT and LONGTIME, whose configured timeouts differ. GetReportQuick shows a snapshot
 * of RECENT, while GetReport shows the LONGTIME entries that are no longer in RECENT. Cache
 * updates and reads in this class run under the shared Lock, and both caches come from the single
 * Lazy instance.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import cn.net.zalsaza.blockcache.PairVisitor;
import cn.net.zalsaza.blockcache.ExpiringCache;
import cn.net.zalsaza.blockcache.CacheSingleton;

public class HeartBeatRunTimeExceptions {
  static AtomicLong cnt = new AtomicLong(0);
  static Object Lock = new Object();

  public static void reportException(String key, Throwable err) {
    if (HeartBeatException.hasAdd(err)) return;
    long reqid = HeartBeatException.GlobalReqId();
    SyslogDataReceiver.enqueue("ERROR", "ERROR_REPORT", key,
      reqid + " " + StormUtils.stringify_error(err), new HashMap<String, String>(1));
    String value = (reqid + " " + StormUtils.getLineInfo(err));
    long this_id = cnt.incrementAndGet();
    // A new SimpleDateFormat is made per call, since its instances are not thread-safe. The
    // counter prefix keeps entry keys distinct when errors share a second, so two such errors get
    // keys starting 41_ and 42_.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String t = this_id + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));

    synchronized (Lock) {
      // A missing per-key map is created as an LRUMap bounded by hbSubErrors, and the map is put
      // back into the cache on each report so that a new map gets stored.
      Map<String, String> o = Lazy.LAZY().RECENT.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      {
        o.put(t, value);
        Lazy.LAZY().RECENT.put(key, o);
      }
    }

    synchronized (Lock) {
      // The same timestamp key and value go into LONGTIME, and GetReport compares LONGTIME with
      // RECENT by that key.
      Map<String, String> o = Lazy.LAZY().LONGTIME.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      {
        o.put(t, value);
        Lazy.LAZY().LONGTIME.put(key, o);
      }
    }
  }

  public static String GetReportQuick() {
    synchronized (Lock) {
      StringBuffer sb = new StringBuffer();
      final HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      {
        // Inner maps are copied, so rendering never walks the cached maps. Carriage returns are
        // dropped and newlines become ';', so each entry stays on one line.
        Lazy.LAZY().RECENT.forEach(new CopyVisitor(all));
      }
      for (Map.Entry<String, Map<String, String>> entry : all.entrySet()) {
        sb.append("<br>\r\n");
        sb.append("<b>" + entry.getKey() + "</b>");
        Map<String, String> _v = entry.getValue();
        for (Map.Entry<String, String> entry2 : _v.entrySet()) {
          sb.append("<br>\r\n").append("<b>" + entry2.getKey() + "</b>:" + String.valueOf(entry2.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
        }
      }
      return sb.toString();
    }
  }

  public static String GetReport() {
    synchronized (Lock) {
      StringBuffer sb = new StringBuffer();
      final HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      {
        Lazy.LAZY().LONGTIME.forEach(new CopyVisitor(all));
      }
      // drop entries that are still in the recent cache
      {
        // Removes each timestamp key also present in RECENT and drops error keys left empty, so
        // only entries no longer in RECENT are shown, under underlined headings.
        Lazy.LAZY().RECENT.forEach(new RemoveRecentVisitor(all));
      }
      for (Map.Entry<String, Map<String, String>> entry : all.entrySet()) {
        sb.append("<br>\r\n");
        sb.append("<u>" + entry.getKey() + "</u>");
        Map<String, String> _v = entry.getValue();
        for (Map.Entry<String, String> entry2 : _v.entrySet()) {
          sb.append("<br>\r\n").append("<b>" + entry2.getKey() + "</b>:" + String.valueOf(entry2.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
        }
      }
      return sb.toString();
    }
  }

  static final class CopyVisitor implements PairVisitor<String, Map<String, String>> {
    final HashMap all;

    CopyVisitor(HashMap all) {
      this.all = all;
    }

    @Override
    public void each(String key, Map<String, String> v) {
      all.put(key, new HashMap(v));
    }
  }

  static final class RemoveRecentVisitor
    implements PairVisitor<String, Map<String, String>>
  {
    final HashMap all;

    RemoveRecentVisitor(HashMap all)
    {
      this.all = all;
    }

    @Override
    public void each(String key, Map<String, String> v) {
      // all holds the copies made by CopyVisitor, so removing entries here leaves the caches
      // untouched.
      Map e = (Map)all.get(key);
      if (e != null) {
        for (Map.Entry<String, String> entry : v.entrySet()) {
          e.remove(entry.getKey());
        }
        if (e.size() == 0) {
          all.remove(key);
        }
      }
    }
  }

  public static class Lazy {
    public ExpiringCache<String, Map<String, String>> RECENT = new ExpiringCache(UniqConfig.INSTANCE().hbErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout1(), null, null);
    public ExpiringCache<String, Map<String, String>> LONGTIME = new ExpiringCache(UniqConfig.INSTANCE().hbErrors(), CacheSingleton.getInstance().timerPools, UniqConfig.INSTANCE().HbErrorTimeout2(), null, null);

    private static Object LOCK = new Object();
    private static Lazy LAZYY = null;

    /**
     * Creates the single Lazy instance on first use under LOCK, so the two caches and their
     * configuration reads are built only once.
     */
    public static Lazy LAZY() {
      synchronized (LOCK) {
        if (LAZYY == null) {
          LAZYY = new Lazy();
        }
        return LAZYY;
      }
    }
  }
}
