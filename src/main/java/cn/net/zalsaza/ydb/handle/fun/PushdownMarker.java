package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * Base of the pushdown markers (Yfilter, Ytop10000, Ycombine, Ymapping, YSQL): in a where clause
 * they let every row pass; YdbSqlUtils reads their arguments from the statement or the plan and
 * hands them to the engine.
 */
abstract class PushdownMarker extends GenericUDF {

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		// The result is boolean whatever the arguments are. The arguments are not checked.
		return PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {
		// Always true, so the where clause keeps every row. The arguments are never evaluated.
		return Boolean.TRUE;
	}

	@Override
	public String getDisplayString(String[] children) {
		// Shows the subclass name, e.g. Yfilter(...).
		return getStandardDisplayString(getClass().getSimpleName(), children);
	}
}
