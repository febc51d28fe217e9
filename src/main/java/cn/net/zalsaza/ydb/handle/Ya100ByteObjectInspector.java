/*
 * Hive tinyint inspector that accepts any Number, or any object whose string form parses as a
 * byte, and returns it as a primitive byte or a ByteWritable.
 */
package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableByteObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class Ya100ByteObjectInspector extends AbstractPrimitiveJavaObjectInspector implements
    SettableByteObjectInspector {

  public Ya100ByteObjectInspector() {
    super(TypeInfoFactory.byteTypeInfo);
  }

  @Override
  public Object getPrimitiveWritableObject(Object o) {
	  if(o == null)return null;
	  else return new ByteWritable(this.getByte(o));
  }

  /**
   * Numbers are narrowed by byteValue, so 300 becomes 44 (300 − 256). Other objects are parsed
   * from String.valueOf: "12" gives 12, while "300", "abc" or a null argument ("null") throw
   * NumberFormatException.
   */
  public final byte getByte(Object o) {
	if (o instanceof Number) {
		return ((Number) o).byteValue();
    } else {
      return Byte.valueOf(String.valueOf(o));
    }
  }

  @Override
  public byte get(Object o) {
    return this.getByte(o);
  }

  @Override
  public Object create(byte b) {
    // The byte is autoboxed to Byte. set ignores o and returns a new boxed value.
    return b;
  }

  @Override
  public Object set(Object o, byte b) {
    return b;
  }
}
