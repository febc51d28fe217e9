/*
 * Runs the SQL paths end to end over hive-jdbc against one server that YdbServerFixture starts for
 * the whole class. start attaches a single log4j appender to two loggers, waits for the
 * heartbeat's functions, and loads the three-row table i12src that most tests query. exec and rows
 * open a fresh connection per statement. rows flattens each row to its List.toString form, which
 * the string assertions match. Engine queries past the licence gate run in-process through
 * behindTheGate and engine, not over JDBC. Tests clear the shared log before each check that reads
 * it.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.net.zalsaza.blockcache.SqlQueryParser;
import cn.net.zalsaza.ydb.exec.YdbCmd;
import cn.net.zalsaza.ydb.exec.YdbTest;
import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.YdbCombineInputFormat;
import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.server.YdbServerFixture;

/**
 * The SQL jobs over JDBC against the program as README's start runs it: YdbCmd and YdbTest, the
 * pushdown DDL, the pushdown select (refused by the licence gate on the engine's path and on its
 * Spark fallback), the functions the heartbeat registers, and broadcast-in blocks.
 */
public class JdbcJobsTest {
	/**
	 * Text between these markers is a pushdown statement, which SqlAdapter.MdrillCheck routes to
	 * the engine.
	 */
	static final String B = "/*ydb.pushdown('->')*/", E = "/*('<-')pushdown.ydb*/";
	/**
	 * The list is synchronised because the appender adds to it from server threads while tests
	 * clear it or copy it.
	 */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Each message is stored with the stack trace of any attached throwable appended, so a
		// substring can match either one.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				StringWriter w = new StringWriter();
				if (event.getThrowableInformation() != null) {
					event.getThrowableInformation().getThrowable().printStackTrace(new PrintWriter(w));
				}
				log.add(event.getMessage() + "\n" + w);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("MdrillExecuteStatementOperation").addAppender(appender);
		Logger.getLogger("YdbCommitterAsc").addAppender(appender);
		// a reader of the files /insertdir hands over, to give the engine's tables rows
		YdbServerFixture.siteExtra = "ydb.reader.rawdata.start.delay.secs: 0\nydb.reader.list: \"txt\"\n"
				+ "ydb.reader.read.class.txt: \"cn.net.zalsaza.ydb.server.reader.HdfsTxtDataReader\"\n"
				+ "ydb.reader.parser.class.txt: \"cn.net.zalsaza.ydb.server.reader.FileSplitParser\"\n";
		YdbServerFixture.start();
		// Only YdbCmd and YdbTest receive url; exec and rows connect through
		// YdbServerFixture.jdbc.
		url = "jdbc:hive2://127.0.0.1:" + YdbServerFixture.thriftPort + "/default";
		// the heartbeat registers the functions on its first pass
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
			if (rows("show functions").contains("[yexplode_list_to_pair]")) {
				break;
			}
		}
		// i12src holds a,1 b,2 c,3, so count 3, sum 6 and max c recur in the assertions below.
		exec("create table if not exists i12src (k string, v int) row format delimited fields terminated by ','");
		File data = new File(YdbServerFixture.dir, "i12src.txt");
		FileUtils.writeStringToFile(data, "a,1\nb,2\nc,3\n", "UTF-8");
		// overwrite replaces whatever the table held, so it has exactly these three rows.
		exec("load data local inpath '" + data + "' overwrite into table i12src");
	}

	@AfterClass
	public static void clean() {
		FileUtils.deleteQuietly(YdbServerFixture.dir);
	}

	static void exec(String sql) throws Exception {
		Connection con = YdbServerFixture.jdbc();
		try {
			con.createStatement().execute(sql);
		} finally {
			con.close();
		}
	}

	static List<String> rows(String sql) throws Exception {
		Connection con = YdbServerFixture.jdbc();
		try {
			ResultSet rs = con.createStatement().executeQuery(sql);
			List<String> out = new ArrayList<String>();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= n; i++) {
					row.add(rs.getString(i));
				}
				out.add(row.toString());
			}
			return out;
		} finally {
			con.close();
		}
	}

	/**
	 * Swaps System.out for a buffer while r runs and restores it in finally. Output printed
	 * meanwhile by any thread is captured.
	 */
	static String printed(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void ydbCmdRunsTextAndFiles() throws Exception {
		String out = printed(new Runnable() {
			public void run() {
				// The two statements are split at the semicolon: 20+22 prints 42, and v=2 selects
				// row b.
				YdbCmd.main(new String[] { url, "ydb", "-c", "select 20+22;select k from i12src where v=2" });
			}
		});
		assertTrue(out, out.contains("42") && out.contains("\nb\t") && out.contains("session [1@2]"));
		final File f = new File(YdbServerFixture.dir, "cmd.sql");
		// The file holds a comment line, two selects and a next-session separator. The output must
		// show the count 3 and a session [2] marker, but not the comment text.
		FileUtils.writeStringToFile(f, "-- a comment\nselect count(*) from i12src;\n--#nextsession#--\nselect max(v) from i12src;\n", "UTF-8");
		out = printed(new Runnable() {
			public void run() {
				YdbCmd.main(new String[] { url, "ydb", "-ff", f.getPath() });
			}
		});
		assertTrue(out, out.contains("\n3\t\t") && out.contains("session [2]") && !out.contains("a comment"));
	}

	@Test
	public void ydbTestComparesPairs() throws Exception {
		final File f = new File(YdbServerFixture.dir, "pairs.sql");
		// The file holds two pairs: sum(v)=6 against 6.0001, and max(k), which is c, against 'b'.
		// The order check requires the first pair to compare true and the second false.
		FileUtils.writeStringToFile(f, "select sum(v) from i12src;\nselect 6.0001;\nselect max(k) from i12src;\nselect 'b';\n",
				"UTF-8");
		String out = printed(new Runnable() {
			public void run() {
				YdbTest.main(new String[] { url, "ydb", "-f", f.getPath() });
			}
		});
		assertTrue(out, out.contains("cmpresult:true") && out.contains("cmpresult:false"));
		assertTrue(out, out.indexOf("cmpresult:true") < out.indexOf("cmpresult:false"));
	}

	@Test
	public void pushdownDdl() throws Exception {
		exec(B + "create table i12t(a string, b tlong)" + E);
		assertTrue(rows(B + "show tables" + E).toString().contains("[i12t, "));
		// partions is the spelling the pushdown rules match. A fresh table has no partitions, so
		// the list is empty.
		assertEquals(new ArrayList<String>(), rows(B + "show partions i12t" + E));
		exec(B + "truncate table i12t partions p1" + E);
		exec(B + "truncate table i12t" + E);
		// Truncating and dropping named partitions only has to succeed; the final show tables is
		// the one check of an effect.
		exec(B + "drop table i12t partions p1,p2" + E);
		exec(B + "drop table i12t" + E);
		assertFalse(rows(B + "show tables" + E).toString().contains("[i12t, "));
	}

	@Test
	public void pushdownSelectIsRefusedByTheLicenceGate() throws Exception {
		// if not exists lets the create succeed whether or not i12q already exists.
		exec(B + "create table if not exists i12q(a string, b tlong)" + E);
		// Cleared so that the log checks below see only what this statement logged.
		log.clear();
		try {
			rows(B + "select a,b from i12q where ydbpartion='p1' limit 10" + E);
			fail("the engine runs no query without a licence");
		} catch (SQLException expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("no licence is installed"));
		}
		String text = String.valueOf(log);
		// the engine's own path answers 335, then the Spark fallback over ydb with YSQL is refused split planning
		assertTrue(text, text.contains("Running mdrill query exception") && text.contains("ydb_335"));
		assertTrue(text, text.contains("no licence is installed: query jobs are refused"));
	}

	/** Rows ("id|grp" lines) of an engine table's partition p1, handed to the txt reader by /insertdir. */
	static void engineRows(String table, String lines) throws Exception {
		// Writes the lines into a directory per table, then asks /insertdir to load it into
		// partition p1. splitInfo is a percent-encoded backslash and pipe, so each line splits
		// into id and grp.
		File dir = new File(YdbServerFixture.dir, table + "_p1");
		FileUtils.writeStringToFile(new File(dir, "r.txt"), lines, "UTF-8");
		YdbServerFixture.http("/insertdir?reader=txt&tablename=" + table + "&partion=p1&splitInfo=%5C%7C&hdfsdir="
				+ URLEncoder.encode(dir.getPath(), "UTF-8"));
	}

	/** What parser.executeAsync in MdrillExecuteStatementOperation runs once the licence gate lets the query through. */
	static JSONObject behindTheGate(String statement) throws Exception {
		// MdrillCheck must classify the statement as an mdrill command. Its mdrillsql field is the
		// statement handed to the engine.
		MdrillInfo m = SqlAdapter.MdrillCheck(statement);
		assertEquals("mdrill", m.cmdType);
		return engine(m.mdrillsql);
	}

	/** The engine's statement, run by the task SqlQueryParser.executeAsync submits once the gate lets it through. */
	static JSONObject engine(String sql) throws Exception {
		SqlQueryParser q = new SqlQueryParser(false);
		// The fallback string is set on the parser before parseSql runs.
		q.setFallback("--mdrill_null_str--");
		q.parseSql(sql, 0L);
		// TimedQueryTask is the package's own task that executeAsync submits behind the gate
		Constructor<?> task = Class.forName("cn.net.zalsaza.blockcache.TimedQueryTask").getDeclaredConstructor(SqlQueryParser.class,
				AtomicLong.class, AtomicBoolean.class, boolean.class);
		// setAccessible lets the declared constructor be called from this package whatever its
		// access.
		task.setAccessible(true);
		// The task gets a fresh counter, a false flag and true. Its call returns the answer as
		// JSON text, which tests read code, doccount and list from.
		return new JSONObject((String) ((Callable<?>) task.newInstance(q, new AtomicLong(), new AtomicBoolean(false), true)).call());
	}

	static JSONObject behindTheGate(String statement, long rows) throws Exception {
		JSONObject a = behindTheGate(statement);
		// Re-runs the query every two seconds, for up to 150 seconds, until doccount reaches rows.
		// This gives rows handed over through /insertdir time to be counted. code must be 0 even
		// if the wait ran out.
		for (long end = System.currentTimeMillis() + 150000; a.optLong("doccount") < rows && System.currentTimeMillis() < end; Thread.sleep(2000)) {
			a = behindTheGate(statement);
		}
		assertEquals(a.toString(), 0, a.getInt("code"));
		return a;
	}

	@Test
	public void pushdownSelectBehindTheGateAnswersTheRows() throws Exception {
		exec(B + "create table i12rows(id string, grp string)" + E);
		engineRows("i12rows", "a|g1\nb|g1\nc|g2\n");
		// order by id gives a, b, c, so index 0 is a and index 2, row c, has grp g2.
		JSONObject a = behindTheGate(B + "select id,grp from i12rows where ydbpartion='p1' order by id limit 10" + E, 3);
		JSONArray list = a.getJSONArray("list");
		assertEquals(a.toString(), 3, list.length());
		assertEquals("a", list.getJSONObject(0).getString("id"));
		assertEquals("g2", list.getJSONObject(2).getString("grp"));
		JSONObject g = behindTheGate(B + "select grp,count(*) from i12rows where ydbpartion='p1' group by grp limit 10" + E);
		assertEquals(g.toString(), 2, g.getJSONArray("list").length());
		// g1 has two rows and g2 one, and the first entry's count of 2 is g1's.
		assertEquals(2, g.getJSONArray("list").getJSONObject(0).getLong("ydballcount"));
		// the broadcast block's values (k of i12src where v>1: b and c) filter the engine's rows
		String seri = rows("select '{YBroadCastId:b9}' YBroadCastBlock@b9:10@select k from i12src where v>1@YBroadCastBlock").get(0);
		// rows wraps a one-column row in brackets, which are cut off to leave the seri: text.
		seri = seri.substring(1, seri.length() - 1);
		assertTrue(seri, seri.startsWith("seri:"));
		JSONObject f = behindTheGate(B + "select id from i12rows where ydbpartion='p1' and ydb_raw_query_s like 'YBroadCastQuery@term@id@0@"
				+ seri + "' order by id limit 10" + E);
		// Only b and c come back, in id order.
		assertEquals(f.toString(), "[{\"id\":\"b\"},{\"id\":\"c\"}]", f.getJSONArray("list").toString());
	}

	@Test
	public void hiveTablesOverTheEngine() throws Exception {
		// Ya100StorageHandler: an insert writes the engine's table i12ins, committed through YdbOutputCommitter2 and /ydbcommit
		exec(B + "create table i12ins(id string, grp string)" + E);
		// i12h is backed by the storage handler, which is pointed at engine table i12ins and at
		// the server's HTTP port.
		exec("create table i12h (id string, grp string, ydbpartion string) stored by '" + Ya100StorageHandler.class.getName()
				+ "' tblproperties ('" + Ya100StorageHandler.YA100_TABLE + "'='i12ins','" + Ya100StorageHandler.YA100_SCHEMA
				+ "'='id string,grp string,ydbpartion string','" + Ya100StorageHandler.YA100_MASTER + "'='127.0.0.1:"
				+ YdbServerFixture.httpPort + "')");
		log.clear();
		Thread insert = new Thread() {
			public void run() {
				try {
					exec("insert into table i12h select k, concat('g', v), 'p1' from i12src");
				} catch (Exception e) {
					log.add(e.toString());
				}
			}
		};
		// The insert blocks while its commit is refused and retried, so it runs on a daemon
		// thread, and any failure it hits goes into log.
		insert.setDaemon(true);
		insert.start();
		// the writer hands the new index to /ydbcommit, whose commit is an engine statement: the gate refuses it (and it retries)
		String commit = null;
		// Scans a copy of log each second for the committer's line carrying ydb_335. The commit
		// statement is the text between the first comma and the first ",{".
		for (long end = System.currentTimeMillis() + 120000; commit == null && System.currentTimeMillis() < end; Thread.sleep(1000)) {
			for (String line : new ArrayList<String>(log)) {
				if (line.startsWith("YdbOutputCommitter addindeSql:") && line.contains("ydb_335")) {
					commit = line.substring(line.indexOf(',') + 1, line.indexOf(",{"));
				}
			}
		}
		assertTrue(String.valueOf(log), commit != null && commit.contains("ydbkv='ydb.output.committer:"));
		// The insert is still waiting on its refused commit.
		assertTrue(insert.isAlive());
		// behind the gate the commit runs and the rows are read back
		assertEquals(0, engine(commit).getInt("code"));
		JSONObject a = behindTheGate(B + "select id,grp from i12ins where ydbpartion='p1' order by id limit 10" + E, 3);
		List<String> read = new ArrayList<String>();
		for (int i = 0; i < a.getJSONArray("list").length(); i++) {
			read.add(a.getJSONArray("list").getJSONObject(i).getString("id") + a.getJSONArray("list").getJSONObject(i).getString("grp"));
		}
		// Rows a,1 b,2 c,3 of i12src arrive as id plus grp, where grp is g followed by v.
		assertEquals(a.toString(), "[ag1, bg2, cg3]", read.toString());
		// reading it back through Hive plans the engine's splits, which the gate refuses
		log.clear();
		try {
			rows("select id from i12h");
			fail("no splits are planned without a licence");
		} catch (SQLException expected) {
		}
		// The refusal shows up in the log, not in the checked exception.
		assertTrue(String.valueOf(log), String.valueOf(log).contains("no licence is installed: query jobs are refused"));
		// YdbCombineInputFormat over text files
		exec("create table i12comb (k string, v int) row format delimited fields terminated by ',' stored as inputformat '"
				+ YdbCombineInputFormat.class.getName() + "' outputformat 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'");
		// Loads the same file as i12src, without overwrite, so the table has three rows whose v
		// sum to 6.
		exec("load data local inpath '" + new File(YdbServerFixture.dir, "i12src.txt") + "' into table i12comb");
		assertEquals("[[3, 6]]", rows("select count(*), sum(v) from i12comb").toString());
	}

	@Test
	public void malformedStatementFails() throws Exception {
		try {
			// A statement that does not parse fails with SQLException. A missing table also fails,
			// and its name appears in the message.
			rows("selec k frm i12src");
			fail();
		} catch (SQLException expected) {
		}
		try {
			rows("select * from i12nosuch");
			fail();
		} catch (SQLException expected) {
			assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("i12nosuch"));
		}
		// The server still answers normally after both failures.
		assertEquals("[[2]]", rows("select v from i12src where k='b'").toString());
	}

	@Test
	public void theHeartbeatsFunctions() throws Exception {
		String pipes = "(select 'amt,2,10.5,6,4.5' as p, 'x' as s union all select 'amt,1,3,3,3' as p, 'y' as s) t";
		// The numbers after amt add up like this: counts 2+1 give 3, sums 10.5+3 give 13.5, max of
		// 6 and 3 is 6, min of 4.5 and 3 is 3, and the average is 13.5/3 = 4.5.
		assertEquals("[[3, 13.5, 6.0, 3.0, 4.5]]",
				rows("select Ycount('amt', p), Ysum('amt', p), Ymax('amt', p), Ymin('amt', p), Yavg('amt', p) from " + pipes).toString());
		List<String> r = rows("select YJSON('k', k, 'v', v), YROW('k', k), concat_ws(';', YKVLIST('a', 1, 'b', 'x')) from i12src where k='a'");
		assertEquals(1, r.size());
		// YKVLIST's pairs joined with ; read a:1;b:x, which ends the row string.
		assertTrue(r.toString(), r.get(0).endsWith(", a:1;b:x]"));
		assertEquals("[[3]]", rows("select Ytestudaf(k) from i12src").toString());
		// Strips the row's surrounding brackets before parsing the JSON.
		assertEquals(1, new JSONObject(rows("select YJSON('v', v) from i12src where k='a'").get(0).replaceAll("^\\[|\\]$", "")).getInt("v"));
		assertEquals("[[7, 7, 1.5, 2.5, 3]]", rows("select YR_STR('7'), YR_LONG('7'), YR_DOUBLE('1.5'), YR_FLOAT('2.5'), YR_INT('3')").toString());
		r = rows("select YMortonHash(3, 5), YMortonHashDistance(YMortonHash(3, 5), YMortonHash(3, 5)), Yeid()");
		// 39 is 3 and 5 with their bits interleaved, 3 in the even positions: 1+2+4+32. A hash's
		// distance to itself is 0.0.
		assertTrue(r.toString(), r.get(0).startsWith("[39, 0.0, "));
		assertEquals("[[[3,5], [[\"a\",\"x\"],[\"b\",\"x\"]], [\"hello\",\"world\"]]]",
				rows("select YMortonUnHash(YMortonHash(3, 5)), YCross(array('a','b'), array('x')), YAnalyzer('Hello, World')").toString());
		// targets 100 and 200 (step 10) of the first orbit: only 100 has a row near it; the second orbit's 300 has one
		assertEquals("[[1]]", rows("select Yorbit_notfound('100:10,5:0|200:10,6:0;300:0,7:0', cast(a as bigint), cast(b as bigint))"
				+ " from (select 105 a, 5 b union all select 301 a, 7 b) t").toString());
		assertEquals("[[15], [20], [10]]", rows("select Yexplode_orbit_cube(cast(17 as bigint), cast(5 as bigint))").toString());
		// A three-element array gives three rows of pairs.
		assertEquals(3, rows("select Yexplode_list_to_pair(array('a','b','c')) as (x, y)").size());
		r = rows("select Ymaxstring('s', s), Yminstring('s', s) from " + pipes);
		// Both functions aggregate, so the two-row subquery gives one row.
		assertEquals(1, r.size());
	}

	@Test
	public void broadcastInBlocks() throws Exception {
		List<String> r = rows("select '{YBroadCastId:b1}' YBroadCastBlock@b1:10@select k from i12src where v>1@YBroadCastBlock");
		assertTrue(r.toString(), r.toString().startsWith("[[seri:"));
		// b1:10 allows ten rows and answers a seri: value. b2 allows one row and says over_all, so
		// three source rows yield over_all.
		r = rows("select '{YBroadCastId:b2}' YBroadCastBlock@b2:1:over_all@select k from i12src@YBroadCastBlock");
		assertEquals("[[over_all]]", r.toString());
		try {
			// With over_error, the same overflow makes the statement fail.
			rows("select '{YBroadCastId:b3}' YBroadCastBlock@b3:1:over_error@select k from i12src@YBroadCastBlock");
			fail("more rows than the block allows");
		} catch (SQLException expected) {
		}
	}
}
