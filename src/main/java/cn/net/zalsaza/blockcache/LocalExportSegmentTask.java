/*
 * Runs the export for a single index segment: it searches the segment, applies the join step, and
 * writes the surviving documents into the shared export sink. The number of rows asked from the
 * search is this segment's proportional share of returnRows, with a floor. The facet.cross.fl
 * parameter chooses between a group-by export and a top-N export; both receive the same sink,
 * result key, debug tag and a start/now time pair. Errors are offered to the shared errorQueue and
 * rethrown so the parent's future fails.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is created per segment by LocalExportIndexTask; segments is the full reader array
 * and is used here only for logging its length.
 */
public class LocalExportSegmentTask implements Callable<Object> {

	public static Logger log = LoggerFactory.getLogger("Ya100LocalExportCallSegments");
	
	YdbLeafReader leafReader;
	int returnRows;
	long totalDocs;
	SolrParams params;
	IndexSchema schema;
	YdbLeafReader[] segments;
	QueryList queryList;
	String resultKey;
	String clientTag;
	long startTime;
	LazyWriter exportSink;
	LinkedBlockingQueue<Throwable> errorQueue;
	

	public LocalExportSegmentTask(YdbLeafReader leafReader, int returnRows,
			long totalDocs, SolrParams params, IndexSchema schema,
			YdbLeafReader[] segments, QueryList queryList, String resultKey,
			String clientTag, long startTime, LazyWriter exportSink,
			LinkedBlockingQueue<Throwable> errorQueue) {
		super();
		this.leafReader = leafReader;
		this.returnRows = returnRows;
		this.totalDocs = totalDocs;
		this.params = params;
		this.schema = schema;
		this.segments = segments;
		this.queryList = queryList;
		this.resultKey = resultKey;
		this.clientTag = clientTag;
		this.startTime = startTime;
		this.exportSink = exportSink;
		this.errorQueue = errorQueue;
	}



	@Override
	public Object call() throws Exception {
		try {
			    // The +1 in the divisor keeps it non-zero for an empty table: with totalDocs 0 the
			    // share is 0 and maxReturn becomes 1000. With returnRows 10000, num 2,000,000 and
			    // totalDocs 9,999,999 the share is 10000*0.2 = 2000; a segment with 500,000 of
			    // those docs gets 500, so the floor raises it to 1000.
			    int num = leafReader.contex.reader().numDocs();
				// this segment's share of the requested rows, at least 1000
				int maxReturn = (int) (Math.max(returnRows
						* (1.0 * num / (totalDocs + 1)), 1000));
				log.info("ya100 local maxReturn  number:" + maxReturn + ",total:" + totalDocs
						+ ",num:" + num + ",length:" + segments.length
						+ ",returnrows" + returnRows + ",returnrows"
						+ returnRows);
				// The query list and params are searched against this segment only, capped at
				// maxReturn hits, yielding a DocSet local to the segment reader.
				DocSet docSetLeaf = ParamsUitls.Search(params, schema,
						maxReturn, leafReader.parent, queryList, leafReader,
						leafReader.contex.reader());
				// The join step may replace the DocSet; a null result skips exporting and is only
				// logged.
				docSetLeaf = JoinUtil.join(leafReader.parent, docSetLeaf, leafReader.contex.reader(), schema, params);
				if (docSetLeaf != null) {
					// A non-empty facet.cross.fl list means group-by output; when the parameter is
					// absent or empty the plain top-N export path is used.
					final String[] fls=params.getParams("facet.cross.fl");
					boolean groupby=fls!=null&&fls.length>0;
					if(groupby){
						// The long pair passed to the exporter is the request start time and the
						// time this segment began exporting.
						GroupbyExporter.runGroupby(exportSink, leafReader, params,
								schema, docSetLeaf, resultKey, Utils.getDebugIp()
										+ "," + clientTag, new long[] {
										startTime, System.currentTimeMillis() });
					}else{
						TopNMerger mger = new TopNMerger();
						mger.export(exportSink, leafReader, params, schema, docSetLeaf, resultKey,
								Utils.getDebugIp() + "," + clientTag, new long[] {
										startTime, System.currentTimeMillis() });
					}
				} else {
					log.info("ya100 local export_result docset is null" + clientTag + "@"
							+ leafReader.toString());
				}
        } catch (Throwable e1) {
	           	// Offering to errorQueue before rethrowing lets the parent learn of the failure
	           	// even though its drain loop only logs failed futures.
	           	errorQueue.offer(e1);
	    	    log.error("ya100 local export_timetaken="
						+ "," + clientTag + "," + params.toString(),
						e1);
	    	    throw new Exception(e1);
        }
		// A fresh Object is returned only as a completion marker; the parent ignores its value.
		return new Object();
	}

}
