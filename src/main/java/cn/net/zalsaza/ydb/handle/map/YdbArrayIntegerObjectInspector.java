package cn.net.zalsaza.ydb.handle.map;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * array<int> inspector over a row array; each text element is parsed as the engine parses
 * its int results (Utils).
 */
public class YdbArrayIntegerObjectInspector extends YdbArrayObjectInspector {

	public YdbArrayIntegerObjectInspector() {
		super(PrimitiveObjectInspectorFactory.javaIntObjectInspector);
	}

	@Override
	Object convert(Object element) {
		// A Number is converted directly, so Double 2.9 gives 2 and a long beyond int range keeps
		// only its low 32 bits.
		return element instanceof Number ? ((Number) element).intValue()
				: Utils.parseDoubleInt(String.valueOf(element));
	}
}
