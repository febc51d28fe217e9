/*
 * Computes one shard's cross group-by result by sending its segments to SegmentGroupTask jobs on a
 * separately borrowed pool and merging their maps. Readers come from ResultAggregator's cache when
 * present; otherwise they come from a searcher opened through the core cache. Each segment task
 * reads this object's query, schema, group field, start time and errorQueue, so all segments of
 * the shard share them. The caller passes the errorQueue in, so segment failures are visible
 * outside this task.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;

final class ShardGroupTask implements Callable<HashMap<String, Object>> {
  final String shardName;
  final SolrParams params;
  final SolrCoreCache cache;
  final IndexSchema schema;
  final int maxReturn;
  final QueryList queryList;
  final String groupField;
  final long startTime;
  final LinkedBlockingQueue errorQueue;

  ShardGroupTask(String shardName, SolrParams params, SolrCoreCache cache, IndexSchema schema,
      int maxReturn, QueryList queryList, String groupField, long startTime,
      LinkedBlockingQueue errorQueue) {
    this.shardName = shardName;
    this.params = params;
    this.cache = cache;
    this.schema = schema;
    this.maxReturn = maxReturn;
    this.queryList = queryList;
    this.groupField = groupField;
    this.startTime = startTime;
    this.errorQueue = errorQueue;
  }

  @Override
  public HashMap<String, Object> call() {
    YdbLeafReader[] eachSubResult =
        ResultAggregator.getCachedReaders(shardName, params);
    // A cache miss opens the shard's index searcher through the SolrCoreCache and wraps its leaves
    // as YdbLeafReaders, with the directory flag set to false.
    if (eachSubResult == null) {
      GroupbyTopNShard.logger.info("eachSubResult=null " + shardName);
      boolean directory = false;
      eachSubResult =
          YdbLeafReader.ydbReder(cache.getIndexSearch(shardName, schema, true), shardName,
              directory);
    }

    ArrayList<HashMap<String, Object>> merger = new ArrayList<HashMap<String, Object>>();
    int maxReturn = this.maxReturn;
    // The document total over all segments is the denominator each segment task uses to scale
    // maxReturn.
    long total = 0;
    for (YdbLeafReader segment : eachSubResult) {
      total += segment.contex.reader().numDocs();
    }
    final long totalCount = total;
    // Segments run on their own pool, which is acquired here and released in finally even if a
    // submission fails.
    NamedThreadPool.AutoShutdownPool segmentPool =
        ExportThreadPools.acquirePool();
    try {
      YdbTimeoutSubmitService execService =
          new YdbTimeoutSubmitService<Object>(segmentPool);
      final Set<Future> pending = new HashSet<Future>();
      for (final YdbLeafReader eachResult : eachSubResult) {
        SegmentGroupTask task =
            new SegmentGroupTask(this, maxReturn, eachResult, totalCount);
        execService.waitpending(merger, pending,
            UniqConfig.INSTANCE().getInvertThreadsPerSegments());
        pending.add(execService.submitydb("groupbytonNshard@"
            + shardName, 2 * 60 * 60, task));
      }
      while (pending.size() > 0) {
        try {
          Future f = execService.take();
          pending.remove(f);
          Object obj = f.get();
          // Null results come from segments whose joined docset was null and are left out of the
          // merge. A failed future is only logged here; a segment task's own failures are already
          // on errorQueue.
          if (obj != null) {
            merger.add((HashMap<String, Object>) obj);
          }
        } catch (Throwable e) {
          GroupbyTopNShard.logger.error("pending err:", e);
        }
      }
    } finally {
      ExportThreadPools.releasePool(segmentPool);
    }
    HashMap<String, Object> result =
        ResultAggregator.mergeCrossResults(merger,
            params, schema);
    // The merged map is serialised to JSON only when debug logging is on.
    if (GroupbyTopNShard.logger.isDebugEnabled()) {
      GroupbyTopNShard.logger.debug("stage_2_result_merger="
          + new JSONObject(result));
    }
    return result;
  }

}
