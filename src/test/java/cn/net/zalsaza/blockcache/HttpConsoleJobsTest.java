/*
 * Runs the HTTP console end to end against a server started by YdbServerFixture. A txt reader is
 * configured so that files passed to /insertdir become table rows. Each test goes through get(),
 * which builds a URL-encoded query string and fetches it through the fixture. Tests check the JSON
 * or HTML answer and the files the server writes under the fixture directory: schemas, index
 * partitions and rawdata slots. Work done in the background, such as the worker heartbeat,
 * indexing, truncation and asynchronous Spark jobs, is awaited by polling with a deadline. Engine
 * queries sent through the console get the licence gate's code 335, so behindTheGate() runs the
 * same parse and task directly to see real rows. All tests share the one server and use distinct
 * table and session names.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.net.zalsaza.ydb.server.YdbServerFixture;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import backtype.storm.utils.Storm_Utils;

import com.alipay.bluewhale.core.cluster.Cluster;
import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.daemon.supervisor.SupervisorInfo;

/** The HTTP console's jobs, each over HTTP against the program as YdbServer starts it. */
public class HttpConsoleJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		// a reader of the files /insertdir hands over, to give the engine's tables rows
		YdbServerFixture.siteExtra = "ydb.reader.rawdata.start.delay.secs: 0\nydb.reader.list: \"txt\"\n"
				+ "ydb.reader.read.class.txt: \"cn.net.zalsaza.ydb.server.reader.HdfsTxtDataReader\"\n"
				+ "ydb.reader.parser.class.txt: \"cn.net.zalsaza.ydb.server.reader.FileSplitParser\"\n"
				// the gate refuses the truncate command: one try, then the forced one
				+ "ydb.deletetable.sql.wait.retry1: 1\n";
		// siteExtra is assigned before start() so that the server comes up with the reader
		// settings.
		YdbServerFixture.start();
		// the engine's jobs need the worker, which shows within a heartbeat or two
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
			if (get("/worker", "json", "true", "strsql", WORKER_SQL).contains("\"execId\":1")) {
				break;
			}
		}
	}

	static final String WORKER_SQL = "select count(*) from ydb_ya100_heartbeat";

	static String get(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder(path);
		for (int i = 0; i < kv.length; i += 2) {
			// The first pair gets "?" and later pairs get "&". Only values are encoded:
			// get("/sql","sql","a b") asks for "/sql?sql=a+b". Arguments must come in pairs, or
			// kv[i + 1] runs past the end.
			q.append(i == 0 ? "?" : "&").append(kv[i]).append("=").append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return YdbServerFixture.http(q.toString());
	}

	static File schema(String table) {
		// Where the server writes a table's schema, under the fixture directory.
		return new File(YdbServerFixture.dir, "ydb/schema/" + table + "/conf/schema.xml");
	}

	/** A Hive table of the given rows (id, name), made over JDBC. */
	static void hiveTable(String table, int rows) throws Exception {
		StringBuilder text = new StringBuilder();
		// Writes lines "1,n1" up to rows,"n"+rows, matching the comma-delimited table created
		// below.
		for (int i = 1; i <= rows; i++) {
			text.append(i).append(",n").append(i).append("\n");
		}
		File data = new File(YdbServerFixture.dir, table + ".txt");
		FileUtils.writeStringToFile(data, text.toString(), "UTF-8");
		Connection con = YdbServerFixture.jdbc();
		try {
			con.createStatement().execute("create table " + table
					+ " (id int, name string) row format delimited fields terminated by ','");
			con.createStatement().execute("load data local inpath '" + data + "' into table " + table);
		} finally {
			con.close();
		}
	}

	// ---- /createtable, /createjson, /link.jsp, /linkjson.jsp

	@Test
	public void createJsonWritesTheSchemaOnHdfs() throws Exception {
		// info2 carries both the create result and the answer to the purge that follows it.
		JSONObject answer = new JSONObject(get("/createjson", "sql", "create table ct_json (id string, name string, age tlong)"));
		assertEquals(0, answer.getInt("code"));
		assertTrue(answer.getString("info2"), answer.getString("info2").contains("create succ"));
		// the purge that follows is an engine query: the licence gate answers it
		assertTrue(answer.getString("info2"), answer.getString("info2").contains("335"));
		String xml = FileUtils.readFileToString(schema("ct_json"), "UTF-8");
		assertTrue(xml, xml.contains("<field name=\"age\" type=\"tlong\""));
		assertTrue(xml, xml.contains("<uniqueKey>higo_uuid</uniqueKey>"));
		// The table list page links the new table.
		assertTrue(get("/table").contains("/table?table=ct_json"));
	}

	@Test
	public void createTableAndLinkPagesCreateToo() throws Exception {
		assertTrue(get("/createtable", "sql", "create table ct_html (id string)").contains("create succ"));
		assertTrue(schema("ct_html").isFile());
		assertTrue(get("/link.jsp", "sql", "create table ct_link (id string)").contains("create succ"));
		assertTrue(schema("ct_link").isFile());
		String old = get("/linkjson.jsp", "sql", "create table ct_old (id string)");
		// /linkjson.jsp answers the code as the string "0", unlike the numeric code of
		// /createjson.
		assertTrue(old, old.contains("{\"code\":\"0\",\"message\":\"create succ"));
		assertTrue(schema("ct_old").isFile());
	}

	@Test
	public void createTableRules() throws Exception {
		// no statement: the form only, nothing written
		assertTrue(get("/createtable").contains("<form action=\"/createtable\""));
		// a statement that does not parse: code 500
		JSONObject bad = new JSONObject(get("/createjson", "sql", "create tabel ct_bad (id string)"));
		assertEquals(500, bad.getInt("code"));
		// A statement that fails to parse leaves no schema file behind.
		assertFalse(schema("ct_bad").exists());
		// a name that leaves the schema directory is refused
		JSONObject escape = new JSONObject(get("/createjson", "sql", "create table `../x` (id string)"));
		assertEquals(500, escape.getInt("code"));
	}

	// ---- /sql, /sql.jsp, /sqljson.jsp, /sqlview

	@Test
	public void sqlIsAnsweredByTheLicenceGate() throws Exception {
		get("/createjson", "sql", "create table sq_gate (id string, age tlong)");
		// All three SQL endpoints meet the same gate: code 335 and an empty list.
		for (String path : new String[] { "/sql", "/sql.jsp", "/sqljson.jsp" }) {
			JSONObject a = new JSONObject(get(path, "sql", "select age,count(*) from sq_gate group by age limit 0,10"));
			assertEquals(path, 335, a.getInt("code"));
			assertEquals(0, a.getJSONArray("list").length());
		}
		// /sqlview renders plain text, so the code shows as "code:335".
		String view = get("/sqlview", "sql", "select count(*) from sq_gate");
		assertTrue(view, view.contains("code:335"));
		// a statement that does not parse, or none: the parser's trace
		assertTrue(get("/sql", "sql", "selec x fro").contains("JSQLParserException"));
		assertTrue(get("/sql").contains("JSQLParserException"));
		// no statement: /sqlview shows its form only
		assertFalse(get("/sqlview").contains("code:"));
	}

	/** What SqlQueryParser.executeAsync runs once the licence gate lets a query through. */
	static JSONObject behindTheGate(String sql) throws Exception {
		SqlQueryParser q = new SqlQueryParser(false);
		q.parseSql(sql, 0L);
		SqlQueryParser.validateSql(sql);
		// call() runs on this thread, so a failure reaches the test as an exception with its
		// cause, which the missing-table case below relies on.
		return new JSONObject((String) new TimedQueryTask(q, new AtomicLong(), new AtomicBoolean(false), false).call());
	}

	@Test
	public void sqlBehindTheGateAnswersTheRows() throws Exception {
		get("/createjson", "sql", "create table sq_rows (id string, grp string)");
		// Three rows, two in g1 and one in g2.
		rows("sq_rows", "p1", "a0|g1\na1|g1\na2|g2\n");
		String count = "select count(*) from sq_rows where ydbpartion='p1' limit 0,10";
		JSONObject a = behindTheGate(count);
		// Re-runs the count until doccount reaches 3 or 150 s pass, since the reader indexes the
		// rows in the background.
		for (long end = System.currentTimeMillis() + 150000; a.optLong("doccount") < 3 && System.currentTimeMillis() < end; a = behindTheGate(count)) {
			Thread.sleep(2000);
		}
		assertEquals(a.toString(), 0, a.getInt("code"));
		assertEquals(a.toString(), 3, a.getLong("doccount"));
		assertEquals(3, a.getJSONArray("list").getJSONObject(0).getLong("ydballcount"));
		JSONObject g = behindTheGate("select grp,count(*) from sq_rows where ydbpartion='p1' group by grp limit 0,10");
		JSONArray groups = g.getJSONArray("list");
		assertEquals(g.toString(), 2, groups.length());
		// The test expects g1 (count 2) before g2 (count 1).
		assertEquals("g1", groups.getJSONObject(0).getJSONObject("groupby").getString("grp"));
		assertEquals(2, groups.getJSONObject(0).getLong("ydballcount"));
		assertEquals("g2", groups.getJSONObject(1).getJSONObject("groupby").getString("grp"));
		assertEquals(1, groups.getJSONObject(1).getLong("ydballcount"));
		// a table that does not exist: its schema is not found
		try {
			behindTheGate("select count(*) from sq_none limit 0,10");
			fail();
		} catch (Exception e) {
			// The cause's text carries "schema error" for a table that has no schema.
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("schema error"));
		}
		assertTrue(get("/table", "table", "sq_none").contains("schema error"));
		// the same query from the console: the gate's refusal
		assertEquals(335, new JSONObject(get("/sql", "sql", count)).getInt("code"));
	}

	// ---- /sparksql, /sparkview

	@Test
	public void sparkSqlRunsThroughTheThriftServer() throws Exception {
		hiveTable("sp_rows", 3);
		// id >= 2 leaves rows 2 and 3, so the list has two entries and the second is n3.
		JSONObject a = new JSONObject(get("/sparksql", "sql", "select id, name from sp_rows where id >= 2 order by id"));
		assertEquals(a.toString(), "0", a.optString("code"));
		JSONArray list = a.getJSONArray("list");
		assertEquals(2, list.length());
		assertEquals("n3", list.getJSONObject(1).getString("name"));
		// the old api runs the leading statements first and answers the rows as an array
		JSONArray old = new JSONArray(get("/sparksql", "oldapi", "true", "sql", "set x=1;select count(*) c from sp_rows"));
		assertEquals("3", old.getJSONObject(0).getString("c"));
		assertTrue(get("/sparkview", "sql", "select 1").contains("action='/sparksql'"));
	}

	@Test
	public void sparkSqlAsyncIsSubmittedAndRuns() throws Exception {
		hiveTable("sp_async_src", 2);
		JSONObject a = new JSONObject(get("/sparksql", "isasync", "true", "oldapi", "false", "sql",
				"select count(*) from sp_async_src"));
		assertEquals(0, a.getInt("code"));
		// The call only submits the job: code 0 and a message that begins "submit success".
		assertTrue(a.getString("msg").startsWith("submit success"));
		// with the old api the leading statements run first: the table appears once the job has run
		JSONArray old = new JSONArray(get("/sparksql", "isasync", "true", "oldapi", "true", "sql",
				"create table sp_async_made as select * from sp_async_src;select count(*) from sp_async_made"));
		assertEquals(0, old.getJSONObject(0).getInt("code"));
		String rows = "";
		// Polls for up to 60 s until the copied table counts the two source rows.
		for (long end = System.currentTimeMillis() + 60000; !rows.contains("\"c\":\"2\"") && System.currentTimeMillis() < end; Thread.sleep(1000)) {
			rows = get("/sparksql", "sql", "select count(*) c from sp_async_made");
		}
		assertTrue(rows, rows.contains("\"c\":\"2\""));
		// a statement that fails: code 501 / the error in the answer
		JSONObject bad = new JSONObject(get("/sparksql", "sql", "select * from no_such_table"));
		// Only checks that the code is not "0". The exact failure code is not fixed here.
		assertFalse(bad.toString(), "0".equals(bad.optString("code")));
		// no statement: nothing is run, the body stays empty
		assertEquals("", get("/sparksql").trim());
	}

	// ---- /truncatetable

	@Test
	public void truncateWithForceDropsTheSchema() throws Exception {
		get("/createjson", "sql", "create table tr_keep (id string)");
		get("/createjson", "sql", "create table tr_drop (id string)");
		assertEquals(0, new JSONObject(get("/truncatetable", "tablename", "tr_keep")).getInt("code"));
		// Without isforce, tr_keep's schema stays. With it, tr_drop's schema is removed in the
		// background, which the loop waits for for up to 60 s.
		assertEquals(0, new JSONObject(get("/truncatetable", "tablename", "tr_drop", "isforce", "true")).getInt("code"));
		for (long end = System.currentTimeMillis() + 60000; schema("tr_drop").exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
		}
		assertFalse(schema("tr_drop").exists());
		assertTrue(schema("tr_keep").exists());
	}

	/** Rows of the given partitions ("id|grp" lines) handed to the txt reader by /insertdir. */
	static void rows(String table, String partition, String lines) throws Exception {
		// Each partition gets its own directory named table_partition. The pipe separator is sent
		// escaped as \|.
		File dir = new File(YdbServerFixture.dir, table + "_" + partition);
		FileUtils.writeStringToFile(new File(dir, "r.txt"), lines, "UTF-8");
		get("/insertdir", "reader", "txt", "tablename", table, "partion", partition, "splitInfo", "\\|", "hdfsdir", dir.getPath());
	}

	@Test
	public void truncatePartitionsDeletesOnlyThose() throws Exception {
		get("/createjson", "sql", "create table tr_rows (id string, grp string)");
		rows("tr_rows", "p1", "a0|g1\na1|g1\n");
		rows("tr_rows", "p2", "b0|g2\n");
		File index = new File(YdbServerFixture.dir, "ydb/index/tr_rows/index");
		// Waits for up to 120 s until /table lists partion=p2, so that both partitions are indexed
		// before truncating.
		for (long end = System.currentTimeMillis() + 120000; !get("/table", "table", "tr_rows").contains("partion=p2")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(1000);
		}
		assertTrue(new File(index, "p1").isDirectory() && new File(index, "p2").isDirectory());
		// partions names only p1. The loop then waits for up to 90 s for p1's index directory to
		// go, while p2 and the schema must remain.
		assertEquals(0, new JSONObject(get("/truncatetable", "tablename", "tr_rows", "partions", "p1")).getInt("code"));
		for (long end = System.currentTimeMillis() + 90000; new File(index, "p1").exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(1000);
		}
		assertFalse(new File(index, "p1").exists());
		assertTrue(new File(index, "p2").isDirectory());
		assertTrue(schema("tr_rows").exists());
	}

	// ---- /insert, /insertdir

	@Test
	public void insertHandsFilesToTheReaders() throws Exception {
		File in = new File(YdbServerFixture.dir, "in1.txt");
		FileUtils.writeStringToFile(in, "a,1\nb,2\n", "UTF-8");
		// Two comma-separated paths, of which the second does not exist: one file is listed and
		// the other lands in skip with a "nonexists:" prefix.
		JSONObject a = new JSONObject(get("/insert", "taskid", "0", "hdfsfile", in.getPath() + "," + in.getPath() + ".none"));
		assertEquals(0, a.getInt("code"));
		assertEquals(1, a.getJSONArray("list").length());
		assertTrue(a.getJSONArray("skip").getString(0).startsWith("nonexists:"));
		// The file is moved, not copied: it is gone from its place, and a single file prefixed
		// "ydbtxt_in1.txt_" lies in rawdata/0.
		assertFalse(in.exists());
		String[] moved = new File(YdbServerFixture.dir, "rawdata/0").list();
		assertTrue(moved.length == 1 && moved[0].startsWith("ydbtxt_in1.txt_"));
	}

	@Test
	public void insertDirWritesSplitsForTheReaders() throws Exception {
		File dir = new File(YdbServerFixture.dir, "indir");
		FileUtils.writeStringToFile(new File(dir, "sub/f1.txt"), "x,1\n", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "f2.txt"), "y,2\nz,3\n", "UTF-8");
		JSONObject a = new JSONObject(get("/insertdir", "hdfsdir", dir.getPath(), "tablename", "t_in", "partion", "p1",
				"reader", "noreader"));
		assertEquals(0, a.getInt("code"));
		// Both files are handed over, including sub/f1.txt, so nested directories are walked.
		assertEquals(2, a.getJSONArray("list").length());
		StringBuilder splits = new StringBuilder();
		// With reader "noreader", the splits go to rawdata slots whose names end in ".noreader".
		for (File slot : new File(YdbServerFixture.dir, "rawdata").listFiles()) {
			if (slot.getName().endsWith(".noreader")) {
				for (File f : slot.listFiles()) {
					if (f.getName().startsWith("ydbsplit_")) {
						splits.append(FileUtils.readFileToString(f, "UTF-8"));
					}
				}
			}
		}
		// Each split line gives file, offset 0, length in bytes, partition, table, "-", an empty
		// field and "%7B%7D", the URL encoding of "{}". "y,2\nz,3\n" is 8 bytes and "x,1\n" is 4.
		assertTrue(splits.toString(), splits.toString().contains("f2.txt,0,8,p1,t_in,-,,%7B%7D"));
		assertTrue(splits.toString(), splits.toString().contains("f1.txt,0,4,p1,t_in,-,,%7B%7D"));
		// a directory that does not exist hands over nothing
		assertEquals(0, new JSONObject(get("/insertdir", "hdfsdir", dir.getPath() + "_none")).getJSONArray("list").length());
	}

	// ---- /download, /etl, /au

	@Test
	public void downloadShowsTheFilesOfAPath() throws Exception {
		File dir = new File(YdbServerFixture.dir, "dl");
		FileUtils.writeStringToFile(new File(dir, "part-0"), "l1\nl2\n", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "_SUCCESS"), "skip\n", "UTF-8");
		// The lines of part-0 come back with CRLF endings, and the _SUCCESS file is left out.
		assertEquals("l1\r\nl2\r\n", get("/download", "path", dir.getPath()));
		assertTrue(get("/download", "path", dir.getPath() + "/none").contains("can not found path"));
	}

	@Test
	public void etlAndAuthCode() throws Exception {
		// the script is generated from the source table's columns: an embedded Derby database stands in for Oracle
		String db = new File(YdbServerFixture.dir, "etlsrc").getPath();
		// create=true makes the embedded database on first connect.
		Connection con = DriverManager.getConnection("jdbc:derby:" + db + ";create=true");
		try {
			con.createStatement().execute("create table orders (id integer, name varchar(20), price double, created timestamp)");
		} finally {
			con.close();
		}
		String etl = get("/etl", "url", "jdbc:derby:" + db, "user", "", "passwd", "", "table", "orders", "ydbtable", "y_orders",
				"partion", "day", "increment_fl", "CREATED", "increment_fl_step", "day", "export_fl", "*");
		int at = etl.indexOf("create table if not exists y_orders (");
		assertTrue(etl, at >= 0);
		String create = etl.substring(at);
		// Derby reports upper-case column names. The expected types are timestamp to tlong,
		// varchar to string, integer to tint and double to tdouble, each column line ending in a
		// newline.
		for (String col : new String[] { "CREATED tlong", "NAME string", "ID tint", "PRICE tdouble" }) {
			assertTrue(etl, create.contains(col + "\n"));
		}
		// The increment column CREATED goes into a between clause that starts at the
		// ${ydb_increment_fl_start} placeholder.
		assertTrue(etl, etl.contains(" from orders where  CREATED between to_date('${ydb_increment_fl_start}'"));
		// no partition: the trace
		assertTrue(get("/etl").contains("NullPointerException"));
		assertTrue(get("/au").contains("已失效"));
	}

	// ---- /worker, /monitor, /table, /supervisor, /ya100execid, /ydbcommit, /

	@Test
	public void clusterPages() throws Exception {
		String page = get("/worker");
		assertTrue(page, page.contains("execid:1@1"));
		JSONArray workers = new JSONArray(get("/worker", "json", "true", "strsql", WORKER_SQL));
		assertEquals(1, workers.getJSONObject(0).getInt("execId"));
		// The single worker's first partition is "ydb_default_partion".
		assertEquals("ydb_default_partion", workers.getJSONObject(0).getJSONArray("ydb_partions").getString(0));
		assertTrue(get("/worker", "getmanage", "true").contains("127.0.0.1:"));
		assertTrue(get("/monitor").contains("execid:1@1"));
		assertTrue(get("/table").contains("YDB数据表列表"));
		// a supervisor's record, as a supervisor writes it into the cluster state
		Cluster.mk_distributed_cluster_state(UniqConfig.getStormMap()).set_data(StormClusterState.SUPERVISORS_SUBTREE + "/sup1",
				Storm_Utils.serialize(new SupervisorInfo("suphost", Arrays.asList(6701, 6702), 1700000000, 7200)));
		// The page renders the record written just above, with host suphost, id sup1 taken from
		// the node path, and ports [6701, 6702].
		String sup = get("/supervisor");
		assertTrue(sup, sup.contains("机器域名：suphost<br>机器id：sup1<br>启动的端口号：[6701, 6702]<br>"));
		assertTrue(sup, sup.contains("运行时间：2小时"));
		// For execid 1, index and executers both come back as the string "1".
		JSONObject exec = new JSONObject(get("/ya100execid", "execid", "1"));
		assertEquals("1", exec.getString("index"));
		assertEquals("1", exec.getString("executers"));
		// A missing execid answers with a NumberFormatException trace.
		assertTrue(get("/ya100execid").contains("NumberFormatException"));
		assertTrue(get("/").contains("/createtable"));
		// An unknown path answers with the same index page, which links /createtable.
		assertTrue(get("/no/such/page").contains("/createtable"));
	}

	@Test
	public void commitRecordsTheTask() throws Exception {
		// Answers "success" and records the json parameter in the job cache under the jobid.
		assertEquals("success", get("/ydbcommit", "json", "{\"t\":1}", "jobid", "job_i11", "taskid", "3", "ydbindex", "2").trim());
		assertEquals("{\"t\":1}", YdbOutputCommitter2.getJobCache().get("job_i11").paramsJson);
		// no job id: the trace
		assertTrue(get("/ydbcommit").contains("NullPointerException"));
	}

	// ---- /ydbpage, /ydbmore

	@Test
	public void pageAfterPageThenStop() throws Exception {
		hiveTable("pg_rows", 3);
		JSONObject p1 = new JSONObject(get("/ydbpage", "reqid", "pg1", "pagesize", "2", "sql", "select id, name from pg_rows order by id"));
		// pagekey joins the row's columns, each followed by a comma: id 1 and name n1 give
		// "1,n1,".
		assertEquals("1,n1,", p1.getJSONArray("list").getJSONObject(0).getString("pagekey"));
		assertEquals(2, p1.getJSONArray("list").length());
		assertFalse(p1.getBoolean("hasStop"));
		// the next page skips the rows already given
		JSONObject p2 = new JSONObject(get("/ydbpage", "reqid", "pg1"));
		assertEquals(p2.toString(), 1, p2.getJSONArray("list").length());
		assertEquals("3,n3,", p2.getJSONArray("list").getJSONObject(0).getString("pagekey"));
		assertTrue(p2.getBoolean("hasStop"));
		assertEquals(0, new JSONObject(get("/ydbpage", "reqid", "pg1")).getJSONArray("list").length());
		// an unknown session without sql: an empty answer; no reqid: code 500
		assertEquals(0, new JSONObject(get("/ydbpage", "reqid", "pg_none")).getJSONArray("list").length());
		assertEquals(500, new JSONObject(get("/ydbpage")).getInt("code"));
	}

	@Test
	public void pagesBeyondTheLimitComeThroughThePageSessionTable() throws Exception {
		// pages up to ydb.page.sessions.maxlimit (1024) rows deep are run with a limit, deeper ones through ydb_page_session
		hiveTable("pg_big", 1500);
		String sql = "select cast(id as string) as pagekey, name as pagevalue from pg_big";
		// A 1000-row page falls within the 1024-row limit and is served by the SQL request. The
		// second page lies deeper and comes from the export path.
		JSONObject p1 = new JSONObject(get("/ydbpage", "reqid", "pg2", "pagesize", "1000", "sql", sql));
		assertEquals("fromSQLRequest", p1.getString("getFrom"));
		assertEquals(1000, p1.getJSONArray("list").length());
		JSONObject p2 = new JSONObject(get("/ydbpage", "reqid", "pg2"));
		assertEquals(p2.optString("msg"), "fromExportRequest", p2.getString("getFrom"));
		JSONArray list = p2.getJSONArray("list");
		assertEquals(500, list.length());
		// Rows 1001 to 1500 are checked through a TreeSet, so their order in the page does not
		// matter.
		java.util.TreeSet<Integer> keys = new java.util.TreeSet<Integer>();
		for (int i = 0; i < list.length(); i++) {
			keys.add(Integer.parseInt(list.getJSONObject(i).getString("pagekey")));
		}
		assertEquals(1001, (int) keys.first());
		assertEquals(1500, (int) keys.last());
		assertEquals(500, keys.size());
		assertTrue(p2.getBoolean("hasStop"));
	}

	@Test
	public void moreGivesTheRowsPageByPageAndStops() throws Exception {
		hiveTable("mo_rows", 5);
		String sql = "select concat(id, ':', name) from mo_rows";
		JSONObject p1 = new JSONObject(get("/ydbmore", "reqid", "mo1", "pagesize", "2", "sql", sql));
		assertEquals(p1.toString(), 0, p1.getInt("code"));
		java.util.TreeSet<String> seen = new java.util.TreeSet<String>();
		JSONObject page = p1;
		// Reads at most 10 pages and stops at the first empty one. Five rows at page size 2 take
		// three non-empty pages, and the TreeSet makes the check order-free.
		for (int i = 0; i < 10 && page.getJSONArray("list").length() > 0; i++) {
			for (int j = 0; j < page.getJSONArray("list").length(); j++) {
				seen.add(page.getJSONArray("list").getString(j));
			}
			page = new JSONObject(get("/ydbmore", "reqid", "mo1"));
		}
		assertEquals("[1:n1, 2:n2, 3:n3, 4:n4, 5:n5]", seen.toString());
		// stop ends the session; an unknown session answers an empty list
		assertEquals(0, new JSONObject(get("/ydbmore", "reqid", "mo1", "stop", "true")).getJSONArray("list").length());
		assertEquals(0, new JSONObject(get("/ydbmore", "reqid", "mo_none")).getJSONArray("list").length());
		assertEquals(500, new JSONObject(get("/ydbmore")).getInt("code"));
	}
}
