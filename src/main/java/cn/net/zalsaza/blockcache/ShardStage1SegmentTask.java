/*
 * Searches one segment for a sample of matching documents, applies the join step, and groups the
 * survivors with ResultAggregator.groupByCross. The resulting map is returned to the index-level
 * task. The sample size is this segment's share of the index's documents times the requested size.
 * A null join result yields null, which the caller drops, and any throwable is offered to the
 * shared error queue and rethrown wrapped.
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

/**
 * 每个segment的样本数是按照 segment 文档数/总文档数 * 请求的limit来算的, 至少1000
 */
public class ShardStage1SegmentTask implements Callable<Object> {
	public static Logger logger = LoggerFactory.getLogger(ShardStage1SegmentTask.class);
	LinkedBlockingQueue<Throwable> errorQueue;
	int sampleSize;
	IndexSchema schema;
	long totalDocs;
	SolrParams params;
	QueryList queries;
	YdbLeafReader reader;
	long timeOffset;
	long timeWindow;
	long startTime;
	String groupKey;
	String taskId;
	public ShardStage1SegmentTask(LinkedBlockingQueue<Throwable> errorQueue, int sampleSize,
			IndexSchema schema, long totalDocs, SolrParams params, QueryList queries,
			YdbLeafReader reader,long timeOffset,long timeWindow,long startTime,
			String groupKey,String taskId) {
		this.errorQueue = errorQueue;
		this.sampleSize = sampleSize;
		this.schema = schema;
		this.totalDocs = totalDocs;
		this.params = params;
		this.queries = queries;
		this.reader = reader;
		this.timeOffset=timeOffset;
		this.timeWindow=timeWindow;
		this.startTime=startTime;
		this.groupKey=groupKey;
		this.taskId=taskId;
	}

	@Override
	public Object call() throws Exception {
		try {
			// Worked example: with 250 docs in the segment, totalDocs 999 and sampleSize 10000,
			// percent is 250/1000 = 0.25, so _limit becomes 2500. With sampleSize 1000 the product
			// 250 is raised to 1000. The +1 keeps the division defined when totalDocs is 0.
			double percent=(1.0 * reader.contex.reader().numDocs() / (totalDocs + 1));
			int _limit = (int)Math.max(sampleSize*percent, 1000);
			// start and stop bracket only the search and the join, not the grouping.
			long start=System.currentTimeMillis();
			DocSet _docs = ParamsUitls.Search(params, schema, _limit, reader.parent, queries,
					reader,reader.contex.reader());
			// join
			_docs = JoinUtil.join(reader.parent, _docs, reader.contex.reader(),schema, params);
			if (_docs == null) {
				logger.info("stage_1_result docset is null"+taskId+"@"+reader.toString());
				return null;
			}
			long stop=System.currentTimeMillis();
			// The timing array order is stop, start, startTime, timeWindow, timeOffset;
			// groupByCross relies on this position order.
			HashMap map=ResultAggregator.groupByCross(reader, params, schema, _docs, groupKey,Utils.getDebugIp()+","+taskId,new long[]{stop,start,startTime,timeWindow,timeOffset});
			return map;
		} catch (Throwable t) {
			this.errorQueue.offer(t);
			logger.error("GroupbyTopNShardStage1CallSegments ", t);
			throw new Exception(t);
		}
	}

}
