package cn.net.zalsaza.blockcache;

import java.util.Arrays;

/**
 * Hash key over a String array; equality and hash follow the array contents. The array is kept as
 * given, so it must not change while the key is in a map.
 */
public final class KeyWrapper {
	final String[] values;

	public KeyWrapper(String[] values) {
		this.values = values;
	}

	@Override
	public int hashCode() {
		// A null array hashes to 0 and equals only another null array.
		return Arrays.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof KeyWrapper)) {
			return false;
		}
		return Arrays.equals(values, ((KeyWrapper) obj).values);
	}

	@Override
	public String toString() {
		return "KeyWrapper " + Arrays.toString(values);
	}
}
