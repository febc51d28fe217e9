/*
 * Holds a document id together with the numeric sort values read for it; TermNumComparator orders
 * these rows by values alone.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class TermNum {

	public int docId = 0;
	public Number[] values;

	public TermNum(int docid, Number[] values) {
		super();
		this.docId = docid;
		this.values = values;
	}

	@Override
	public String toString() {
		return "TopNTermNum [docid=" + docId + ", tm="
				+ Arrays.toString(values) + "]";
	}

	public TermNum() {
		super();
	}

}
