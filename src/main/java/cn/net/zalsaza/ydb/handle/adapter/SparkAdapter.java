/*
 * Plugs the Spark-side handling into the ydb adapter interface. AdapterMdrill classifies a
 * statement into an Adapter.MdrillInfo, and the factory method builds a
 * MdrillExecuteStatementOperation from it. registerSpark installs this adapter by reflection. Both
 * entry points record the Spark version in a shared static.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.blockcache.SqlQueryParser;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.ydb.MdrillInfoBase;
import org.apache.ydb.YdbSqlAdapterInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAdapter implements YdbSqlAdapterInterface {
	public static Logger LOG = LoggerFactory.getLogger("SparkAdapter");

	@Override
	public String Adapter(String string) {
		// Rewriting is delegated entirely to SqlAdapter.parser.
		return SqlAdapter.parser(string);
	}

	@Override
	public MdrillInfoBase AdapterMdrill(String string, String sparkversion) {
		// This static is shared by all callers, and the last call wins. A null version is stored
		// as the string "null".
		SPARK_VERSION.set(String.valueOf(sparkversion));
		Adapter.MdrillInfo mdrillInfo = null;
		try {
			mdrillInfo = SqlAdapter.MdrillCheck(string);
			// Only statements classified as mdrill are validated. A validation failure counts the
			// same as no classification.
			if ((mdrillInfo != null) && (mdrillInfo.cmdType.equals("mdrill")))
				SqlQueryParser.validateSql(mdrillInfo.mdrillsql);
		} catch (Throwable e) {
			LOG.error("MdrillExecuteStatementOperation", e);
			mdrillInfo = null;
		}

		// Every unclassified or failed statement falls back to a hivesql info carrying the raw
		// SQL, which the operation then runs through Spark.
		if (mdrillInfo == null) {
			mdrillInfo = new Adapter.MdrillInfo();
			mdrillInfo.mdrillsql = string;
			mdrillInfo.cmdType = "hivesql";
		}
		return mdrillInfo;
	}

	public static AtomicReference<String> SPARK_VERSION = new AtomicReference("");

	@Override
	public ExecuteStatementOperation MdrillExecuteStatementOperation(MdrillInfoBase mdrillInfo, HiveSession parentSession,
			String statement, Map<String, String> confOverlay, boolean runInBackground, String sparkversion,
			HiveContext hiveContext, Map<SessionHandle, String> sessionToActivePool) {
		SPARK_VERSION.set(String.valueOf(sparkversion));
		try {
			if (mdrillInfo == null) {
				return null;
			}
			// The cast assumes the info came from AdapterMdrill. Any failure, including a failed
			// cast, is logged and returns null.
			Adapter.MdrillInfo info = (Adapter.MdrillInfo) mdrillInfo;
			return new MdrillExecuteStatementOperation(info, parentSession, statement, confOverlay,
					runInBackground, hiveContext, sessionToActivePool);
		} catch (Throwable e) {
			LOG.error("MdrillExecuteStatementOperation", e);
		}
		return null;
	}

	public static AtomicBoolean hasInit = new AtomicBoolean(false);

	/**
	 * Serializes registerSpark so that two callers cannot install the adapter at the same time.
	 */
	public static Object LOCK_INIT = new Object();

	/**
	 * Installs this adapter as the default in YdbSqlAdapter through reflection, since that class
	 * may not be on the classpath. Marked done only once it succeeded, so a failed lookup is tried
	 * again on the next call.
	 */
	public static void registerSpark() {
		synchronized (LOCK_INIT) {
				if (!hasInit.get()) {
					try {
						Class<?> adapterClass = Class.forName("org.apache.ydb.YdbSqlAdapter");
						adapterClass.getMethod("setDefadapter", new Class[] { YdbSqlAdapterInterface.class })
								.invoke(null, new Object[] { new SparkAdapter() });
						hasInit.set(true);
					} catch (Throwable e) {
						LOG.warn("class for name error ", e);
					}
				}
		}
	}
}
