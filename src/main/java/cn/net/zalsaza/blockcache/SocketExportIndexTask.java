/*
 * Exports one table over the socket path by running one SocketExportSegmentTask per index segment
 * on a shared export thread pool. Segment tasks write their rows into the shared sink themselves
 * and each returns a small map holding its segment's document count and an empty list. Those maps
 * are collected, printed at debug level, and combined by TopNMerger.merge into the map this task
 * returns. Failures are offered to the shared errorQueue and rethrown wrapped.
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
import java.util.Map;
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
 * Each call performs one full export of the table named in the constructor; the fields are passed
 * unchanged into each segment task.
 */
public class SocketExportIndexTask implements Callable<HashMap<String, Object>> {

	public static Logger log = LoggerFactory.getLogger("Ya100SocketExportCallIndex");
	
	LazyWriter exportSink;
	SolrCoreCache searcherCache;
	IndexSchema schema;
	SolrParams params;
	String resultKey;
	String tableName;
	int returnRows;
	QueryList queryList;
	long startTime;
	LinkedBlockingQueue<Throwable> errorQueue;
	
	
	
	public SocketExportIndexTask(LazyWriter exportSink,
			SolrCoreCache searcherCache, IndexSchema schema, SolrParams params,
			String resultKey, String tableName, int returnRows,
			QueryList queryList, long startTime,
			LinkedBlockingQueue<Throwable> errorQueue) {
		super();
		this.exportSink = exportSink;
		this.searcherCache = searcherCache;
		this.schema = schema;
		this.params = params;
		this.resultKey = resultKey;
		this.tableName = tableName;
		this.returnRows = returnRows;
		this.queryList = queryList;
		this.startTime = startTime;
		this.errorQueue = errorQueue;
	}



	@Override
	public HashMap<String, Object> call() throws Exception {
			try {
				long time1 = System.currentTimeMillis();
				// Searcher handles are resolved and split into per-segment leaf readers; the log
				// line records both counts.
				IndexSearcherHandle[] result = searcherCache.getIndexSearch(tableName,
						schema,true);
				YdbLeafReader[] leafReders = YdbLeafReader.ydbReder(result, tableName,
						false);
				log.info("ya100 socket AutoCloseReader[] " + tableName + ","
						+ result.length + "@" + leafReders.length);
				// llist receives each segment's result map; it is handed to waitpending and later
				// to the merge.
				ArrayList<Object> llist = new ArrayList<Object>();
				long total = 0;
				// The total of numDocs across all segments is the denominator each segment uses to
				// size its proportional share of returnRows.
				for (YdbLeafReader leaf : leafReders) {
					total += leaf.contex.reader().numDocs();
				}
				final long totalDocs = total;
				// The final local copy lets the segment task constructor take the field value;
				// this.returnRows is passed twice, once as the share basis and once as the limit
				// argument.
				final int returnRows = this.returnRows;
				// The pool is returned to ExportThreadPools in the finally block even when
				// submission or draining throws.
				NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
				try {
					YdbTimeoutSubmitService<HashMap<String, Object>> ydbThreadSubmit = new YdbTimeoutSubmitService<HashMap<String, Object>>(
							pool);
					Set<Future<HashMap<String, Object>>> sets = new HashSet<Future<HashMap<String, Object>>>();
					for (YdbLeafReader leaf : leafReders) {
						// Before each submission the collected list, the pending set and the
						// configured invert-threads-per-segment value are passed to waitpending.
						ydbThreadSubmit
								.waitpending(
										llist,
										sets,
										UniqConfig.INSTANCE()
												.getInvertThreadsPerSegments());
						sets.add(ydbThreadSubmit.submitydb(
								"ya100_socket_exportcallindex@" + tableName,
								7200,
								new SocketExportSegmentTask(leaf,returnRows,totalDocs,leafReders, this.returnRows, schema,
										params, resultKey, tableName, queryList,
										 exportSink,startTime,errorQueue)));
					}
					// Completed futures are taken one by one and removed from the set until none
					// remain; a failed future is logged and dropped, so its map is absent from the
					// merge while the other segments still count.
					while (sets.size() > 0) {
						try {
							Future<HashMap<String, Object>> f = ydbThreadSubmit.take();
							sets.remove(f);
							Object xx = f.get();
							// Null results are skipped so the merge only sees real maps.
							if (xx != null) {
								llist.add((HashMap<String, Object>) xx);
							}
						} catch (Throwable err) {
							log.error("pending err:", err);
						}
					}
				} finally {
					ExportThreadPools.releasePool(pool);
				}
				// The guard avoids building the JSON text of the whole list when debug logging is
				// off.
				if (log.isDebugEnabled()) {
					log.debug("export_result="
							+ Utils.cutForLog(new JSONArray(llist).toString()));
				}
				TopNMerger mger = new TopNMerger();
				// Per-segment maps, each with a "count" array and an empty "list", are merged into
				// the single result map returned to the caller.
				HashMap<String, Object> merge = mger.merge(llist, params, schema);
				log.info("ya100 socket export_timetaken="
						+ (System.currentTimeMillis() - time1) + "," + tableName
						+ "," + params.toString());
				return merge;
			} catch (Throwable e1) {
            	// The failure is queued for errorQueue watchers and also rethrown, so this task's
            	// future fails.
            	errorQueue.offer(e1);
				log.error(
						"ya100 socket export_timetaken="
								+ "," + tableName + "," + params.toString(),
						e1);
				throw new Exception(e1);
			}
	}

}
