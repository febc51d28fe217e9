package cn.net.zalsaza.ydb.handle.map;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * array<bigint> inspector over a row array; each text element is parsed as the engine parses
 * its bigint results (Utils).
 */
public class YdbArrayLongObjectInspector extends YdbArrayObjectInspector {

	public YdbArrayLongObjectInspector() {
		super(PrimitiveObjectInspectorFactory.javaLongObjectInspector);
	}

	@Override
	Object convert(Object element) {
		// A Number is converted directly, so Double 2.9 gives 2; anything else is parsed from its
		// text.
		return element instanceof Number ? ((Number) element).longValue()
				: Utils.parseDoubleToLong(String.valueOf(element));
	}
}
