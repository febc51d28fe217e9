package cn.net.zalsaza.ydb.handle.map;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * array<float> inspector over a row array; each text element is parsed as the engine parses
 * its float results (Utils).
 */
public class YdbArrayFloatObjectInspector extends YdbArrayObjectInspector {

	public YdbArrayFloatObjectInspector() {
		super(PrimitiveObjectInspectorFactory.javaFloatObjectInspector);
	}

	@Override
	Object convert(Object element) {
		// A Number is converted directly, which can round, so long 16777217 becomes 16777216.0f;
		// anything else is parsed from its text.
		return element instanceof Number ? ((Number) element).floatValue()
				: Utils.parseFloat(String.valueOf(element));
	}
}
