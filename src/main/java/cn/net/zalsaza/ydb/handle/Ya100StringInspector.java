/*
 * Lets Hive treat a column value of any Java type as a string. The getters convert on read. The
 * create and set methods build plain Java Strings, which is the form this inspector hands back.
 */
package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableStringObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Text;

/**
 * String inspector that accepts any object and reads it through String.valueOf; null stays null.
 */
public class Ya100StringInspector extends AbstractPrimitiveJavaObjectInspector implements SettableStringObjectInspector {

	public Ya100StringInspector() {
		super(TypeInfoFactory.stringTypeInfo);
	}

	/**
	 * A new Text is made on each call, so no buffer is reused between rows; e.g. Integer 42 gives
	 * Text "42".
	 */
	@Override
	public Text getPrimitiveWritableObject(Object obj) {
		return obj == null ? null : new Text(String.valueOf(obj));
	}

	@Override
	public String getPrimitiveJavaObject(Object obj) {
		return obj == null ? null : String.valueOf(obj);
	}

	@Override
	public Object create(Text value) {
		return value == null ? null : value.toString();
	}

	/**
	 * The object o is never changed; the new String is returned instead, so callers must use the
	 * return value.
	 */
	@Override
	public Object set(Object o, Text value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Object create(String value) {
		return value;
	}

	@Override
	public Object set(Object o, String value) {
		return value;
	}
}
