/*
 * Orders two grouped rows by their total row count, read from getCount rather than from any
 * field's stats.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class RowCountComparator implements ValueComparator{
	SortTerm term;
	
	public RowCountComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareRowCount(GroupByTermValue nodea, GroupByTermValue nodeb) {
		long n1 = nodea.getCount();
		long n2 = nodeb.getCount();
		// Both counts are boxed and passed to UniqTypeNum.compare.
		return UniqTypeNum.compare(n1, n2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return compareRowCount((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
