package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.blockcache.PairVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$1 implements PairVisitor<String, Map<String, String>> {
  final HashMap val$all;

  HeartBeatRunTimeExceptions$1(HashMap all) {
    val$all = all;
  }

  @Override
  public void each(String key, Map<String, String> v) {
    // A copy, so later removals do not touch the cached map.
    val$all.put(key, new HashMap(v));
  }
}
