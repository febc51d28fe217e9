/*
 * Orders TermNum rows by their numeric value arrays using per-column descending flags; docId plays
 * no part, so two documents with equal values compare as 0.
 */
package cn.net.zalsaza.blockcache;

import java.util.Comparator;

import org.apache.solr.request.compare.UniqTypeNum;

public class TermNumComparator implements Comparator<TermNum> {
	final boolean[] isDesc;

	public TermNumComparator(boolean[] isDesc) {
		super();
		this.isDesc = isDesc;
	}

	/**
	 * isDesc is taken from SortSpec, one flag for each kept sort field, matching the length of
	 * each values array.
	 */
	public int compareNumRows(TermNum v1, TermNum v2) {
		return UniqTypeNum.compare(v1.values, v2.values, isDesc);
	}

	@Override
	public int compare(TermNum arg0, TermNum arg1) {
		return compareNumRows(arg0, arg1);
	}

}
