/*
 * Runs the first-stage top-N selection for a single index segment: it searches the segment with a
 * proportional row cap, applies the join step, and asks TopNMerger.selectTopN for a map describing
 * this segment's top rows. The time spent on search and join is measured and passed along. A null
 * DocSet yields a null result, so whoever collects these futures must skip nulls. Errors are
 * offered to the shared errorQueue and rethrown.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopNSegmentSelectTask implements Callable<Object> {

	public static Logger log = LoggerFactory.getLogger(TopNSegmentSelectTask.class);
	LinkedBlockingQueue<Throwable> errorQueue;
	YdbLeafReader leafReader;
	int returnRows;
	long totalDocs;
	YdbLeafReader[] segments;
	int returnRowsLimit;
	SolrParams params;
	IndexSchema schema;
	QueryList queryList;
	long startTime;
	String resultKey;
	String clientTag;

	public TopNSegmentSelectTask(LinkedBlockingQueue<Throwable> errorQueue,
			YdbLeafReader leafReader, int returnRows, long totalDocs,
			YdbLeafReader[] segments, int returnRowsLimit, SolrParams params,
			IndexSchema schema, QueryList queryList, long startTime,
			String resultKey, String clientTag) {
		super();
		this.errorQueue = errorQueue;
		this.leafReader = leafReader;
		this.returnRows = returnRows;
		this.totalDocs = totalDocs;
		this.segments = segments;
		this.returnRowsLimit = returnRowsLimit;
		this.params = params;
		this.schema = schema;
		this.queryList = queryList;
		this.startTime = startTime;
		this.resultKey = resultKey;
		this.clientTag = clientTag;
	}

	@Override
	public Object call() throws Exception {
		try {
			long time1 = System.currentTimeMillis();
			// With returnRows 5000, num 1,000,000 and totalDocs 3,999,999, the share is 5000*0.25
			// = 1250; a segment holding 100,000 of those docs gets 125, so the floor lifts it to
			// 1000, and the +1 keeps an empty table from dividing by zero.
			int num = leafReader.contex.reader().numDocs();
			// this segment's share of the requested rows, at least 1000
			int maxReturn = (int) (Math.max(returnRows
					* (1.0 * num / (totalDocs + 1)), 1000));
			log.info("maxReturn number:" + maxReturn + ",total:" + totalDocs
					+ ",num:" + num + ",length:" + segments.length
					+ ",returnrows" + returnRows + ",returnrows"
					+ returnRowsLimit);
			// The query runs against this segment's reader only, limited to maxReturn hits.
			DocSet docSetLeaf = ParamsUitls.Search(params, schema, maxReturn,
					leafReader.parent, queryList, leafReader,
					leafReader.contex.reader());
			// The join step may replace the DocSet or return null, which takes the null branch
			// below.
			docSetLeaf = JoinUtil.join(leafReader.parent, docSetLeaf,
					leafReader.contex.reader(), schema, params);
			if (docSetLeaf != null) {
				// The elapsed time covers reading the doc count, the search and the join, measured
				// from the start of this call.
				long selectDocusetTime = System.currentTimeMillis() - time1;
				TopNMerger mger = new TopNMerger();
				// The long pair carries the request start time and the moment selection began; the
				// returned map is handed back unchanged as this task's result.
				Map<String, Object> transferObject = mger.selectTopN(leafReader, params, schema,
						docSetLeaf, resultKey, Utils.getDebugIp() + ","
								+ clientTag, new long[] { startTime,
								System.currentTimeMillis() }, selectDocusetTime);
				return transferObject;
			} else {
				log.info("stage_1_result docset is null" + clientTag + "@"
						+ leafReader.toString());
				// Returning null rather than an empty map signals that this segment produced
				// nothing.
				return null;
			}
		} catch (Throwable e1) {
			// The error is queued for errorQueue watchers and rethrown wrapped, so the future
			// fails as well.
			errorQueue.offer(e1);
			log.error("SelectTopNShardCallSegments ", e1);
			throw new Exception(e1);
		}
	}

}
