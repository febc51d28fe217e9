/*
 * initialize converts both arguments to lists of Java strings, so arrays of other primitive types
 * work too. evaluate then pairs each left element with each right one. The result holds left size
 * times right size two-element lists, left element first.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * YCross(array1, array2): the cross product, every [element of array1, element of array2] pair in
 * order; a null array stays null.
 */
public class YCross extends GenericUDF {

	/**
	 * One list-of-string inspector serves as the target of both converters and as the element type
	 * of the result.
	 */
	private static final ObjectInspector STRINGS = ObjectInspectorFactory
			.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	private transient Converter toLeft, toRight;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		// Elements are converted to strings; e.g. an array<int> [1,2] becomes ["1","2"].
		toLeft = ObjectInspectorConverters.getConverter(arguments[0], STRINGS);
		toRight = ObjectInspectorConverters.getConverter(arguments[1], STRINGS);
		return ObjectInspectorFactory.getStandardListObjectInspector(STRINGS);
	}

	@Override
	public String getDisplayString(String[] children) {
		return getStandardDisplayString("YCross", children);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<List<String>> evaluate(DeferredObject[] arguments) throws HiveException {
		List<String> left = (List<String>) toLeft.convert(arguments[0].get());
		List<String> right = (List<String>) toRight.convert(arguments[1].get());
		// An empty list is not null: it gives an empty result.
		if (left == null || right == null) {
			return null;
		}
		List<List<String>> pairs = new ArrayList<List<String>>();
		// The left list drives the outer loop: [a,b] with [x,y] gives [a,x], [a,y], [b,x], [b,y].
		for (String l : left) {
			for (String r : right) {
				// Each pair is a fixed-size list of two.
				pairs.add(Arrays.asList(l, r));
			}
		}
		return pairs;
	}
}
