package cn.net.zalsaza.ydb.handle.map;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * array<double> inspector over a row array; each text element is parsed as the engine parses
 * its double results (Utils).
 */
public class YdbArrayDoubleObjectInspector extends YdbArrayObjectInspector {

	public YdbArrayDoubleObjectInspector() {
		super(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
	}

	@Override
	Object convert(Object element) {
		// A Number is converted directly; anything else goes through its text, so "2.5" is parsed
		// by Utils.parseDouble.
		return element instanceof Number ? ((Number) element).doubleValue()
				: Utils.parseDouble(String.valueOf(element));
	}
}
