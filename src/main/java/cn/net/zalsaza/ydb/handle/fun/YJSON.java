package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.json.JSONObject;

/**
 * YJSON(key1, value1, key2, value2, ...), also registered as YROW: one JSON object string with each
 * value as a string (Ya100RecordWriter reads them back with getString); null values are left out.
 */
public class YJSON extends GenericUDF {

	private transient ObjectInspector[] inspectors;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		inspectors = arguments;
		return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {
		JSONObject json = new JSONObject();
		// Arguments are read in pairs; with an odd count the last argument is dropped, so
		// YJSON('a', 1, 'b') gives {"a":"1"}.
		for (int i = 0; i + 1 < arguments.length; i += 2) {
			Object key = ObjectInspectorUtils.copyToStandardJavaObject(arguments[i].get(), inspectors[i]);
			Object value = ObjectInspectorUtils.copyToStandardJavaObject(arguments[i + 1].get(), inspectors[i + 1]);
			// A pair whose key or value is null is left out; a repeated key keeps the value of its
			// last pair.
			if (key != null && value != null) {
				// Every value is stored as text, so 5 becomes "5" and true becomes "true".
				json.put(String.valueOf(key), String.valueOf(value));
			}
		}
		return json.toString();
	}

	@Override
	public String getDisplayString(String[] children) {
		return getStandardDisplayString("YJSON", children);
	}
}
