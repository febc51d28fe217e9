// Stands in for the statement hook of the Spark 1.6.2 thrift-server build this code was written for
// (not obtainable): the thrift server's operation manager, which hands each statement to the
// adapter installed in YdbSqlAdapter and falls back to Spark's own SparkExecuteStatementOperation.
package org.apache.ydb;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.hive.service.Service;
import org.apache.hive.service.cli.CLIService;
import org.apache.hive.service.cli.OperationHandle;
import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.operation.Operation;
import org.apache.hive.service.cli.operation.OperationManager;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.hive.service.cli.session.SessionManager;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.hive.thriftserver.server.SparkSQLOperationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

public class YdbSqlOperationManager extends SparkSQLOperationManager {
	private static final Logger LOG = LoggerFactory.getLogger(YdbSqlOperationManager.class);

	/** The manager the thrift server made; its session maps are kept up by the session manager. */
	private final SparkSQLOperationManager spark;
	/** OperationManager's map of this manager; Spark's reflective lookup would find its own field. */
	private final Map<OperationHandle, Operation> operations;

	@SuppressWarnings("unchecked")
	public YdbSqlOperationManager(SparkSQLOperationManager spark) throws ReflectiveOperationException {
		this.spark = spark;
		Field field = OperationManager.class.getDeclaredField("handleToOperation");
		field.setAccessible(true);
		this.operations = (Map<OperationHandle, Operation>) field.get(this);
	}

	@Override
	public Map<OperationHandle, Operation> handleToOperation() {
		return operations;
	}

	@Override
	public scala.collection.mutable.Map<SessionHandle, HiveContext> sessionToContexts() {
		return spark.sessionToContexts();
	}

	@Override
	public scala.collection.mutable.Map<SessionHandle, String> sessionToActivePool() {
		return spark.sessionToActivePool();
	}

	/**
	 * A statement goes to the adapter's operation when an adapter is installed and answers it (an
	 * info from AdapterMdrill, then an operation); otherwise Spark's own operation runs it.
	 */
	@Override
	public synchronized ExecuteStatementOperation newExecuteStatementOperation(HiveSession parentSession,
			String statement, Map<String, String> confOverlay, boolean async) {
		YdbSqlAdapterInterface adapter = YdbSqlAdapter.getDefadapter();
		if (adapter != null) {
			HiveContext hiveContext = sessionToContexts().apply(parentSession.getSessionHandle());
			String sparkVersion = hiveContext.sparkContext().version();
			MdrillInfoBase info = adapter.AdapterMdrill(statement, sparkVersion);
			if (info != null) {
				ExecuteStatementOperation operation = adapter.MdrillExecuteStatementOperation(info, parentSession,
						statement, confOverlay, async && hiveContext.hiveThriftServerAsync(), sparkVersion, hiveContext,
						JavaConversions.mapAsJavaMap(sessionToActivePool()));
				if (operation != null) {
					handleToOperation().put(operation.getHandle(), operation);
					LOG.debug("adapter operation " + operation.getClass().getName() + " for " + statement);
					return operation;
				}
			}
		}
		return super.newExecuteStatementOperation(parentSession, statement, confOverlay, async);
	}

	/**
	 * Puts the hook in place of the operation manager of the thrift server started by
	 * HiveThriftServer2.startWithContext; call it right after that, before clients connect.
	 */
	public static void install() throws ReflectiveOperationException {
		for (Service service : HiveThriftServer2.listener().server().getServices()) {
			if (service instanceof CLIService) {
				SessionManager sessionManager = ((CLIService) service).getSessionManager();
				Field field = SessionManager.class.getDeclaredField("operationManager");
				field.setAccessible(true);
				OperationManager current = (OperationManager) field.get(sessionManager);
				if (current instanceof SparkSQLOperationManager && !(current instanceof YdbSqlOperationManager)) {
					field.set(sessionManager, new YdbSqlOperationManager((SparkSQLOperationManager) current));
					LOG.info("YdbSqlOperationManager installed");
				}
			}
		}
	}
}
