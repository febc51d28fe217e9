/*
 * Exports query results from local index paths given by the ydb.ya100.path parameters. Each path
 * becomes a PartitionSource with shard id "0" and is checked by SqlCommandProcessor. Unless
 * flagged, it is handed to a LocalExportIndexTask on a pooled submit service together with the
 * caller's StreamContext. The method returns nothing: tasks deliver their own output and the drain
 * loop only waits for them. The first error the tasks queued is rethrown after the pool is
 * released and a timing record is enqueued.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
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

public class LocalExport {
    public  static Logger logger = LoggerFactory
            .getLogger("Ya100LocalExport");
    public  static int STATUS_FAILED=-1,STATUS_ABORTED=-2;
    @SneakyThrows
    public  static void  exportLocal(StreamContext streamContext, SolrParams params, IndexSchema indexSchema) {
        long start=System.currentTimeMillis();

            SolrCoreCache cache = SolrCoreCache.INSTANCE();

            QueryList queryList = ParamsUitls.getQueryList(params, indexSchema);
            int max = params.getInt("max.return.docset.size",UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
             logger.info("ya100 local select export:" + params.toString());


            ArrayList<PartitionSource> partitions = new ArrayList<PartitionSource>();
            String[] paths = params.getParams("ydb.ya100.path");

            // With no ydb.ya100.path values the list stays empty, no task is submitted, and the
            // method only records timing.
            if (paths != null) {
                for (String path : paths) {
                    partitions.add(new PartitionSource("ya100", path, "0",0));
                }
            }
            LinkedBlockingQueue<Throwable>errors=new LinkedBlockingQueue<Throwable>();
            NamedThreadPool.AutoShutdownPool threadpool = ExportThreadPools.acquirePool();
            try{
                YdbTimeoutSubmitService<HashMap<String, Object>> pendings = new YdbTimeoutSubmitService<HashMap<String, Object>>(
                        threadpool);

                Set<Future<HashMap<String, Object>>> threads = new HashSet<Future<HashMap<String, Object>>>();
                SqlCommandProcessor context=new SqlCommandProcessor(cache, params, indexSchema);
                for (PartitionSource part : partitions) {
                    String shardId=part.shardId;String path=part.path;

                    // Given null instead of a results list, as no per-path result is kept in this
                    // method.
                    pendings.waitpending(null, threads,
                            UniqConfig.INSTANCE().getInvertThreadsPerIndex());

                    AtomicBoolean hasExportError=new AtomicBoolean(false);
                    // When process sets the flag, the path is skipped with no task and no error
                    // entry.
                    context.process(path,hasExportError);
                    if(hasExportError.get()) continue;
                    // Passes 24*60*60 to submitydb, twelve times the 2*60*60 the socket and shard
                    // exports in this package pass.
                    Future<HashMap<String, Object>> future = pendings
                            .submitydb("ya100localexport@"
                                    + path, 24 * 60 * 60,
                                    new LocalExportIndexTask(errors, cache,streamContext,shardId, path,
                                            params, indexSchema, max, queryList, start));
                    threads.add(future);
                }
                // Futures are taken only to wait for completion and their values are never read,
                // so a task failure surfaces only through the errors queue.
                while (threads.size() > 0) {
                    try {
                        Future<HashMap<String, Object>> future = pendings.take();
                        threads.remove(future);
                    }catch(Throwable e){
                        logger.error("pending err:", e);
                    }
                }
            }finally{

                ExportThreadPools.releasePool(threadpool);
                LinkedHashMap<String, String> requestInfo = new LinkedHashMap<String, String>();
                requestInfo.put("reqid_syn", String.valueOf(params.getLong(
                        SqlQueryParser.globalIdKey, 0)));

                requestInfo.put("timelen_lyn",
                        String.valueOf(System.currentTimeMillis() - start));
                SyslogDataReceiver.enqueue("SQL", "params_localexport", "timelen",
                        String.valueOf(params.toString()), requestInfo);
            }


            // Only the first queued error is rethrown, wrapped in a new Exception; the rest stay
            // in the queue.
            if(errors.size()>0){
                throw new Exception(errors.poll());

            }

    }

}
