/*
 * Starts Spark in local mode with a Derby metastore, keeping every Hive scratch and log path under
 * one temporary directory. It then starts the thrift server on a free port and installs
 * YdbSqlOperationManager. The single test talks to that server through hive-jdbc in an order the
 * hook needs. That order is a statement before SparkAdapter.registerSpark, one after it, a
 * temporary function, and a pushdown statement. operationLog collects the messages of the
 * MdrillExecuteStatementOperation logger and shows which operation answered each statement.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.ydb.YdbSqlOperationManager;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A local HiveContext with the thrift server and the statement hook: without an adapter Spark's own
 * operation answers; once SparkAdapter is registered statements sent over hive-jdbc go to
 * MdrillExecuteStatementOperation, which answers a plain one through Spark SQL and hands a pushdown
 * one to the engine, whose licence gate refuses it (code 335).
 */
public class SparkAdapterThriftServerTest {

	static File dir;
	static SparkContext sc;
	static int port;
	static final List<String> operationLog = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		// nanoTime keeps each run's directory apart, and stop deletes the directory.
		dir = new File(System.getProperty("java.io.tmpdir"), "SparkAdapterThriftServerTest" + System.nanoTime());
		dir.mkdirs();
		// Overrides java.version for the whole JVM before Spark or Hive starts.
		System.setProperty("java.version", "1.8.0");
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		System.setProperty("javax.jdo.option.ConnectionURL",
				"jdbc:derby:;databaseName=" + new File(dir, "metastore_db").getPath() + ";create=true");
		System.setProperty("hive.metastore.warehouse.dir", new File(dir, "warehouse").getPath());
		System.setProperty("hive.exec.scratchdir", new File(dir, "scratch").getPath());
		System.setProperty("hive.exec.local.scratchdir", new File(dir, "localscratch").getPath());
		System.setProperty("hive.server2.logging.operation.log.location", new File(dir, "oplog").getPath());
		// Binding port 0 yields a free port, which is released so the thrift server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Logger.getLogger("MdrillExecuteStatementOperation").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				operationLog.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});

		SparkConf conf = new SparkConf().setMaster("local[2]").setAppName("SparkAdapterThriftServerTest")
				.set("spark.ui.enabled", "false").set("spark.driver.host", "127.0.0.1")
				.set("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
				.set("spark.sql.hive.metastore.sharedPrefixes", "java.,javax.sql.,javax.xml.,org.w3c.,org.xml.");
		sc = new SparkContext(conf);
		HiveContext hiveContext = new HiveContext(sc);
		hiveContext.setConf("hive.server2.thrift.bind.host", "127.0.0.1");
		hiveContext.setConf("hive.server2.thrift.port", String.valueOf(port));
		HiveThriftServer2.startWithContext(hiveContext);
		// The hook is installed only once the server is up. Until an adapter is registered,
		// Spark's own operation still answers.
		YdbSqlOperationManager.install();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// listener() is checked for null in case start failed before the server existed.
			if (HiveThriftServer2.listener() != null) {
				HiveThriftServer2.listener().server().stop();
			}
			if (sc != null) {
				sc.stop();
			}
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	@Test
	public void plainAndPushdownStatements() throws Exception {
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		try (Connection con = DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + port + "/default", "", "");
				Statement stmt = con.createStatement()) {
			// no adapter yet: Spark's own operation answers
			ResultSet rs = stmt.executeQuery("select 1+1");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			rs.close();
			// An empty log shows that the plain statement never went through the mdrill operation.
			assertTrue(String.valueOf(operationLog), operationLog.isEmpty());

			// Once registered, the statement is logged as an mdrill query and still answered with
			// 5.
			SparkAdapter.registerSpark();
			rs = stmt.executeQuery("select 2+3");
			assertTrue(rs.next());
			assertEquals(5, rs.getInt(1));
			rs.close();
			assertTrue(String.valueOf(operationLog).contains("Running mdrill query select 2+3"));

			// the row function ETL and SqlDirCleaner write with, as YdbSqlHeartBeat registers it
			stmt.execute("create temporary function YROW as 'cn.net.zalsaza.ydb.handle.fun.YJSON'");
			// The pair with a null value is left out of the object, and 20150811 is read back as a
			// string.
			rs = stmt.executeQuery("select YROW('log_day', 20150811, 'cnt_lyn', 'x', 'none', null)");
			assertTrue(rs.next());
			JSONObject row = new JSONObject(rs.getString(1));
			assertEquals("20150811", row.getString("log_day"));
			assertEquals("x", row.getString("cnt_lyn"));
			assertFalse(row.has("none"));
			rs.close();

			// Cleared so that only the pushdown statement's messages are checked.
			operationLog.clear();
			try {
				stmt.executeQuery("/*ydb.pushdown('->')*/select log_id from y_system_log"
						+ " where ydbpartion='20150811' limit 10/*('<-')pushdown.ydb*/");
				fail("the engine runs no query without a licence");
			} catch (SQLException e) {
				// refused by the licence gate; the Spark fallback after it finds no ydb table
			}
			String log = String.valueOf(operationLog);
			// The log must hold the operation's exception line together with the code ydb_335.
			assertTrue(log, log.contains("Running mdrill query exception") && log.contains("ydb_335"));
		}
	}
}
