package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.blockcache.PairVisitor;

import java.util.HashMap;
import java.util.Map;

final class HeartBeatRunTimeExceptions$3
  implements PairVisitor<String, Map<String, String>>
{
  final HashMap val$all;

  HeartBeatRunTimeExceptions$3(HashMap all)
  {
    val$all = all;
  }

  @Override
  public void each(String key, Map<String, String> v) {
    // Keys absent from the snapshot are skipped; a key whose entries are all removed is dropped so
    // no empty header is printed.
    Map e = (Map)val$all.get(key);
    if (e != null) {
      for (Map.Entry<String, String> entry : v.entrySet()) {
        e.remove(entry.getKey());
      }
      if (e.size() == 0) {
        val$all.remove(key);
      }
    }
  }
}
