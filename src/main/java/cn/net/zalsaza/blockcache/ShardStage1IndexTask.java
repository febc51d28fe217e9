/*
 * Runs the first stage of a group-by query over one index. Leaf readers obtained from the core
 * cache are registered with ResultAggregator, and each reader gets a ShardStage1SegmentTask on a
 * borrowed export pool. The non-null per-segment maps are combined by
 * ResultAggregator.mergeCrossResults. The index's total live document count is computed before
 * submission so that each segment can scale its sample by its own share. Segment failures are
 * logged and skipped; any other failure is offered to the shared error queue and rethrown wrapped
 * in an Exception.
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
public class ShardStage1IndexTask implements Callable<HashMap<String, Object>>
{
	public static Logger logger = LoggerFactory.getLogger(ShardStage1IndexTask.class);
	 LinkedBlockingQueue<Throwable> errorQueue;
	  SolrCoreCache coreCache;
	 String indexName;
	 IndexSchema schema;
	 SolrParams params;
	 int limit;
	 QueryList queries;
	 /**
	  * Forwarded to each segment task, which places it in the timing array given to groupByCross.
	  */
	 long timeOffset;
	 long timeWindow;
	  String groupKey;
	 public ShardStage1IndexTask(LinkedBlockingQueue<Throwable> errorQueue, SolrCoreCache coreCache,
		      String indexName, IndexSchema schema, SolrParams params, int limit, QueryList queries,long timeOffset,long timeWindow,
		       String groupKey)
	 {
		    this.errorQueue = errorQueue;
		    this.coreCache = coreCache;
		    this.indexName = indexName;
		    this.schema = schema;
		    this.params = params;
		    this.limit = limit;
		    this.queries = queries;
		    this.timeOffset=timeOffset;
		    this.timeWindow=timeWindow;
		    this.groupKey=groupKey;
	 }
	@Override
	public HashMap<String, Object> call() throws Exception
	{
		try
		{
			long s_startStage1IndexTask = System.currentTimeMillis();
			IndexSearcherHandle[] searcherArray = coreCache
					.getIndexSearch(indexName, schema, true);

			  YdbLeafReader[] realAtomicReaderArray = YdbLeafReader.ydbReder(searcherArray, indexName, false);

			  // Readers are registered under this index and params before any segment task is
			  // submitted.
			  ResultAggregator.cacheReaders(indexName, params, realAtomicReaderArray);
			  ArrayList<HashMap<String, Object>> result=new  ArrayList<HashMap<String, Object>>();

			// For example, segments with 300 and 700 live docs give 1000, so the first segment
			// task computes its share as 300/1001.
			long _fullsize = 0;
			for ( YdbLeafReader _atom : realAtomicReaderArray) {
				_fullsize += _atom.contex.reader().numDocs();
			}

			long fullsize = _fullsize;
			final int _limit=limit;
			// Borrowed from a shared pool; the finally block returns it on every path, including
			// when a submission throws.
			NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
			try{
			YdbTimeoutSubmitService<Object> excutor = new YdbTimeoutSubmitService<Object>(pool);
			Set<Future<Object>> futures = new HashSet<Future<Object>>();
			
			for (YdbLeafReader atomic : realAtomicReaderArray) {
				// Before each submission, waitpending receives the result list, the pending
				// futures and the configured per-segment thread count; any futures still in the
				// set are drained afterwards.
				excutor.waitpending(result, futures, UniqConfig.INSTANCE().getInvertThreadsPerSegments());
				futures.add(excutor.submitydb("GroupbyTopNShardStage1CallIndex@"+indexName, 7200,
						new ShardStage1SegmentTask(errorQueue, _limit, schema, fullsize, params, queries, atomic,timeOffset,timeWindow,timeWindow,groupKey,indexName) ));
			}
			// Taking and removing one future per pass ends the loop once all submitted tasks are
			// accounted for. A segment that throws is logged and left out, and a null map, such as
			// one from an empty join, is skipped.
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
			
			// Only the maps gathered above are merged, so a stage in which every segment failed
			// still returns whatever mergeCrossResults makes of an empty list.
			HashMap<String, Object> _result=ResultAggregator.mergeCrossResults(result, params, schema);
			logger.info("stage_1_timetaken="+(System.currentTimeMillis() - s_startStage1IndexTask)+","+indexName+","+params.toString());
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
