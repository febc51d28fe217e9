package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.blockcache.PairVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$2 implements PairVisitor<String, Map<String, String>> {
  final HashMap val$all;

  HeartBeatRunTimeExceptions$2(HashMap all) {
    val$all = all;
  }

  @Override
  public void each(String key, Map<String, String> v) {
    // A copy, so the removals made by the next visitor leave the long-lived cache unchanged.
    val$all.put(key, new HashMap(v));
  }
}
