// Stands in for org.apache.ydb.YdbSqlAdapter of the Spark 1.6.2 thrift-server build this code was
// written for (not obtainable): holds the adapter installed by setDefadapter, which
// YdbSqlOperationManager asks for every statement.
package org.apache.ydb;

public class YdbSqlAdapter {

	private static volatile YdbSqlAdapterInterface defadapter = null;

	public static void setDefadapter(YdbSqlAdapterInterface adapter) {
		defadapter = adapter;
	}

	public static YdbSqlAdapterInterface getDefadapter() {
		return defadapter;
	}
}
