/*
 * Runs the two shard-level stages of a top-N select over every partition and bucket of a table.
 * Each stage walks partitions times buckets, optionally limited by ydb.debug.shards, and skips
 * partitions whose table path is missing. It submits one task per shard directory to a borrowed
 * export pool, collects each finished future into a list and hands that list to TopNMerger. In
 * finally the pool is released and a timing record is sent. Afterwards the first queued error, if
 * any, is rethrown instead of merging.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTopNShard {
  public static Logger logger = LoggerFactory.getLogger("SelectTopNShard");

  /**
   * Stage 1 first lets SqlCommandProcessor try each shard directory. Only shards it reports as not
   * cached get a PralShardStage1IndexTask, and each such task receives the shared errorQueue.
   */
  public static HashMap<String, Object> selectStage1(SolrParams params) throws Throwable {
    long startTimeMs = System.currentTimeMillis();
    final ArrayList<HashMap<String, Object>> merger = new ArrayList<HashMap<String, Object>>();
    final String[] partitions = YdbUniqPartions.getPartions(params);
    String tableName = params.get("ydb.tablename");
    String debugShards = params.get("ydb.debug.shards");
    final Set<Integer> shardSet = new HashSet<Integer>();
    // ydb.debug.shards is a comma list of bucket numbers: when it is given, any bucket not in it
    // is skipped, and when it is absent every bucket runs. For example, "1,4" runs buckets 1 and 4
    // only.
    if (debugShards != null) {
      String buckets[] = debugShards.split(",");
      for (String i : buckets) {
        shardSet.add(Utils.parseInt(i));
      }
    }
    final SolrCoreCache coreCache = SolrCoreCache.INSTANCE();
    final IndexSchema schema =
        IndexSchema.INSTANCE(SchemaPaths.pathPairFor(
            tableName, YdbUniqPartions.getPartions(params)));
    final QueryList queryList = ParamsUitls.getQueryList(params, schema);
    final LinkedBlockingQueue<Throwable> errorQueue = new LinkedBlockingQueue<Throwable>();
    // max.return.docset.size overrides the configured row cap passed to each shard task.
    final int maxReturn =
        params.getInt("max.return.docset.size", UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
    logger.info("select stage1:" + params.toString());
    NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
    try {
      YdbTimeoutSubmitService execService = new YdbTimeoutSubmitService(pool);
      final Set<Future> pending = new HashSet<Future>();
      final SqlCommandProcessor ctx = new SqlCommandProcessor(coreCache, params, schema);
      for (String pral : partitions) {
        for (Integer bucket : PartitionRegistry.getPartitions()) {
          if (shardSet.size() > 0 && !shardSet.contains(bucket)) {
            continue;
          }
          String dirPath = IndexPaths.partPath(tableName, pral, bucket);
          // The check looks at the partition's table path, not the bucket directory, and honours
          // ydbcommit.force.purger.partions.
          if (!YdbApi.checkPathExists(IndexPaths.tablePath(tableName, pral),
              params.getBool("ydbcommit.force.purger.partions", false))) {
            continue;
          }
          String indexID = String.valueOf(bucket);
          // Called before every submission with merger, pending and the per-index thread count.
          execService.waitpending(merger, pending,
              UniqConfig.INSTANCE().getInvertThreadsPerIndex());
          AtomicBoolean cacheHit = new AtomicBoolean(false);
          ctx.process(dirPath, cacheHit);
          if (cacheHit.get() == false) {
            // The task name is selecttopnshard@ plus the shard directory, and 2 * 60 * 60 is
            // passed as the timeout argument.
            pending.add(execService.submitydb("selecttopnshard@"
                + dirPath, 2 * 60 * 60, new PralShardStage1IndexTask(errorQueue, coreCache, dirPath,
                schema, params, maxReturn, queryList, startTimeMs, indexID)));
          }
        }
      }
      // Drains every pending future; a future that fails on take or get is logged, and its shard
      // adds nothing to merger.
      while (pending.size() > 0) {
        try {
          Future f = execService.take();
          pending.remove(f);
          HashMap<String, Object> info = (HashMap<String, Object>) f.get();
          merger.add(info);
        } catch (Throwable e) {
          logger.error("pending err:", e);
        }
      }
    } finally {
      // Runs even when an exception escapes, so the pool is returned and the time elapsed since
      // startTimeMs is still reported with the request id.
      ExportThreadPools.releasePool(pool);
      LinkedHashMap map = new LinkedHashMap();
      map.put("reqid_syn", String.valueOf(params.getLong(SqlQueryParser.globalIdKey, 0L)));
      map.put("timelen_lyn", String.valueOf((System.currentTimeMillis() - startTimeMs)));
      SyslogDataReceiver.enqueue("SQL", "params_selectTopNshard_stage1",
          "timelen", String.valueOf(params.toString()), map);
    }
    if (errorQueue.size() > 0) {
      // Only the first queued error is rethrown, wrapped; later ones are dropped.
      throw new Exception(errorQueue.poll());
    }
    TopNMerger merge = new TopNMerger();
    return merge.mergeStage1(merger, params, schema);
  }

  /**
   * Stage 2 submits a SqlShardTask for every selected shard with no cache check and no row cap,
   * then merges maps keyed by LongArrayKey2.
   */
  public static Map<LongArrayKey2, Object[]> selectStage2(SolrParams params) throws Throwable {
    long startTimeMs = System.currentTimeMillis();
    final ArrayList<Map<LongArrayKey2, Object[]>> merger =
        new ArrayList<Map<LongArrayKey2, Object[]>>();
    final String[] partitions = YdbUniqPartions.getPartions(params);
    String tableName = params.get("ydb.tablename");
    String debugShards = params.get("ydb.debug.shards");
    final Set<Integer> shardSet = new HashSet<Integer>();
    if (debugShards != null) {
      String buckets[] = debugShards.split(",");
      for (String i : buckets) {
        shardSet.add(Utils.parseInt(i));
      }
    }
    final SolrCoreCache coreCache = SolrCoreCache.INSTANCE();
    final IndexSchema schema =
        IndexSchema.INSTANCE(SchemaPaths.pathPairFor(
            tableName, YdbUniqPartions.getPartions(params)));
    logger.info("select stage2:" + params.toString());
    final LinkedBlockingQueue<Throwable> errorQueue = new LinkedBlockingQueue<Throwable>();
    NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
    try {
      YdbTimeoutSubmitService execService = new YdbTimeoutSubmitService(pool);
      final Set<Future> pending = new HashSet<Future>();
      for (String pral : partitions) {
        for (Integer bucket : PartitionRegistry.getPartitions()) {
          if (shardSet.size() > 0 && !shardSet.contains(bucket)) {
            continue;
          }
          String dirPath = IndexPaths.partPath(tableName, pral, bucket);
          if (!YdbApi.checkPathExists(IndexPaths.tablePath(tableName, pral),
              params.getBool("ydbcommit.force.purger.partions", false))) {
            continue;
          }
          SqlShardTask task = new SqlShardTask(dirPath, params, coreCache, schema);
          execService.waitpending(merger, pending,
              UniqConfig.INSTANCE().getInvertThreadsPerIndex());
          pending.add(execService.submitydb("selecttopnshard@" + dirPath, 2 * 60 * 60, task));
        }
      }
      while (pending.size() > 0) {
        try {
          Future f = execService.take();
          pending.remove(f);
          Map<LongArrayKey2, Object[]> info = (Map<LongArrayKey2, Object[]>) f.get();
          merger.add(info);
        } catch (Throwable e) {
          logger.error("pending err:", e);
          // Here a failed future is also queued, so any shard failure makes the whole stage throw
          // after cleanup.
          errorQueue.add(e);
        }
      }
    } finally {
      ExportThreadPools.releasePool(pool);
      LinkedHashMap map = new LinkedHashMap();
      map.put("reqid_syn", String.valueOf(params.getLong(SqlQueryParser.globalIdKey, 0L)));
      map.put("timelen_lyn", String.valueOf((System.currentTimeMillis() - startTimeMs)));
      SyslogDataReceiver.enqueue("SQL", "params_selectTopNshard_stage2",
          "timelen", String.valueOf(params.toString()), map);
    }
    if (errorQueue.size() > 0) {
      throw new Exception(errorQueue.poll());
    }
    TopNMerger merge = new TopNMerger();
    return merge.mergeStage2(merger, params, schema);
  }

}
