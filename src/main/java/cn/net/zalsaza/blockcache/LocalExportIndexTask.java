/*
 * Exports one table's matching documents on the local node by fanning out one
 * LocalExportSegmentTask per index segment onto a shared export thread pool. Each segment task
 * writes straight into the single writer handed in here, so this task only gathers segment
 * readers, sums their document counts for the per-segment row share, waits for every submitted
 * future, and then closes the writer. Failures travel two ways: each is offered to the shared
 * errorQueue and is also rethrown. The returned map is always empty because the rows leave through
 * the writer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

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

/**
 * Callable run once per table; its constructor fields are passed on unchanged to every segment
 * task it creates.
 */
public class LocalExportIndexTask implements Callable<HashMap<String, Object>> {

	public static Logger log = LoggerFactory.getLogger("Ya100LocalExportCallIndex");
	
	LinkedBlockingQueue<Throwable> errorQueue;
	SolrCoreCache searcherCache;
	StreamContext exportWriter;
	String shardName;
	String tableName;
	SolrParams solrParams;
	IndexSchema schema;
	int returnRows;
	QueryList queryList;
	long startTime;
	

	
	public LocalExportIndexTask(LinkedBlockingQueue<Throwable> errorQueue,
			SolrCoreCache searcherCache, StreamContext exportWriter,
			String shardName, String tableName, SolrParams solrParams,
			IndexSchema schema, int returnRows, QueryList queryList,
			long startTime) {
		super();
		this.errorQueue = errorQueue;
		this.searcherCache = searcherCache;
		this.exportWriter = exportWriter;
		this.shardName = shardName;
		this.tableName = tableName;
		this.solrParams = solrParams;
		this.schema = schema;
		this.returnRows = returnRows;
		this.queryList = queryList;
		this.startTime = startTime;
	}



	@Override
	public HashMap<String, Object> call() throws Exception {
		try {
			long time1 = System.currentTimeMillis();
			// Searcher handles for the table are resolved first and then split into per-segment
			// leaf readers; the log line shows both counts.
			IndexSearcherHandle[] result = searcherCache.getIndexSearch(tableName,
					schema,true);
			YdbLeafReader[] leafReders = YdbLeafReader.ydbReder(result, tableName,
					false);
			log.info("ya100 local AutoCloseReader[] " + tableName + ","
					+ result.length + "@" + leafReders.length);
			// The StreamContext is used through its LazyWriter type, and this one writer instance
			// is shared by all segment tasks running at the same time.
			LazyWriter writer = exportWriter;
			long total = 0;
			// Summing numDocs over all segments gives the denominator each segment task uses to
			// size its share of returnRows.
			for (YdbLeafReader leaf : leafReders) {
				total += leaf.contex.reader().numDocs();
			}
			final long totalDocs = total;
			// The pool is taken from ExportThreadPools and handed back in the finally block, so it
			// is returned even if submission or draining throws.
			NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
			try {
				YdbTimeoutSubmitService<Object> ydbThreadSubmit = new YdbTimeoutSubmitService<Object>(
						pool);
				Set<Future<Object>> sets = new HashSet<Future<Object>>();
				for (YdbLeafReader leaf : leafReders) {
					// Before each submission the pending-future set is passed to waitpending with
					// the configured invert-threads-per-segment value; no result list is collected
					// here, so null is passed.
					ydbThreadSubmit
							.waitpending(
									null,
									sets,
									UniqConfig.INSTANCE()
											.getInvertThreadsPerSegments());
					// Each segment task is submitted under a name tagged with the table and a
					// timeout argument of 7200, and its future is tracked in the set until
					// drained.
					sets.add(ydbThreadSubmit.submitydb(
							"ya100localexportcallindex@" + tableName,
							7200,
							new LocalExportSegmentTask(leaf,returnRows,totalDocs,solrParams, schema, leafReders, queryList, shardName, tableName, startTime, writer,errorQueue)));
				}
				// The drain loop takes completed futures one at a time and removes each from the
				// set until it is empty; a failed future is logged and skipped, so the remaining
				// segments are still awaited.
				while (sets.size() > 0) {
					try {
						Future<Object> f = ydbThreadSubmit.take();
						sets.remove(f);
						// Segment results carry no data, so the value from get is not used;
						// calling get is what surfaces a segment failure into the catch below.
						if (f.get() != null) {
						}
					} catch (Throwable err) {
						log.error("pending err:", err);
					}
				}
			} finally {
				ExportThreadPools.releasePool(pool);
			}
			// The writer is closed only after every segment future has been taken, so no segment
			// task is still writing when it closes.
			writer.close();
			log.info("ya100 local export_timetaken="
					+ (System.currentTimeMillis() - time1) + "," + tableName
					+ "," + solrParams.toString());
		} catch (Throwable e1) {
			// The error is queued for whoever watches errorQueue and also rethrown wrapped, so the
			// future of this task fails too.
			errorQueue.offer(e1);
			log.error(
					"ya100 local export_timetaken="
							+ "," + tableName + "," + solrParams.toString(),
					e1);
			throw new Exception(e1);
		}
		return new HashMap<String, Object>();
	}
}
