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
    // Key is counter plus second-resolution time, so two errors in the same second still get
    // distinct keys.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    String t = this_id + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));

    // Each key holds an LRU map capped by hbSubErrors; the same entry goes into both the
    // short-lived and the long-lived cache.
    synchronized (Lock) {
      Map<String, String> o = HeartBeatRunTimeExceptions$Lazy.LAZY().RECENT.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      {
        o.put(t, value);
        HeartBeatRunTimeExceptions$Lazy.LAZY().RECENT.put(key, o);
      }
    }

    synchronized (Lock) {
      Map<String, String> o = HeartBeatRunTimeExceptions$Lazy.LAZY().LONGTIME.get(key);
      if (o == null) {
        o = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
      }
      {
        o.put(t, value);
        HeartBeatRunTimeExceptions$Lazy.LAZY().LONGTIME.put(key, o);
      }
    }
  }

  public static String GetReportQuick() {
    synchronized (Lock) {
      StringBuffer sb = new StringBuffer();
      final HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
      {
        // Copies each inner map under the lock so the report is built from a snapshot.
        HeartBeatRunTimeExceptions$Lazy.LAZY().RECENT.forEach(new HeartBeatRunTimeExceptions$1(all));
      }
      for (Map.Entry<String, Map<String, String>> entry : all.entrySet()) {
        sb.append("<br>\r\n");
        sb.append("<b>" + entry.getKey() + "</b>");
        Map<String, String> _v = entry.getValue();
        for (Map.Entry<String, String> entry2 : _v.entrySet()) {
          // Line breaks are flattened to ';' so each error stays on one HTML line.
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
        HeartBeatRunTimeExceptions$Lazy.LAZY().LONGTIME.forEach(new HeartBeatRunTimeExceptions$2(all));
      }
      // drop entries that are still in the recent cache
      {
        // Removes entries already shown in the quick report, leaving only older ones.
        HeartBeatRunTimeExceptions$Lazy.LAZY().RECENT.forEach(new HeartBeatRunTimeExceptions$3(all));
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
}
