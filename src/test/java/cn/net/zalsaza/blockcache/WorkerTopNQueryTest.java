/*
 * Writes a two-shard table through the configuration, schema and real-time directory calls, then
 * sends serialized parameter maps to the worker's request handler. Setup runs once per class: the
 * configuration is initialized, the schema XML is written to the file system, and each shard is
 * registered, filled and flushed. The group-by tests read the merged groups directly. The select
 * test runs stage 1 to get sort keys, merges them to choose rows, and runs stage 2 to fetch those
 * rows by crc list. It then builds the final result.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A real two-shard table, queried through the worker's request path: a group-by top-N and a
 * two-stage select top-N, with the shards merged by the worker.
 */
public class WorkerTopNQueryTest {
	static final String TABLE = "l5b_sales";
	static final String PARTITION = "p1";
	/**
	 * The test root, set in writeTable and deleted after the class.
	 */
	static File root;

	// shard 0: bj 10, bj 20, sh 5; shard 1: bj 1, sh 7, sh 8, gz 100
	static final Object[][][] SHARDS = {
			{ { "bj", 10L }, { "bj", 20L }, { "sh", 5L } },
			{ { "bj", 1L }, { "sh", 7L }, { "sh", 8L }, { "gz", 100L } } };

	@BeforeClass
	public static void writeTable() throws Exception {
		// under target/: UniqConfig takes only the first init of the JVM, so a test class run later
		// in the same JVM keeps writing under this root
		root = new File("target", "WorkerTopNQueryTest-" + System.nanoTime()).getAbsoluteFile();
		root.mkdirs();
		Configuration conf = new Configuration();
		// Using the local file system as the default makes every configured path resolve under the
		// test root.
		conf.set("fs.defaultFS", "file:///");
		conf.set("ydb.hdfs.path", new File(root, "ydb").getAbsolutePath());
		conf.set("ydb.hdfs.path.index", new File(root, "ydb/index").getAbsolutePath());
		conf.set("ydb.hdfs.path.schema", new File(root, "ydb/schema").getAbsolutePath());
		UniqConfig.initByHadoopConf(conf);

		StringBuffer xml = new StringBuffer();
		// The schema XML built from the create-table statement is stored at the table's schema
		// path. It is then read back by IndexSchema.INSTANCE for the single partition.
		CreateTableServlet.buildSchemaXml("create table " + TABLE + " (city string, amount long)", xml);
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path schemaPath = new Path(SchemaPaths.schemaConfPath(TABLE));
		fs.mkdirs(schemaPath.getParent());
		Writer w = new OutputStreamWriter(fs.create(schemaPath), "utf-8");
		w.write(xml.toString());
		w.close();
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(TABLE, new String[] { PARTITION }));

		for (int shard = 0; shard < SHARDS.length; shard++) {
			// A shard already registered earlier in the same JVM is not added again.
			if (!PartitionRegistry.getPartitions().contains(shard)) {
				PartitionRegistry.addPartition(shard);
			}
			RealTimeDirectory dir = SolrCoreCache.INSTANCE().getRealTime(
					IndexPaths.partPath(TABLE, PARTITION, shard), schema, OPENTYPE.forwrite);
			for (Object[] row : SHARDS[shard]) {
				YdbInputDocument doc = new YdbInputDocument();
				doc.setField("city", row[0]);
				doc.setField("amount", row[1]);
				dir.addDocument(doc);
			}
			// Flushing makes the rows visible to the worker's searches.
			dir.flushDocs();
		}
	}

	@AfterClass
	public static void cleanup() throws Exception {
		if (root != null) {
			FileUtil.fullyDelete(root);
		}
	}

	private static ModifiableSolrParams sql(String sql) {
		SqlQueryParser parser = new SqlQueryParser(true);
		parser.parseSql(sql, 1L);
		return parser.toSolrParams();
	}

	@SuppressWarnings("unchecked")
	private static Object handle(ModifiableSolrParams params) {
		// The request and the answer both travel as serialized maps; a code of "0" means success,
		// and the worker's error message becomes the failure text.
		byte[] answer = WorkerRequestHandler.handleRequest(null, null, Utils.serialize(params.getMap()));
		Map<String, Object> result = (Map<String, Object>) Utils.deserialize(answer);
		assertEquals(String.valueOf(result.get("errormsg")), "0", String.valueOf(result.get("code")));
		return result.get("data");
	}

	@Test
	public void groupByMergesShardsInSortOrder() {
		checkGroupBy(new ModifiableSolrParams());
	}

	/**
	 * The same group-by, with every segment grouped by walking the postings of the group field's
	 * terms instead of reading each document.
	 */
	@Test
	public void groupByOverTermPostingsGivesTheSameGroups() {
		ModifiableSolrParams extra = new ModifiableSolrParams();
		extra.set("ydb.request.singlefield.term.cnt", 100);
		extra.set("ydb.request.singlefield.bits.cnt", 0);
		checkGroupBy(extra);
	}

	@SuppressWarnings("unchecked")
	private void checkGroupBy(ModifiableSolrParams extra) {
		ModifiableSolrParams params = sql("select city, count(*), sum(amount) from " + TABLE
				+ " where ydbpartion='" + PARTITION + "' group by city order by sum(amount) desc limit 0,10");
		params.set("method", "groupby");
		params.set("stage", "stage1");
		params.set("mdrill.crc.key.set", UUID.randomUUID().toString());
		params.add(extra);
		GroupbyTopNResult result = ResultAggregator.toResult((HashMap<String, Object>) handle(params));

		String[] crossFl = params.getParams("facet.cross.fl");
		// The sum column is read by amount's position in the parser's cross-field list.
		int amount = Arrays.asList(crossFl).indexOf("amount");
		// Seven documents in all: bj has 3 rows summing 10+20+1=31, sh has 3 summing 5+7+8=20, gz
		// has 1 with 100. Ordered by sum descending this gives gz, bj, sh.
		assertEquals(7, result.docCount.getCount());
		assertEquals(3, result.count.getTotal());
		assertEquals(3, result.records.size());
		String[] cities = { "gz", "bj", "sh" };
		long[] counts = { 1, 3, 3 };
		long[] sums = { 100, 31, 20 };
		for (int i = 0; i < 3; i++) {
			GroupByTermValue r = result.records.get(i);
			assertEquals(cities[i], r.getString(0));
			assertEquals(counts[i], r.getCount());
			assertEquals(sums[i], r.getSum(amount, null).longValue());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void selectTopNFetchesRowsOfBothShardsInOrder() {
		ModifiableSolrParams params = sql("select city, amount from " + TABLE + " where ydbpartion='"
				+ PARTITION + "' order by amount desc limit 1,3");
		params.set("method", "select");
		// the workers are asked for offset+limit rows from 0, the final merge skips the offset
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", 4);
		String crcKey = UUID.randomUUID().toString();
		params.set("mdrill.crc.key.set", crcKey);
		params.set("stage", "stage1");
		ArrayList<HashMap<String, Object>> stage1 = new ArrayList<HashMap<String, Object>>();
		stage1.add((HashMap<String, Object>) handle(params));

		TopNMerger merger = new TopNMerger();
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(TABLE, new String[] { PARTITION }));
		// The stage-1 merge applies the real offset 1 and limit 3 to pick the final rows.
		params.set("facet.cross.offset", 1);
		params.set("facet.cross.limit", 3);
		HashMap<String, Object> chosen = merger.mergeStage1(stage1, params, schema);

		params.set("stage", "stage2");
		// Stage 2 asks the worker with the same 0 and 4 as stage 1.
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", 4);
		params.set("mdrill.crc.key.get", crcKey);
		// The crc list of the chosen rows, read with the stage-1 key, tells the worker which rows
		// to fetch in full.
		params.set("mdrill.crc.key.get.crclist", merger.crcList(chosen));
		ArrayList<Map<LongArrayKey2, Object[]>> stage2 = new ArrayList<Map<LongArrayKey2, Object[]>>();
		stage2.add((Map<LongArrayKey2, Object[]>) handle(params));

		TopNResult result = merger.buildResult(chosen, merger.mergeStage2(stage2, params, schema));
		// The record count covers all seven matching rows across both shards, not only the three
		// returned.
		assertEquals(7, result.recordCount.getCount());
		String[][] expected = { { "bj", "20" }, { "bj", "10" }, { "sh", "8" } };
		assertEquals(expected.length, result.list.size());
		for (int i = 0; i < expected.length; i++) {
			TopNRow row = result.list.get(i);
			// A row whose values are null was chosen in stage 1 but not filled in stage 2.
			assertNotNull("row " + i + " not fetched in stage 2", row.values);
			assertEquals(expected[i][0], row.values[0]);
			assertEquals(expected[i][1], row.values[1]);
		}
	}
}
