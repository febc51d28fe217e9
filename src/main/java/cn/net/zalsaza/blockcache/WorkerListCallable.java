/*
 * Builds the cached worker list from the cluster registry. Entries are deduplicated by indexId and
 * wrapped in an AsyncGet.AsyncValue whose lifetime is shortened when the count disagrees with the
 * planner's executor count. call simply delegates to buildWorkerList.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

final class WorkerListCallable implements Callable {
  public AsyncGet.AsyncValue buildWorkerList() {
    // cleanup dup
    Map<Integer, YdbWorkInfo> _map = new HashMap<Integer, YdbWorkInfo>();
    List<YdbWorkInfo> all = UniqConfig.getCluster().ydb_workList();

    for (YdbWorkInfo info : all) {
      try {
        // Null entries and entries without an indexId are skipped. When an indexId repeats, the
        // larger times wins and ties keep the first entry seen; for example, times 7 then 5 keeps
        // 7. Every duplicate is reported and logged, whichever entry is kept.
        if (info != null && (info.indexId != null)) {
          YdbWorkInfo pre = _map.get(info.indexId);
          if (pre != null) {
            HeartBeatRunTimeWarnExceptions.reportException("work_map_rep",
                pre.toString() + ">>>" + info.toString());
            ClusterHttpClient.log.info("work_map_rep" + pre.toString() + ">>>" + info.toString());

          }
          // 冲突的话 保留times较大的
          if (pre == null || pre.times < info.times) {
            pre = info;
          }
          _map.put(info.indexId, pre);
        }
      } catch (Throwable e) {
        ClusterHttpClient.log.error("work_map_rep", e);
      }
    }
    // 组成最终mapping
    List<YdbWorkInfo> list = new ArrayList<YdbWorkInfo>();
    for (Map.Entry<Integer, YdbWorkInfo> e : _map.entrySet()) {
      list.add(e.getValue());
    }
    long ttl = (1000L * UniqConfig.INSTANCE().WorkerListZookeeperCacheTime());
    // cache miss
    if (list.size() != SplitPlanner.getExecutorCount() && SplitPlanner.getExecutorCount() > 0) {
      ttl = (1000 * UniqConfig.INSTANCE().WorkerListZookeeperCacheTimeMiss());
    }

    return new AsyncGet.AsyncValue(list, ttl, ttl);
  }

  @Override
  public Object call() {
    return buildWorkerList();
  }
}
