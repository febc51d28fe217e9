/*
 * A Writable whose write and readFields do nothing, so a plain instance serializes to zero bytes.
 */
package cn.net.zalsaza.ydb.handle;

import java.io.DataInput;
import java.io.DataOutput;

import org.apache.hadoop.io.Writable;

@SuppressWarnings("deprecation")
public class Ya100WriteableBase implements Writable {

	public Ya100WriteableBase() {
		
	}
	
	public void write(DataOutput out) {
		
	}

	public void readFields(DataInput in) {
		
	}

}
