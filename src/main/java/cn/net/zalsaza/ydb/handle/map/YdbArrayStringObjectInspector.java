package cn.net.zalsaza.ydb.handle.map;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * array<string> inspector over a row array; each element is read as string (String.valueOf).
 */
public class YdbArrayStringObjectInspector extends YdbArrayObjectInspector {

	public YdbArrayStringObjectInspector() {
		super(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	Object convert(Object element) {
		// The element is never null here. A number becomes its Java text, so Double 2.0 gives
		// "2.0".
		return String.valueOf(element);
	}
}
