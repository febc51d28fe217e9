/*
 * Runs one segment's share of an export. It searches the segment with a row cap scaled to the
 * segment's size, applies JoinUtil.join, and then writes into the shared LazyWriter. When
 * facet.cross.fl is set it writes grouped output through GroupbyExporter; otherwise it writes
 * top-N rows through TopNMerger. The returned map carries only the segment's document count and an
 * empty list, since the rows go to the writer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentExportTask  implements Callable<Object> {

    public  static Logger logger = LoggerFactory
            .getLogger("Ya100SocketExportCallSegments");
    YdbLeafReader reader;
    int returnRows;
    long totalDocs; YdbLeafReader[] readers;
    int rowLimit;IndexSchema schema;
    SolrParams params;
    String exportId;
    String requestTag;
    QueryList queryList;
    LazyWriter sink;
    long startTime;
    LinkedBlockingQueue<Throwable>errors;

    public SegmentExportTask(YdbLeafReader reader, int returnRows, long totalDocs, YdbLeafReader[] readers, int rowLimit, IndexSchema schema, SolrParams params, String exportId, String requestTag, QueryList queryList, LazyWriter sink,long startTime,LinkedBlockingQueue<Throwable>errors) {
        this.reader = reader;
        this.returnRows = returnRows;
        this.totalDocs = totalDocs;
        this.readers = readers;
        this.rowLimit = rowLimit;
        this.schema = schema;
        this.params = params;
        this.exportId = exportId;
        this.requestTag = requestTag;
        this.queryList = queryList;
        this.sink = sink;
        this.startTime=startTime;
        this.errors=errors;
    }

    @Override
    public Object call() throws Exception {
        try {
            RecordCount rc = new RecordCount();
            // numDocs counts the segment's live documents. With returnRows 10000, totalDocs 19999
            // and 5000 live docs, the cap is 10000*5000/20000 = 2500, while a 100-doc segment gets
            // 50, raised to 1000. The +1 keeps the divisor non-zero when totalDocs is 0.
            int leafDocs = reader.contex.reader().numDocs();
            rc.addCount(leafDocs);
            // share of the requested rows proportional to this segment's size, at least 1000
            int max = (int) Math.max(this.returnRows
                    * ((1.0 * leafDocs) / (totalDocs + 1)), 1000);
            logger.info("maxReturn number:" + max + ",total:" + totalDocs
                    + ",num:" + leafDocs + ",length:" + this.readers.length+",returnrows"+returnRows+",returnrows"+rowLimit);

            DocSet ds = ParamsUitls.Search(params, schema, max, reader.parent, queryList,
                    reader, reader.contex.reader());
            ds=JoinUtil.join(reader.parent,ds,reader.contex.reader(), schema, params);

            // A null docset writes nothing to the sink, yet still returns a count map.
            if (ds != null) {

                // Any non-empty facet.cross.fl list selects grouped output; otherwise rows are
                // exported as top-N.
                if (params.getParams("facet.cross.fl")!=null
                        &&params.getParams("facet.cross.fl").length>0) {
                    // The long pair holds the request start time and the moment the search and
                    // join finished.
                    GroupbyExporter.runGroupby(sink,reader,
                            params, schema, ds, exportId, Utils.getDebugIp()
                                    + "," + requestTag,new long[]{this.startTime, System.currentTimeMillis()});
                } else {
                    new TopNMerger().export(sink,reader,params, schema, ds, exportId,
                            Utils.getDebugIp() + "," + requestTag,new long[]{this.startTime, System.currentTimeMillis()});
                }
            } else {
                logger.info("export_result docset is null" + requestTag + "@"
                        + reader.toString());
            }
            HashMap<String, Object> result=new HashMap<>();
            result.put("count", rc.toArray());
            result.put("list", new Object[0]);
            return  result;
        }catch (Throwable e) {
            // The failure is queued in the shared errors queue before being rethrown wrapped, so
            // callers that read only the queue still learn of it.
            errors.offer(e);
            logger.error("ya100 socket export_timetaken="+"," + requestTag + "," + this.params.toString(),e);
            throw new Exception(e);
        }
    }
}
