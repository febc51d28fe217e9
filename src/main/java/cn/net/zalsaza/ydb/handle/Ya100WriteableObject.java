/*
 * Carries one row as an array of column objects. write emits the column count, then each column as
 * a length and a byte block from Utils.serialize. readFields reads that layout back into a new
 * array through Utils.deserialize. A length of -1 marks a null column.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInput;
import java.io.DataOutput;

@SuppressWarnings("deprecation")
public class Ya100WriteableObject extends Ya100WriteableBase {

	Object[] cols;

	public Object[] getCols() {
		return cols;
	}

	public Ya100WriteableObject(Object[] cols) {
		this.cols = cols;
	}

	public Ya100WriteableObject() {
		// The default row is an empty array, so write emits only a count of zero.
		cols = new String[0];
	}

	public void write(DataOutput out) {
		try {
			out.writeInt(cols.length);
			for (Object s : cols) {
				if (s == null) {
					out.writeInt(-1);
				} else {
					Utils.serialize(s);
					byte[] bs = Utils.serialize(s);
					out.writeInt(bs.length);
					out.write(bs);
				}
			}
		} catch (Throwable e) {
			// Checked IO and serialization exceptions leave unchanged, although write declares
			// none.
			throw sneakyThrow(e);
		}
	}

	public void readFields(DataInput in) {
		try {
			int len1 = in.readInt();
			cols = new Object[len1];
			for (int i = 0; i < cols.length; i++) {
				int len = in.readInt();
				// Any negative length becomes null, matching the -1 that write uses for null
				// columns.
				if (len < 0) {
					cols[i] = null;
				} else {
					byte[] bs = new byte[len];
					in.readFully(bs);
					cols[i] = Utils.deserialize(bs);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
