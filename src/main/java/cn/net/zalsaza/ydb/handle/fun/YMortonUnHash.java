/*
 * Splits a Morton code back into its two coordinates for Hive. initialize builds a converter from
 * whatever type the first argument has to a Java Long, and evaluate uses it before reading the
 * even and odd bits through YMortonHash.unhash.
 */
package cn.net.zalsaza.ydb.handle.fun;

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
 * YMortonUnHash(code): the point [x, y] of a YMortonHash code; null stays null.
 */
public class YMortonUnHash extends GenericUDF {

	private transient Converter toLong;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		// Only the first argument's inspector is used; the converter lets a code of another
		// primitive type reach evaluate as Long.
		toLong = ObjectInspectorConverters.getConverter(arguments[0], PrimitiveObjectInspectorFactory.javaLongObjectInspector);
		return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaLongObjectInspector);
	}

	@Override
	public String getDisplayString(String[] children) {
		return getStandardDisplayString("YMortonUnHash", children);
	}

	@Override
	public List<Long> evaluate(DeferredObject[] arguments) throws HiveException {
		Long code = (Long) toLong.convert(arguments[0].get());
		if (code == null) {
			return null;
		}
		// Shift 0 collects the even bits as x and shift 1 the odd bits as y: code 6 (binary 110)
		// gives [2, 1], the point that YMortonHash maps to 6.
		return Arrays.asList(YMortonHash.unhash(code, 0), YMortonHash.unhash(code, 1));
	}
}
