// Stands in for org.apache.ydb.YdbSqlAdapterInterface of the Spark 1.6.2 thrift-server build this
// code was written for (not obtainable): what the thrift server asks about each statement.
package org.apache.ydb;

import java.util.Map;

import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.spark.sql.hive.HiveContext;

public interface YdbSqlAdapterInterface {

	String Adapter(String sql);

	MdrillInfoBase AdapterMdrill(String sql, String sparkVersion);

	ExecuteStatementOperation MdrillExecuteStatementOperation(MdrillInfoBase mdrillInfo, HiveSession parentSession,
			String statement, Map<String, String> confOverlay, boolean runInBackground, String sparkVersion,
			HiveContext hiveContext, Map<SessionHandle, String> sessionToActivePool);
}
