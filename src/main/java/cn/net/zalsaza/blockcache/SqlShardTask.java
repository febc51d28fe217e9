/*
 * Callable that answers one query on one table. It loads leaf readers through TopNMerger and, if
 * none are returned, falls back to readers built from the table's index searcher. It then collects
 * one partial result per reader and merges these into a single map.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;

//处理单个查询请求
final class SqlShardTask implements Callable<Object> {
	final String tableName;
	final SolrParams params;
	final SolrCoreCache cache;
	final IndexSchema schema;

	SqlShardTask(String tableName, SolrParams params, SolrCoreCache cache,
			IndexSchema schema) {
		this.tableName = tableName;
		this.params = params;
		this.cache = cache;
		this.schema = schema;
	}

	@Override
	public Object call() {

		YdbLeafReader[] subResults = new TopNMerger().loadReaders(tableName, params);

		// Only null triggers the fallback; an empty array leads to a merge of zero partial
		// results.
		if (subResults == null) {
			SqlShardQuery.logger.info("eachSubResult=null " + tableName);
			subResults = YdbLeafReader.ydbReder(cache.getIndexSearch(tableName,
					schema, true), tableName, false);
		}

		ArrayList stage2Results = new ArrayList();

		// A fresh TopNMerger is created for each reader and for the final merge, so no merger
		// state carries over between these steps.
		for (YdbLeafReader yReader : subResults) {

			stage2Results.add(new TopNMerger().collect(yReader, params, schema));
		}

		if (SqlShardQuery.logger.isDebugEnabled()) {
			SqlShardQuery.logger.debug("stage_2_result=" + new JSONArray(stage2Results));
		}

		Map shardResult = new TopNMerger().mergeStage2(stage2Results, params, schema);

		if (SqlShardQuery.logger.isDebugEnabled()) {
			SqlShardQuery.logger.info("stage_2_result_merger=" + new JSONObject(shardResult));
		}

		return shardResult;
	}

}
