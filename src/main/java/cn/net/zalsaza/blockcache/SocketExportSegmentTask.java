/*
 * Exports one index segment for the socket path: it searches the segment with a proportional row
 * cap, applies the join step, and writes the documents into the shared sink through either the
 * group-by exporter or the top-N exporter. It then reports back to SocketExportIndexTask a map
 * whose "count" entry is a RecordCount array and whose "list" entry is empty, since the rows have
 * already gone through the sink. Errors are offered to the shared errorQueue and rethrown.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created once per segment by SocketExportIndexTask; segments is the full reader array and is only
 * used for its length in the log.
 */
public class SocketExportSegmentTask implements Callable<HashMap<String, Object>>{

	public static Logger log = LoggerFactory.getLogger("Ya100SocketExportCallSegments");
	
	YdbLeafReader leafReader;
	int returnRows;
	long totalDocs;
	YdbLeafReader[] segments;
	int returnRowsLimit;
	IndexSchema schema;
	SolrParams params;
	String resultKey;
	String clientTag;
	QueryList queryList;
	LazyWriter exportSink;
	long startTime;
	LinkedBlockingQueue<Throwable> errorQueue;
	
	
	
	public SocketExportSegmentTask(YdbLeafReader leafReader, int returnRows,
			long totalDocs, YdbLeafReader[] segments, int returnRowsLimit,
			IndexSchema schema, SolrParams params, String resultKey,
			String clientTag, QueryList queryList, LazyWriter exportSink,
			long startTime, LinkedBlockingQueue<Throwable> errorQueue) {
		super();
		this.leafReader = leafReader;
		this.returnRows = returnRows;
		this.totalDocs = totalDocs;
		this.segments = segments;
		this.returnRowsLimit = returnRowsLimit;
		this.schema = schema;
		this.params = params;
		this.resultKey = resultKey;
		this.clientTag = clientTag;
		this.queryList = queryList;
		this.exportSink = exportSink;
		this.startTime = startTime;
		this.errorQueue = errorQueue;
	}



	@Override
	public HashMap<String, Object> call() throws Exception {
		try {
			// With returnRows 10000, num 3,000,000 and totalDocs 9,999,999, the share is 10000*0.3
			// = 3000; the +1 keeps the divisor non-zero, so an empty table gives a share of 0 and
			// the floor sets maxReturn to 1000.
			int num = leafReader.contex.reader().numDocs();
			// this segment's share of the requested rows, at least 1000
			int maxReturn = (int) (Math.max(returnRows
					* (1.0 * num / (totalDocs + 1)), 1000));
			log.info("maxReturn number:" + maxReturn + ",total:" + totalDocs
					+ ",num:" + num + ",length:" + segments.length
					+ ",returnrows" + returnRows + ",returnrows"
					+ returnRowsLimit);
			// The search covers only this segment's reader and is capped at maxReturn hits.
			DocSet docSetLeaf = ParamsUitls.Search(params, schema, maxReturn,
					leafReader.parent, queryList, leafReader, leafReader.contex.reader());
			// The join step may replace the DocSet or yield null; on null nothing is exported,
			// though the count map is still returned.
			docSetLeaf = JoinUtil.join(leafReader.parent, docSetLeaf, leafReader.contex.reader(), schema, params);
			if (docSetLeaf != null) {
				// A non-empty facet.cross.fl list selects group-by export; otherwise the top-N
				// export runs.
				final String[] fls=params.getParams("facet.cross.fl");
				boolean groupby=fls!=null&&fls.length>0;
				if(groupby){
					// The long pair passed to the exporter is the request start time and the
					// moment this segment started exporting.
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
				log.info("ya100 socket export_result docset is null" + clientTag + "@"
						+ leafReader.toString());
			}
			// The count reported is the segment's numDocs, taken before the search, not the number
			// of matched or exported documents.
			RecordCount  rc=new RecordCount();
			rc.addCount(num);
			HashMap<String, Object> xx0 = new HashMap<String,Object>();
			xx0.put("count", rc.toArray());
			// The list is empty because the rows have already been written to exportSink; the
			// merge receives counts only.
			xx0.put("list", new Object[0]);
			return xx0;
		} catch (Throwable e1) {
        	// Queuing the error before rethrowing lets the parent see it even though its drain
        	// loop only logs failed futures.
        	errorQueue.offer(e1);
			log.error(
					"ya100 socket export_timetaken="
							+ "," + clientTag + "," + params.toString(),
							e1);
			throw new Exception(e1);
		}
	}

}
