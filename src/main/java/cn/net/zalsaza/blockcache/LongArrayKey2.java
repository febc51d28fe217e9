/*
 * Serializable map key wrapping a long array, equal and hashed by the array's contents.
 */
package cn.net.zalsaza.blockcache;

import java.io.Serializable;
import java.util.Arrays;

public class LongArrayKey2 implements Serializable{
	private static final long serialVersionUID = 1L;
	private long[] k;

	@Override
	public String toString() {
		return "ArraysKeyLong [k=" + Arrays.toString(k) + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(k);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LongArrayKey2 other = (LongArrayKey2) obj;
		if (!Arrays.equals(k, other.k))
			return false;
		return true;
	}

	public LongArrayKey2(long[] k) {
		super();
		// The array is stored, not copied, so changing it after the key sits in a hash map leaves
		// the key in the wrong bucket.
		this.k = k;
	}
}
