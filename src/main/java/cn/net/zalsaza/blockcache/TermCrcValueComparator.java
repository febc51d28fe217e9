/*
 * Orders TermCrcValue rows by their string sort values, treating columns flagged numeric as
 * numbers, honoring per-column descending flags. Rows with equal sort values are ordered by their
 * crc arrays.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.solr.request.compare.UniqTypeNum;

public class TermCrcValueComparator implements Comparator<TermCrcValue> {

	@Override
	public String toString() {
		return "TopNTermCrcValueCmp [isdesc=" + Arrays.toString(isDesc)
				+ ", columntype=" + Arrays.toString(columnTypes) + "]";
	}

	final boolean[] isDesc;
	/**
	 * Parallel to cmpValues and to isDesc; SortSpec fills each entry from the schema's numeric
	 * check for the matching sort field.
	 */
	boolean[] columnTypes;

	public TermCrcValueComparator(boolean[] columnTypes, boolean[] isDesc) {
		super();
		this.isDesc = isDesc;
		this.columnTypes = columnTypes;
	}

	/**
	 * compareValues and compare both delegate here, so all three give the same order.
	 */
	public int compareValues(TermCrcValue v1, TermCrcValue v2) {
		return compareRows(v1, v2);
	}

	// compares the sort values first, then the crcs to break ties
	public int compareRows(TermCrcValue v1, TermCrcValue v2) {
		int cr = UniqTypeNum.compareStrNum(v1.cmpValues, v2.cmpValues, columnTypes,
				isDesc);
		if (cr == 0) {
			// Two rows with equal cmpValues, such as ["5"] and ["5"], are separated by their crcs,
			// so distinct rows only tie when both arrays match.
			cr = UniqTypeNum.compare(v1.crcs, v2.crcs, isDesc);
		}
		return cr;
	}

	@Override
	public int compare(TermCrcValue o1, TermCrcValue o2) {
		return compareValues(o1, o2);
	}

}
