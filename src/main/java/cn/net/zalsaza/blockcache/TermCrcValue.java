/*
 * Pairs an array of crc values with an array of string sort values for one row, and converts to
 * and from a two-element Object array. TermCrcValueComparator orders instances by cmpValues first
 * and then by crcs.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class TermCrcValue {
	public long[] crcs;
	
	public String[] cmpValues;

	public TermCrcValue(long[] crcs, String[] cmpValues) {
		super();
		this.crcs = crcs;
		this.cmpValues = cmpValues;
	}

	@Override
	public String toString() {
		return "TopNTermCrcValue [crc=" + Arrays.toString(crcs) + ", cmp="
				+ Arrays.toString(cmpValues) + "]";
	}

	public TermCrcValue() {
		super();
	}

	/**
	 * Inverse of toArray: element 0 must be a long[] and element 1 a String[], or the casts throw.
	 */
	public TermCrcValue(Object[] tmp) {
		this.crcs = (long[]) tmp[0];
		this.cmpValues = (String[]) tmp[1];
	}

	public Object[] toArray() {
		return new Object[] { crcs, cmpValues };

	}
	
}
