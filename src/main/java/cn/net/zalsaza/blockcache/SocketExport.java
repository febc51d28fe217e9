/*
 * Streams an export of local index paths to a socket peer, using a schema built from
 * export.schema.info and one PartitionSource per ydb.ya100.path. When an output stream is given, a
 * header with the current node, a start marker and the total live-document count is written before
 * any data. Each path not flagged by SqlCommandProcessor is exported by a SocketExportIndexTask
 * through one SocketResultSink shared by all tasks. The sink is then closed and the stream ends
 * with an end or error marker. Per-path result maps are merged by TopNMerger into the returned
 * map, and the first queued task error is rethrown.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketExport {
    public  static Logger logger = LoggerFactory
            .getLogger("Ya100SocketExport");

    /**
     * SneakyThrows lets the checked exceptions from the stream writes and from the final rethrow
     * escape undeclared.
     */
    @SneakyThrows
    public static HashMap<String, Object> exportSocket(DataInputStream inputStream,  DataOutputStream outputStream, SolrParams params) {


        long start = System.currentTimeMillis();
            ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();

            IndexSchema schema = SplitPlanner.createIndexSchema(params.get("export.schema.info"));
            SolrCoreCache cache = SolrCoreCache.INSTANCE();

            QueryList queryList = ParamsUitls.getQueryList(params, schema);
            int max = params.getInt("max.return.docset.size",UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
             logger.info("ya100 socket select export:" + params.toString());


            ArrayList<PartitionSource> partitions = new ArrayList<PartitionSource>();
            String[] paths = params.getParams("ydb.ya100.path");

            if (paths != null) {
                for (String path : paths) {
                    partitions.add(new PartitionSource("ya100", path, "0",0));
                }
            }
           SqlCommandProcessor context=new SqlCommandProcessor(cache, params, schema);


            logger.info("ya100 socket export:" + params.toString());

            // With a null output stream no header or trailer is written, but the tasks still run
            // and their results are still merged.
            if(outputStream!=null) {
                final AtomicLong totalDocs=new AtomicLong(0);
                for(PartitionSource part:partitions){

                    String subindex=part.path;
                    // Opens each path's searcher here only to count documents. For example, two
                    // paths whose segments hold 300+200 and 500 live docs give a header total of
                    // 1000.
                    YdbLeafReader[] readers = YdbLeafReader.ydbReder(cache.getIndexSearch(
                            subindex, schema,true),
                            subindex, false);
                    long totalCount=0;
                    for (YdbLeafReader leaf : readers) {
                        totalCount += leaf.contex.reader().numDocs();
                    }
                    totalDocs.addAndGet(totalCount);

                }
                // stream header: current node, start marker, total document count
                outputStream.writeUTF(String.valueOf(PartitionRegistry.getCurrent()));
                outputStream.writeInt(SelectTopNExporter.STREAM_START);
                outputStream.writeLong(totalDocs.get());
                outputStream.flush();
            }
            LinkedBlockingQueue<Throwable>errors=new LinkedBlockingQueue<Throwable>();
            NamedThreadPool.AutoShutdownPool threadpool = ExportThreadPools.acquirePool();
            try{
                YdbTimeoutSubmitService<HashMap<String, Object>> pendings = new YdbTimeoutSubmitService<HashMap<String, Object>>(
                        threadpool);
                Set<Future<HashMap<String, Object>>> threads = new HashSet<Future<HashMap<String, Object>>>();
                // One sink wraps both streams and is passed to every task, so all paths write
                // through the same object.
                LazyWriter localWriterOutput=new SocketResultSink(new Object(),inputStream,outputStream);
                for (PartitionSource part : partitions) {
                    String shardId=part.shardId;String path=part.path;

                    pendings.waitpending(results, threads,
                            UniqConfig.INSTANCE().getInvertThreadsPerIndex());

                    AtomicBoolean hasExportError=new AtomicBoolean(false);
                    // A flagged path is skipped with no task, no result and no queued error.
                    context.process(path,hasExportError	);
                    if(hasExportError.get()) continue;
                    Future<HashMap<String, Object>> future = pendings
                            .submitydb("ya100_socket_expot@"
                                    + path, 2 * 60 * 60,
                                    new SocketExportIndexTask(
                                            localWriterOutput, cache, schema, params, shardId, path, max,
                                            queryList, start,errors));
                    threads.add(future);
                }
                while (threads.size() > 0) {
                    try {
                        Future<HashMap<String, Object>> future = pendings.take();
                        threads.remove(future);
                        HashMap<String, Object> res = future.get();
                            results.add(res);
                    } catch (Throwable e) {
                        // A failed get is only logged; the error trailer below depends only on
                        // errors the tasks queued themselves.
                        logger.error("pending err:", e);
                    }
                }
                // Closed after every future has been taken but outside the finally block, so it is
                // not reached when submission throws.
                localWriterOutput.close();
            }finally{

                ExportThreadPools.releasePool(threadpool);
                LinkedHashMap<String, String> requestInfo = new LinkedHashMap<String, String>();
                requestInfo.put("reqid_syn", String.valueOf(params.getLong(
                        SqlQueryParser.globalIdKey, 0)));

                requestInfo.put("timelen_lyn",
                        String.valueOf(System.currentTimeMillis() - start));
                SyslogDataReceiver.enqueue("SQL", "params_socketexport", "timelen",
                        String.valueOf(params.toString()), requestInfo);
            }

            // Logs all per-path result maps as JSON on every call.
            logger.info("export_result ya100 socket final " + new JSONArray(results).
                    toString());

            // The trailer is written after the tasks finish and the sink is closed. It is either
            // STREAM_ERROR followed by the rethrow, or STREAM_END followed by the merged results.
            if(errors.size()>0){
                if(outputStream!=null)outputStream.writeInt(SelectTopNExporter.STREAM_ERROR);
                throw new Exception(errors.poll());
            }else{
                if(outputStream!=null) {
                    outputStream.writeInt(SelectTopNExporter.STREAM_END);
                }
            	return new TopNMerger().merge(results, params, schema);
            }
    }

}
