package cn.net.zalsaza.ydb.server;

import cn.net.zalsaza.ydb.handle.YDBMapStorageHandler;
import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.handle.more.YdbMoreTextOutputFormat;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.ydb.YdbSqlOperationManager;

/**
 * Starts the whole program in one JVM: a local Spark with its Hive and thrift server (statements go
 * through the hook to the installed adapter), the tables the code reads, and the first read of the
 * internal table, which makes SplitPlanner start the HTTP console, the heartbeat and the worker.
 * The settings come from the yaml config (README "Configuration", "Start").
 */
public class YdbServer {
	public static final Logger logger = Logger.getLogger("YdbServer");

	public static HiveContext start() throws Exception {
		// the Hive metastore (DataNucleus 3.2) reads java.version as "major.minor"
		System.setProperty("java.version", "1.8.0");
		UniqConfig.initByYamlConf();
		UniqConfig conf = UniqConfig.INSTANCE();
		// A relative run directory is resolved against the working directory, so every path set
		// below is absolute.
		String run = new File(conf.getString("ydb.run.dir", "run")).getAbsolutePath();
		int cores = conf.getInt("ya100.num.cores", 2);
		// local mode: one executor (the driver) with the given cores
		System.setProperty("ydbstart.num.executors", "1");
		System.setProperty("ya100.num.executors", "1");
		System.setProperty("ya100.num.cores", String.valueOf(cores));
		// the metastore and the Hive scratch files go under the run directory
		System.setProperty("derby.stream.error.file", run + "/derby.log");
		// create=true lets Derby create the metastore on the first start under the run directory.
		System.setProperty("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + run + "/metastore_db;create=true");
		System.setProperty("hive.metastore.warehouse.dir", run + "/warehouse");
		System.setProperty("hive.exec.scratchdir", run + "/scratch");
		System.setProperty("hive.exec.local.scratchdir", run + "/localscratch");
		System.setProperty("hive.server2.logging.operation.log.location", run + "/oplog");
		// each JDBC session's HiveConf (whose job conf the config is re-read from) takes the port too
		System.setProperty("hive.server2.thrift.bind.host", conf.getString("hive.server2.thrift.bind.host", "127.0.0.1"));
		System.setProperty("hive.server2.thrift.port", String.valueOf(conf.getInt("hive.server2.thrift.port", 10000)));

		// The master gets two threads more than the configured cores; 2 cores give local[4].
		SparkConf sparkConf = new SparkConf().setMaster("local[" + (cores + 2) + "]").setAppName("ydb")
				.set("spark.driver.host", "127.0.0.1").set("spark.ui.port", String.valueOf(conf.getInt("spark.ui.port", 4040)))
				.set("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
				.set("spark.sql.hive.metastore.sharedPrefixes", "java.,javax.sql.,javax.xml.,org.w3c.,org.xml.")
				.set("spark.local.dir", run + "/spark");
		HiveContext hive = new HiveContext(new SparkContext(sparkConf));
		// startWithContext reads bind host and port from the context's conf, so both are set
		// before it is called.
		hive.setConf("hive.server2.thrift.bind.host", conf.getString("hive.server2.thrift.bind.host", "127.0.0.1"));
		hive.setConf("hive.server2.thrift.port", String.valueOf(conf.getInt("hive.server2.thrift.port", 10000)));
		HiveThriftServer2.startWithContext(hive);
		YdbSqlOperationManager.install();
		SparkAdapter.registerSpark();

		// The internal table must exist before the JDBC read below.
		hive.sql("create table if not exists " + Ya100StorageHandler.YDB_INTERNAL_TABLENAME
				+ " (ydbpartion string) stored by '" + Ya100StorageHandler.class.getName() + "' tblproperties ('"
				+ Ya100StorageHandler.YA100_TABLE + "'='" + Ya100StorageHandler.YDB_INTERNAL_TABLENAME + "','"
				+ Ya100StorageHandler.YA100_SCHEMA + "'='ydbpartion string')");
		// the tables a pushdown select's blocks are rewritten to (Adapter.toYsql: ydb, then ydb1, ydb2...)
		for (int i = 0; i < 10; i++) {
			// i = 0 gives ydb and i = 9 gives ydb9, ten tables in all.
			String ydb = i == 0 ? "ydb" : "ydb" + i;
			hive.sql("create table if not exists " + conf.ydbDefaultDatabase() + "." + ydb + " (r array<string>) stored by '"
					+ YDBMapStorageHandler.class.getName() + "' tblproperties ('" + Ya100StorageHandler.YA100_TABLE + "'='" + ydb + "')");
		}
		// the session tables of /ydbmore and /ydbpage: MoreSession inserts a query's rows into partition ydbsession=<reqid>
		// and reads them back as lines from <rawdata path>/<table>/ydbsession=<reqid>; PageSession splits its lines at \001
		// Hive takes a location only with its file system's scheme: a relative rawdata path is qualified first
		Path rawdata = HadoopUtil.getFs(conf.getConfCache()).makeQualified(
				new Path(conf.getString(UniqConfig.YDB_PARSER_CLASS_PATH, "/data/zalsaza/ydb/rawdata")));
		hive.sql("create table if not exists ydb_more_session (line string) partitioned by (ydbsession string) stored as inputformat '"
				+ TextInputFormat.class.getName() + "' outputformat '" + YdbMoreTextOutputFormat.class.getName() + "' location '"
				+ new Path(rawdata, "ydb_more_session") + "'");
		hive.sql("create table if not exists ydb_page_session (pagekey string, pagevalue string) partitioned by (ydbsession string)"
				+ " stored as inputformat '" + TextInputFormat.class.getName() + "' outputformat '"
				+ YdbMoreTextOutputFormat.class.getName() + "' location '" + new Path(rawdata, "ydb_page_session") + "'");
		// the first read of the internal table goes over JDBC, as the heartbeat's do
		Connection con = DriverManager.getConnection("jdbc:hive2://" + hive.getConf("hive.server2.thrift.bind.host") + ":"
				+ hive.getConf("hive.server2.thrift.port") + "/default", System.getProperty("user.name"), "");
		try {
			// The count itself is discarded; only the read matters.
			con.createStatement().executeQuery("select count(*) from " + Ya100StorageHandler.YDB_INTERNAL_TABLENAME).close();
		} finally {
			con.close();
		}
		logger.info("ydb started");
		return hive;
	}

	public static void main(String[] args) throws Exception {
		start();
		// Joining the current thread never returns, so main keeps the JVM running.
		Thread.currentThread().join();
	}
}
