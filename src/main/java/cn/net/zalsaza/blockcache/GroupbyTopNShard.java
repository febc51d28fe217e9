/*
 * Runs the two stages of a grouped top-N query over the shards of a table. For each partition name
 * in the request and each shard start id from PartitionRegistry, it submits one per-shard task to
 * a pooled YdbTimeoutSubmitService and collects that task's map. All the maps are then merged by
 * ResultAggregator.mergeCrossResults. Both stages follow the same steps: parse the debug shards,
 * resolve the schema and query list, submit the tasks, drain every pending future, then release
 * the pool and enqueue a timing record in a finally block. Task errors travel through a shared
 * queue, and only the first queued one is rethrown after cleanup.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupbyTopNShard {
    public static Logger logger = LoggerFactory
            .getLogger("GroupbyTopNShard");

    /**
     * SneakyThrows lets the checked Exception thrown at the end escape without a throws clause.
     * Stage 1 runs SqlCommandProcessor.process on each shard path before submitting, and skips the
     * shard when that call sets its flag.
     */
    @SneakyThrows
    public static HashMap<String, Object> executeStage1(SolrParams params) {
        long start = System.currentTimeMillis();
        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        String[] partions = YdbUniqPartions.getPartions(params);
        String tableName = params.get("ydb.tablename");
        // ydb.debug.shards holds comma-separated shard start ids. When any are given, only those
        // shards run and the unmerged result list is logged as JSON at the end; for example "3,7"
        // limits the loop to start ids 3 and 7.
        String debug = params.get("ydb.debug.shards");
        HashSet<Integer> debugShards = new HashSet<Integer>();
        if (debug != null) {
            String[] splits = debug.split(",");
            for (String split : splits) {
                debugShards.add(Utils.parseInt(split));
            }
        }

        // Row cap handed to each shard task; it defaults to the configured YDB_FQ_MAX_ROW when the
        // request does not set max.return.docset.size.
        int max = params.getInt("max.return.docset.size",UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
        SolrCoreCache cache = SolrCoreCache.INSTANCE();
        IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,YdbUniqPartions.getPartions(params)));

        SqlCommandProcessor context=new SqlCommandProcessor(cache, params, schema);

        long startSearch=System.currentTimeMillis();
        logger.info("groupby stage1:" + params.toString());

        // Shared with every task, which place their failures here. After the pool is released only
        // the head of the queue is rethrown, so any later errors are dropped.
        LinkedBlockingQueue<Throwable>errors=new LinkedBlockingQueue<Throwable>();
        QueryList queryList = ParamsUitls.getQueryList(params, schema);
        // Acquired before the try so the finally block always has a pool to release.
        NamedThreadPool.AutoShutdownPool threadpool = ExportThreadPools.acquirePool();
        try {
            YdbTimeoutSubmitService<HashMap<String, Object>> pendings = new YdbTimeoutSubmitService<HashMap<String, Object>>(
                    threadpool);

            Set<Future<HashMap<String, Object>>> threads = new HashSet<Future<HashMap<String, Object>>>();

            // Cross product of partition names and registered start ids: 2 partitions and 4 start
            // ids yield up to 8 tasks.
            for (String p : partions) {

                    for (Integer startId : PartitionRegistry.getPartitions()) {
                        if (debugShards.size() > 0
                                && !debugShards.contains(startId))
                            continue;
                        String shardIndex=IndexPaths.partPath(
                                tableName, p, startId);

                        // The existence check uses the partition's table path rather than
                        // shardIndex. It therefore gives the same answer for every start id of
                        // partition p, and when it fails all shards of p are skipped.
                        if(!YdbApi.checkPathExists(
                                IndexPaths.tablePath(tableName, p), params.getBool("ydbcommit.force.purger.partions", false))) continue;

                        String shardId = String.valueOf(startId);
                        // Called before each submission with the shared results list, the pending
                        // set and the per-index thread count from UniqConfig.
                        pendings.waitpending(results, threads,
                                UniqConfig.INSTANCE().getInvertThreadsPerIndex());

                        // A fresh flag per shard: process may set it, and a set flag skips the
                        // shard without any entry in results or errors.
                        AtomicBoolean hasExportError=new AtomicBoolean(false);
                        context.process(shardIndex,hasExportError	);
                        if(hasExportError.get()) continue;
                        Future<HashMap<String, Object>> future = pendings
                                .submitydb("groupbtopnshard@"
                                        + shardIndex, 2 * 60 * 60,
                                        new ShardStage1IndexTask(errors, cache,shardIndex, schema,params,max,queryList,start,startSearch,shardId));
                        threads.add(future);
                }

            }
            // Takes futures in completion order and removes each from the set, so the loop ends
            // once every submitted task has been taken.
            while (threads.size() > 0) {
                try {
                    Future<HashMap<String, Object>> future = pendings.take();
                    threads.remove(future);
                    HashMap<String, Object> res = future.get();
                    results.add(res);
                } catch (Throwable e) {
                    // In stage 1 a failed get is only logged. It makes the method throw only if
                    // the task also put that failure in errors.
                    logger.error("pending err:", e);
                }

            }
        } finally {
            // Runs even when submission throws, so the pool is returned and a record with the
            // request id and elapsed milliseconds is always enqueued.
            ExportThreadPools.releasePool(threadpool);
            LinkedHashMap<String, String> requestInfo = new LinkedHashMap<String, String>();
            requestInfo.put("reqid_syn", String.valueOf(params.getLong(SqlQueryParser.globalIdKey, 0)));

            requestInfo.put("timelen_lyn",
                    String.valueOf(System.currentTimeMillis() - start));
            SyslogDataReceiver.enqueue("SQL", "params_groupbyTopNShard_stage1", "timelen",
                    String.valueOf(params.toString()), requestInfo);
        }
        // Checked only after cleanup; a non-empty queue discards the collected results and nothing
        // is merged.
        if(errors.size()>0){
            throw new Exception(errors.poll());
        }


        if (debugShards.size() > 0) {
            GroupbyTopNShard.logger.info("stage_1_result final " + new JSONArray(results).
                    toString());
        }
       return  ResultAggregator.mergeCrossResults(
                    results, params, schema);

    }
    /**
     * Stage 2 filters by debug shards and path existence the same way, but it runs no
     * SqlCommandProcessor check before submitting.
     */
    @SneakyThrows
    public static HashMap<String, Object> executeStage2(SolrParams params){
        long start = System.currentTimeMillis();

        ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
        LinkedBlockingQueue<Throwable>errors=new LinkedBlockingQueue<Throwable>();
        String[] partions = YdbUniqPartions.getPartions(params);
        String tableName = params.get("ydb.tablename");
        int max = params.getInt("max.return.docset.size",UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
        String debug = params.get("ydb.debug.shards");
        HashSet<Integer> debugShards = new HashSet<Integer>();
        if (debug != null) {
            String[] splits = debug.split(",");
            for (String split : splits) {
                debugShards.add(Utils.parseInt(split));
            }
        }

        SolrCoreCache cache = SolrCoreCache.INSTANCE();
        IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName, YdbUniqPartions.getPartions(params)));
        QueryList queryList = ParamsUitls.getQueryList(params, schema);
        NamedThreadPool.AutoShutdownPool threadpool = ExportThreadPools.acquirePool();
        try {
            YdbTimeoutSubmitService<HashMap<String, Object>> pendings = new YdbTimeoutSubmitService<HashMap<String, Object>>(
                    threadpool);

            Set<Future<HashMap<String, Object>>> threads = new HashSet<Future<HashMap<String, Object>>>();

            for (String p : partions) {
                {
                    for (Integer startId : PartitionRegistry.getPartitions()) {
                        if (debugShards.size() > 0
                                && !debugShards.contains(startId))
                            continue;
                        String shardIndex=IndexPaths.partPath(
                                tableName, p, startId);
                        if(!YdbApi.checkPathExists(
                                IndexPaths.tablePath(tableName, p), params.getBool("ydbcommit.force.purger.partions", false))) continue;

                        String shardId = String.valueOf(startId);

                        ShardGroupTask task=new ShardGroupTask(shardIndex,params,cache,schema,max, queryList,shardId,start,errors);

                        pendings.waitpending(results, threads,
                                UniqConfig.INSTANCE().getInvertThreadsPerIndex());
                        Future<HashMap<String, Object>> future = pendings
                                .submitydb("groupbytopNshard@"
                                        + shardIndex, 2 * 60 * 60,
                                        task);
                        threads.add(future);
                    }
                }
            }

            while (threads.size() > 0) {
                try {
                    Future<HashMap<String, Object>> future = pendings.take();
                    threads.remove(future);
                    HashMap<String, Object> res = future.get();

                    results.add(res);
                } catch (Throwable e) {
                    // Unlike stage 1, a failed get is also queued here, so it is rethrown after
                    // cleanup even when the task did not queue it itself.
                    logger.error("pending err:", e);
                    errors.add(e);
                }

            }
        } finally {
            ExportThreadPools.releasePool(threadpool);
            LinkedHashMap<String, String> requestInfo = new LinkedHashMap<String, String>();
            requestInfo.put("reqid_syn",String.valueOf( params.getLong(SqlQueryParser.globalIdKey,0)));

            requestInfo.put("timelen_lyn",
                    String.valueOf(System.currentTimeMillis() - start));
            SyslogDataReceiver.enqueue("SQL", "params_groupbyTopNshard_stage2","timelen",
                    String.valueOf(params.toString()),requestInfo);
        }

        if(errors.size()>0){
            throw new Exception(errors.poll());

        }
        return ResultAggregator.mergeCrossResults(
                results, params, schema);
    }
}
