/*
 * Wraps one output row as a String array of column values.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class TopNRow {

	public TopNRow() {
		super();
	}

	/**
	 * The argument must be a String[] at runtime; a plain Object[] makes this cast throw
	 * ClassCastException.
	 */
	public TopNRow(Object[] tmp) {
		this.values = (String[]) tmp;
	}

	public String[] values;

	public Object[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "TopNTermValue [row=" + Arrays.toString(values) + "]";
	}

}
