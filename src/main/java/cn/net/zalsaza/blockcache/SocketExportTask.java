/*
 * Exports one index across its segments. It uses the LazyWriter passed in, or else creates a new
 * HDFS writer chosen by export.type. It submits one SocketExportSegmentTask per segment reader to
 * a pooled submit service, drains them, closes any writer it created itself, and merges the
 * segment maps with TopNMerger. Any failure is put in the shared errors queue and rethrown
 * wrapped.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketExportTask implements Callable<HashMap<String, Object>> {
    public static Logger logger = LoggerFactory.getLogger(SocketExportTask.class);
    /**
     * Optional writer owned by the caller; when it is null, call creates its own writer and closes
     * it.
     */
    LazyWriter exporter ;
    private final YdbLeafReader[] readers;
    private final SolrCoreCache cache;
    private final IndexSchema schema;
    private final SolrParams params;
    private final String shardId;
    private final String taskKey;
    private final int maxRows;
    private final QueryList queryList;
    private final long startTime;
    private final LinkedBlockingQueue<Throwable> errors;

    public SocketExportTask(LazyWriter exporter, SolrCoreCache cache, IndexSchema schema, SolrParams params, String shardId, String taskKey, int maxRows, QueryList queryList,long startTime,LinkedBlockingQueue<Throwable> errors, YdbLeafReader[]readers) {
        super();
        this.exporter = exporter;
        this.cache = cache;
        this.schema = schema;
        this.params = params;
        this.shardId = shardId;
        this.taskKey = taskKey;
        this.maxRows = maxRows;
        this.queryList = queryList;
        this.startTime = startTime;
        this.errors = errors;
        this.readers= readers;


    }

    @Override
    public HashMap<String, Object> call() throws Exception {
        try {
            long start = System.currentTimeMillis();

            HashMap<String, Object> localResult = null;
            LazyWriter hdfsLocalWriter=null;
            // A supplied writer is used as is and left open. Otherwise export.type "index" selects
            // HdfsIndexLazyWriter, and any other value, default "txt", selects HdfsLazyWriter.
            if(exporter!=null) hdfsLocalWriter=exporter;
            else
            {
                if(params.get("export.type","txt").equals("index")) hdfsLocalWriter=new HdfsIndexLazyWriter(params);
                else hdfsLocalWriter =new HdfsLazyWriter(params);
            }
            // Sum of live documents over all segments, for example 1000 for segments of 400 and
            // 600. It is passed unchanged to every segment task along with the full reader array.
            long totalDocs = 0;
            for (YdbLeafReader leaf : readers) {
                totalDocs += leaf.contex.reader().numDocs();
            }
            ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
            NamedThreadPool.AutoShutdownPool threadpool = ExportThreadPools
                    .acquirePool();
            try {
                YdbTimeoutSubmitService<HashMap<String, Object>> pendings = new YdbTimeoutSubmitService<HashMap<String, Object>>(
                        threadpool);

                Set<Future<HashMap<String, Object>>> threads = new HashSet<Future<HashMap<String, Object>>>();
                // maxRows reaches each segment task twice, as both the second and the fifth
                // constructor argument.
                int max = maxRows;
                for (YdbLeafReader leaf : readers) {
                    // Uses the per-segment thread count from UniqConfig, where the index-level
                    // exports use the per-index count.
                    pendings.waitpending(results, threads,
                            UniqConfig.INSTANCE().getInvertThreadsPerSegments());
                    Future<HashMap<String, Object>> future = pendings
                            .submitydb(
                                    "ya100_socket_exportcallindex@"
                                            + taskKey,
                                    2 * 60 * 60,
                                    new SocketExportSegmentTask(leaf,
                                            max, totalDocs, readers,  maxRows,
                                            schema, params, shardId, taskKey,
                                            queryList, hdfsLocalWriter, startTime,errors));
                    threads.add(future);
                }

                while (threads.size() > 0) {
                    try {
                        Future<HashMap<String, Object>> future = pendings.take();
                        threads.remove(future);
                        HashMap<String, Object> res = future.get();
                        // Null segment results are left out of the merge.
                        if (res != null) {
                            results.add(res);
                        }
                    } catch (Throwable e) {
                        // A failed get is only logged here; the failure reaches the caller only if
                        // the segment task queued it.
                        SocketExportTask.logger.error("pending err:", e);

                    }
                }
            } finally {
                // The pool acquired inside this task is released before the writer is closed.
                ExportThreadPools.releasePool(threadpool);
            }
            // Only a writer this task created is closed; a passed-in writer stays open for its
            // owner.
            if(exporter==null&&hdfsLocalWriter!=null) hdfsLocalWriter.close();


            if (SocketExportTask.logger.isDebugEnabled()) {
                SocketExportTask.logger
                        .debug("export_result=" + Utils.cutForLog(new JSONArray(results).
                                toString()));
            }
            localResult = new TopNMerger().merge(results, params, schema);

            SocketExportTask.logger.info("ya100 hive socket export_timetaken="
                    + (System.currentTimeMillis() - start) + ","
                    + taskKey + "," + params.toString());
            return localResult;

        }catch (Throwable e) {
            // Every failure, including one from merging or closing, is queued and then rethrown
            // wrapped in a new Exception.
            errors.offer(e);
            logger.error("ya100 hive socket export_timetaken="+"," + taskKey + "," + this.params.toString(),e);
            throw new Exception(e);
        }

    }
}
