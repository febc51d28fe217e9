/*
 * Runs a SQL command across a table's partitions and merges the results of each partition into one
 * response. Sources come from any ydb.ya100.path values and from each database partition crossed
 * with every registered partition id. Only ids listed in ydb.choose.shards are kept when that
 * parameter is given, and only part paths that exist are used. For each source, the method starts
 * an asynchronous SqlCommandProcessor run, keyed by global id and table:partition:shard:sqlcmd. It
 * then merges a header-only result that carries the count cap and a doc count. The list of merged
 * headers is merged once more to form the response.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlShardQuery {
	public static Logger logger = LoggerFactory
			.getLogger("SqlCommandAsyncShard");

	public static HashMap<String, Object> executeQuery(SolrParams params) {

		ArrayList<HashMap<String, Object>> stage1Result = new ArrayList<HashMap<String, Object>>();

		String[] dbPartions = YdbUniqPartions.getPartions(params);

		String tableName = params.get("ydb.tablename");

		String chooseShards = params.get("ydb.choose.shards");
		HashSet<Integer> shardsSet = new HashSet<Integer>();
		// When the parameter is unset, the set stays empty and every partition id passes the
		// filter below; for example, "1,3" keeps only ids 1 and 3.
		if (chooseShards != null) {
			String[] arrshards = chooseShards.split(",");
			for (String parameter : arrshards) {
			    Integer s=Utils.parseInt(parameter);
				shardsSet.add(s);
			}

		}

		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(
				tableName, YdbUniqPartions.getPartions(params)));
		SolrCoreCache cache = SolrCoreCache.INSTANCE();

		logger.info("select SqlCommandAsyncShard:" + params.toString());

		ArrayList<PartitionSource> fullPaths = new ArrayList<PartitionSource>();

		String ya100Paths[] = params.getParams("ydb.ya100.path");

		// ya100 paths become sources with partition "ya100" and shard 0, and they skip both the
		// shard filter and the existence check.
		if (ya100Paths != null && ya100Paths.length > 0) {
			for (String ya100Path : ya100Paths) {
				PartitionSource ex = new PartitionSource("ya100", ya100Path,
						"0", 0);
				fullPaths.add(ex);
			}
		}
		if (dbPartions != null) {
			for (String pix : dbPartions) {
				String table_path = pix;
				for (Integer id : PartitionRegistry.getPartitions()) {
					String partId = String.valueOf(id.intValue());
				
					// An empty set disables filtering, so a partition id is skipped only when some
					// choice was given and the id is not in it.
					if (shardsSet.size() > 0 && !shardsSet.contains(id.intValue())) {
						continue;
					}

					String partPath = IndexPaths.partPath(tableName,
							table_path, id.intValue());

				
					// Part paths that do not exist are skipped. The force purge flag, false by
					// default, is passed through to the check.
					if (!YdbApi.checkPathExists(partPath,
							params.getBool("ydbcommit.force.purger.partions", false))) {
						continue;
					}
					PartitionSource ex = new PartitionSource(pix, partPath,
							partId, id.intValue());
					fullPaths.add(ex);
				}

			}
		}
		SqlCommandProcessor rp = new SqlCommandProcessor(cache, params, schema);
		for (PartitionSource p : fullPaths) {
			String path = p.path;
			RecordCount docsCount = new RecordCount();
			// Each source's header reports a doc count incremented once from a fresh RecordCount.
			docsCount.increment();
			int maxLimit = UniqConfig.INSTANCE().defaultCrossMaxLimit();
			TimingInfo shardCount = new TimingInfo();
			// The header's count only carries the configured cross-shard max limit as its cap.
			shardCount.setDefaultLimit(maxLimit);

			HashMap<String, Object> rheader = new HashMap<String, Object>();
			rheader.put("count", shardCount.toArray());
			rheader.put("doccount", docsCount.toArray());
			rheader.put("list", new Object[] {});
			ArrayList<HashMap<String, Object>> _stage1Result = new ArrayList<HashMap<String, Object>>();
			_stage1Result.add(rheader);

			// The supplier's result is not read here; the stage-one entry for this source holds
			// only the header built above.
			AsyncResultHolder.executeAsync(params
					.getLong(SqlQueryParser.globalIdKey, 0), tableName + ":"
					+ p.partition + ":" + p.shard + ":sqlcmd",
					new ShardCacheKeyTask(rp, path, tableName, p));

			stage1Result.add(ResultAggregator.mergeCrossResults(_stage1Result,
					params, schema));
		}

		// The stage-one list is logged only when ydb.choose.shards yielded at least one entry.
		if (chooseShards != null && shardsSet.size() > 0) {
			logger.info("export_result final "
					+ new JSONArray(stage1Result).toString());
		}
		/*
		 * 执行聚合器 聚合结果
		 */
		HashMap<String, Object> response = ResultAggregator.mergeCrossResults(stage1Result,
				params, schema);

		return response;
	}

}
