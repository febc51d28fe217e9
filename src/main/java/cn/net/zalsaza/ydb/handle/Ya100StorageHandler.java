package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.blockcache.YdbOutputCommitter2;
import cn.net.zalsaza.blockcache.YdbSqlUtils;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.metadata.HiveStoragePredicateHandler;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.Deserializer;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.log4j.Logger;

/**
 * Storage handler of the ya100 tables: joins Ya100HiveTableInputFormat, Ya100HiveOutputFormat and
 * Ya100Serde, and puts the table settings (and, for writes, the committer) into the job.
 */
@SuppressWarnings("deprecation")
public class Ya100StorageHandler extends DefaultStorageHandler
implements HiveStoragePredicateHandler {
	private static Logger LOG = Logger.getLogger("Ya100StorageHandler");

	public static final String YA100_TABLE = "ya100.handler.table.name";
	public static final String YA100_SCHEMA = "ya100.handler.schema";
	public static final String YA100_TABLEMAPPING = "ya100.handler.columns.mapping";
	public static final String YA100_TABLEMAPPING_DYNAMIC = "ya100.handler.columns.mapping.dynamic";
	public static final String YA100_MASTER = "ya100.handler.master";
	/** Tables whose name holds this are the internal heartbeat table, read on every executor. */
	public static final String YDB_INTERNAL_TABLENAME = "ydb_ya100_heartbeat";
	/** Set once the handler has put the table settings into the job; YdbSqlUtils.initJobConf then skips. */
	public static final String YA100_TABLE_INIT_TAG = "ya100.handler.table.init";

	/** Table properties copied into the job. */
	public static final String[] CONFIG_ALLKEY = { YA100_TABLE, YA100_SCHEMA, YA100_TABLEMAPPING, YA100_MASTER };
	/** Job sizing keys taken from the system properties or the environment of the process. */
	public static final String[] CONFIG_ALLKEY_ENV = { "ya100.num.executors", "ya100.num.cores", "ya100.num.partions",
			"ya100.index.pral", "ya100.index.must.fixnum" };

	/**
	 * Suffix for the committer id, so two writes set up in the same second still get different ids
	 * within this JVM.
	 */
	private static final AtomicLong COMMITTER_SEQ = new AtomicLong(0);

	public void configureInputJobProperties(TableDesc paramTableDesc,
			Map<String, String> paramMap) {
		// Reads get the same table settings as writes, but no committer and no statement.
		configureTableJobProperties(paramTableDesc, paramMap);
	}

	/**
	 * Writes also get the committer, an id shared by the committer and every task's writer (the
	 * job ids Spark gives them differ), and the statement text.
	 */
	public void configureOutputJobProperties(TableDesc paramTableDesc,
			Map<String, String> paramMap) {
		configureTableJobProperties(paramTableDesc, paramMap);
		paramMap.put("mapred.output.committer.class", YdbOutputCommitter2.class.getName());
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
		// time is in the JVM's default zone, giving "job_<yyyyMMddHHmmss>_<n>".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		paramMap.put("ya100.committer.id", "job_" + sdf.format(new Date(MillisecondClock.CLOCK.now())) + "_"
				+ COMMITTER_SEQ.incrementAndGet());
		String sql = YdbSqlUtils.getExecuteSql(null);
		// With no statement text, ya100.output.sql is left unset.
		if (sql != null) {
			paramMap.put("ya100.output.sql", sql);
		}
		LOG.info("configureOutputJobProperties " + paramMap);
	}

	/**
	 * Does what YdbSqlUtils.initJobConf would: the CONFIG_ALLKEY table properties, sub-directory
	 * input, then the CONFIG_ALLKEY_ENV keys (environment over system property).
	 */
	public void configureTableJobProperties(TableDesc paramTableDesc, Map<String, String> paramMap) {
		Properties props = paramTableDesc.getProperties();
		// Only keys present in the table properties are copied. An absent key leaves paramMap as
		// it was.
		for (String key : CONFIG_ALLKEY) {
			if (props.getProperty(key) != null) {
				paramMap.put(key, props.getProperty(key));
			}
		}
		// Lets Hive read files in sub-directories of the table location.
		paramMap.put("hive.mapred.supports.subdirectories", "true");
		for (String key : CONFIG_ALLKEY_ENV) {
			if (System.getProperty(key) != null) {
				paramMap.put(key, System.getProperty(key));
			}
			// This runs after the system property check, so the environment wins when both are
			// set.
			if (System.getenv(key) != null) {
				paramMap.put(key, System.getenv(key));
			}
		}
		// The tag is put only after every setting above has been written.
		paramMap.put(YA100_TABLE_INIT_TAG, "true");
	}

	@Override
	public void configureJobConf(TableDesc paramTableDesc, JobConf paramJobConf) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class<? extends InputFormat> getInputFormatClass() {
		return Ya100HiveTableInputFormat.class;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Class<? extends OutputFormat> getOutputFormatClass() {
		return (Class<? extends OutputFormat>) (Class) Ya100HiveOutputFormat.class;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Class<? extends SerDe> getSerDeClass() {
		return (Class<? extends SerDe>) (Class) Ya100Serde.class;
	}

	@Override
	public DecomposedPredicate decomposePredicate(JobConf arg0, Deserializer arg1,
			ExprNodeDesc arg2) {
		// Filtering stays in Hive, as with YDBMapStorageHandler.
		return null;
	}
}
