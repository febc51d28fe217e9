package cn.net.zalsaza.ydb.handle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

import cn.net.zalsaza.blockcache.YdbSqlUtils;
import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;

/**
 * The rules the JDBC jobs rest on that need no table: which statements SqlAdapter.MdrillCheck hands
 * to the engine, the broadcast-in key references, the YSQL payload keys YdbSqlUtils sets for the
 * ydb tables, and the encoded filters it decodes.
 */
public class SqlAdapterRulesTest {
	/**
	 * Markers around a statement that MdrillCheck weighs for the engine; the broadcast block
	 * further down is routed without them.
	 */
	static final String B = "/*ydb.pushdown('->')*/", E = "/*('<-')pushdown.ydb*/";

	@Test
	public void mdrillCheckRoutes() {
		MdrillInfo show = SqlAdapter.MdrillCheck(B + " show tables " + E);
		assertEquals("data", show.cmdType);
		// A show tables answer carries exactly these five columns, in this order.
		assertEquals("[tablename, tablesize, tablesizegb, tablepath, schemapath]", show.columnName.toString());
		assertEquals("data", SqlAdapter.MdrillCheck(B + "show partions t1" + E).cmdType);
		// "partitions" is not the keyword the rule matches
		assertNull(SqlAdapter.MdrillCheck(B + "show partitions t1" + E));
		// A YBroadCastBlock pair is routed as broadcast-in even without the pushdown markers, and
		// it forces Hive.
		MdrillInfo broad = SqlAdapter.MdrillCheck("select 1 YBroadCastBlock@k@select 1@YBroadCastBlock");
		assertEquals("brocastin", broad.cmdType);
		assertTrue(broad.isForceHive);
		// no markers, a marked select with text outside the markers, and the spark mark all go to Spark
		assertNull(SqlAdapter.MdrillCheck("select a from t1 limit 1"));
		assertNull(SqlAdapter.MdrillCheck("select * from (" + B + "select a from t1 limit 1" + E + ") x"));
		assertNull(SqlAdapter.MdrillCheck(B + "select a from t1 where b='ydb_force_to_spark_mark' limit 1" + E));
	}

	@Test
	public void plainSqlPassesThroughTheRewrite() {
		assertEquals("select k from t1 where v=1", SqlAdapter.parser("select k from t1 where v=1"));
	}

	@Test
	public void broadcastKeysAreReplaced() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Only keys present in the map are replaced; b2 has no entry, so its reference is left
		// exactly as written.
		map.put("b1", "seri:abc");
		assertEquals("a in ('seri:abc') and b='{YBroadCastId:b2}'",
				BrocastInParser.replaceMap("a in ('{YBroadCastId:b1}') and b='{YBroadCastId:b2}'", map));
	}

	@Test
	public void ysqlPayloadKeys() {
		JobConf job = new JobConf(false);
		job.set(Ya100StorageHandler.YA100_TABLE, "ydb1");
		String sql = "select r[0] from default.ydb1 where YSQL('from ydb1',' select a from t1 where b=\"x\" limit 10 ','segment')";
		YdbSqlUtils.setYsqlParams(job, sql, false);
		// The block's double quotes come back as single quotes, and the spaces around the
		// statement are trimmed.
		assertEquals("select a from t1 where b='x' limit 10", job.get("ya100.spark.ysql.ydb1"));
		YdbSqlUtils.setYsqlParams(job, sql, true);
		// With the last argument true, the key is still set, but to an empty string instead of the
		// statement.
		assertEquals("", job.get("ya100.spark.ysql.ydb1"));
		// the segment 0 table is named ydb and its block says only 'from'
		JobConf job0 = new JobConf(false);
		job0.set(Ya100StorageHandler.YA100_TABLE, "ydb");
		YdbSqlUtils.setYsqlParams(job0, "select r[0] from default.ydb where YSQL('from',' select a from t1 ','segment')", false);
		assertEquals(null, job0.get("ya100.spark.ysql.ydb"));
		// Without a YA100_TABLE entry, the same statement is stored under the key ending in
		// default.
		JobConf jobn = new JobConf(false);
		YdbSqlUtils.setYsqlParams(jobn, "select r[0] from default.ydb where YSQL('from',' select a from t1 ','segment')", false);
		assertEquals("select a from t1", jobn.get("ya100.spark.ysql.default"));
	}

	@Test
	public void pipeKeys() {
		JobConf job = new JobConf(false);
		YdbSqlUtils.setPipeParams(job, "select Ysum('amt', ya100_pipe) from t where Yfilter('t', 'a=1', ya100_pipe)", "Yfilter",
				"filter", false);
		// The filter's second argument becomes the value, keyed by its first argument, the table
		// name.
		assertEquals("a=1", job.get("ya100.spark.filter.t"));
	}

	@Test
	public void encodedFilters() {
		// The Ycode@ prefix marks a URL-encoded filter; text without it comes back unchanged.
		assertEquals("a='x y'", YdbSqlUtils.decodeExpr("Ycode@a%3D%27x+y%27"));
		assertEquals("a=1 and b=2", YdbSqlUtils.decodeExpr("a=1 and b=2"));
	}
}
