/*
 * Presents Java short values to Hive as a settable primitive short inspector. Reads accept any
 * Number, or else parse the object's string form. Create and set always return a fresh boxed
 * Short.
 */
package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableShortObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

@SuppressWarnings("deprecation")
public class Ya100ShortObjectInspector extends AbstractPrimitiveJavaObjectInspector implements SettableShortObjectInspector {

	public Ya100ShortObjectInspector() {
		super(TypeInfoFactory.shortTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object obj) {
		// Hive expects a null writable for a null field, so the null check comes before getShort,
		// which would otherwise fail on the text "null".
		return obj == null ? null : new ShortWritable(getShort(obj));
	}

	@Override
	public short get(Object obj) {
		return getShort(obj);
	}

	/**
	 * A Number is narrowed with shortValue, so an Integer 70000 comes out as 4464. Any other
	 * object goes through Short.valueOf on its string form, which throws NumberFormatException for
	 * null or non-numeric text.
	 */
	public final short getShort(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).shortValue();
		}
		return Short.valueOf(String.valueOf(obj));
	}

	@Override
	public Object create(short value) {
		return Short.valueOf(value);
	}

	@Override
	public Object set(Object o, short value) {
		// The passed object is ignored, so callers must use the returned value.
		return Short.valueOf(value);
	}
}
