package cn.net.zalsaza.blockcache;

/**
 * How a group-by sort term compares rows: by a group column as a number or as a string, by the row
 * count, or by a statistic of a cross field (stat, which MultiKeyComparator resolves through the
 * term's statType).
 */
public enum SortType {
	/**
	 * colbynum and colbystr read a facet.field column, stat reads a facet.cross.fl column, and
	 * count reads no column.
	 */
	colbynum, colbystr, count, stat;
}
