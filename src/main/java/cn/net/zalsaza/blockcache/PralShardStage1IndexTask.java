/*
 * Runs the first stage of a top-N selection over one index. It opens the index's leaf readers
 * through the core cache, prepares them with a TopNMerger, and submits one TopNSegmentSelectTask
 * per reader to a borrowed export pool. The non-null per-segment maps are then merged into one
 * result. Every segment task shares the error queue and receives the index's total live document
 * count together with the sample limit. A failure in a single segment is logged and dropped, while
 * a failure of the stage itself is offered to the error queue and rethrown.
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

/**
 * 每个Index下的所有segment 级别保存样本的上限int limit;
 */
public class PralShardStage1IndexTask implements Callable<Object> {
	public static Logger logger = LoggerFactory.getLogger(PralShardStage1IndexTask.class);
	/**
	 * Each throwable caught in call is offered here before being rethrown, so the caller can
	 * inspect it separately from the thrown exception.
	 */
	LinkedBlockingQueue<Throwable> errorQueue;
	SolrCoreCache coreCache;
	String indexName;
	IndexSchema schema;
	SolrParams params;
	int limit;
	QueryList queries;
	long timeWindow;
	String groupKey;

	public PralShardStage1IndexTask(LinkedBlockingQueue<Throwable> errorQueue, SolrCoreCache coreCache,
			String indexName, IndexSchema schema, SolrParams params, int limit, QueryList queries, long timeWindow, String groupKey) {
		this.errorQueue = errorQueue;
		this.coreCache = coreCache;
		this.indexName = indexName;
		this.schema = schema;
		this.params = params;
		this.limit = limit;
		this.queries = queries;
		this.timeWindow=timeWindow;
		this.groupKey=groupKey;
	}

	/**
	 * Same flow as ShardStage1IndexTask, but it uses TopNMerger and TopNSegmentSelectTask,
	 * and passes the full reader array to each segment task.
	 */
	@Override
	public Object call() throws Exception {
		try {
			long s_startStage1IndexTask = System.currentTimeMillis();
			IndexSearcherHandle[] searcherArray = coreCache.getIndexSearch(indexName, schema, true);
			YdbLeafReader[] realAtomicReaderArray = YdbLeafReader.ydbReder(searcherArray, indexName, false);
			logger.info("AutoCloseReader[] "+indexName+","+searcherArray.length+"@"+realAtomicReaderArray.length);
			new TopNMerger().prepareReaders(indexName, params, realAtomicReaderArray);
			ArrayList<HashMap> result=new  ArrayList<HashMap>();

			// Sum of numDocs over all readers; for example, segments holding 400 and 600 live docs
			// give 1000, which is passed unchanged to every segment task.
			long _fullsize = 0;
			for (YdbLeafReader _atom : realAtomicReaderArray) {
				_fullsize += _atom.contex.reader().numDocs();
			}
			long fullsize = _fullsize;
			final int _limit = limit;
			// The pool is borrowed and must go back through releasePool, which the finally block
			// does even when submission or draining throws.
			NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
			try{
			YdbTimeoutSubmitService<Object> excutor = new YdbTimeoutSubmitService<Object>(pool);
			Set<Future<Object>> futures = new HashSet<Future<Object>>();
			
			for (YdbLeafReader atomic : realAtomicReaderArray) {
				// Before each submission, waitpending is handed the result list, the pending
				// future set and the configured per-segment thread count; whatever futures remain
				// in the set afterwards are drained by the loop below.
				excutor.waitpending(result, futures, UniqConfig.INSTANCE().getInvertThreadsPerSegments());
				futures.add(excutor.submitydb("selectTopNShardStage1CallIndex@"+indexName, 7200,
						new TopNSegmentSelectTask(errorQueue, atomic, _limit, fullsize, realAtomicReaderArray, limit, params, schema, queries, timeWindow,groupKey,indexName)));
			}
			
			// Each taken future is removed from the set, so the loop ends once every submitted
			// task has been taken. A task that throws is only logged and null results are skipped,
			// so the merge sees just the segments that succeeded.
			while (futures.size() > 0) {
				try {
					Future<Object> future = excutor.take();
					futures.remove(future);				
					Object _reslt = future.get();
					
					if (_reslt != null) {
						result.add((HashMap) _reslt);
					}

				} catch (Throwable e) {
					logger.error("pending err:", e);
				}
			}
			}
			finally
			{
				ExportThreadPools.releasePool(pool); 
			}
			if(logger.isDebugEnabled())
			 logger.debug("stage_1_result="+Utils.cutForLog(new JSONArray(result).toString()));
			
			// Merging starts only after every segment has reported and the pool has been released.
			HashMap _result=new TopNMerger().merge(result, params, schema);
			logger.info("pral_stage_1_timetaken="+(System.currentTimeMillis() - s_startStage1IndexTask)+","+indexName+","+params.toString());
                      return _result;
                       
			
		}
		catch(Throwable t)
		{
			this.errorQueue.offer(t);
			logger.error("SelectTopNShardStage1CallIndex ", t);
			throw new Exception(t);
		}
	}

}
