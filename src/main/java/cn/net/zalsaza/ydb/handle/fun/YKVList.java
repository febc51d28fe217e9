/*
 * Builds a Hive array<string> from alternating key and value arguments, pairing each key with the
 * value right after it. initialize keeps the argument inspectors so that evaluate can turn each
 * deferred value into a standard Java object before joining the pair with a colon.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.ArrayList;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * YKVLIST(key1, value1, key2, value2, ...): the pairs as a list of "key:value" strings (the form of
 * the engine's ydbkv settings).
 */
public class YKVList extends GenericUDF {

	private transient ObjectInspector[] inspectors;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		inspectors = arguments;
		return ObjectInspectorFactory.getStandardListObjectInspector(
				PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {
		ArrayList<String> list = new ArrayList<String>();
		// Steps two at a time and stops once no full pair remains, so an odd last argument is
		// dropped: (a, 1, b) gives ["a:1"].
		for (int i = 0; i + 1 < arguments.length; i += 2) {
			// Unlike YJSON, pairs holding nulls are kept; a null that comes back is joined as the
			// text null by the string concatenation.
			list.add(ObjectInspectorUtils.copyToStandardJavaObject(arguments[i].get(), inspectors[i]) + ":"
					+ ObjectInspectorUtils.copyToStandardJavaObject(arguments[i + 1].get(), inspectors[i + 1]));
		}
		return list;
	}

	@Override
	public String getDisplayString(String[] children) {
		return getStandardDisplayString("YKVLIST", children);
	}
}
