/*
 * Exposes YdbCombineInputFormat under this name, with the same key and value bounds and no added
 * behaviour.
 */
package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

@SuppressWarnings("deprecation")
public class Ya100FixNumCombineTextInputFormat<K extends WritableComparable, V extends Writable> extends YdbCombineInputFormat<K,V>{
	
}
