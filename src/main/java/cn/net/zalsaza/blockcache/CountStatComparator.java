/*
 * Orders two grouped rows by the count slot of one statistic field, the fourth of its four stat
 * slots, located by the sort term's fieldIndex.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class CountStatComparator implements ValueComparator{
	SortTerm term;
	
	public CountStatComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareCountStat(GroupByTermValue nodea, GroupByTermValue nodeb) {
		// A null slot becomes NULL_VALUE, but a row with no stats array, or a field past its end,
		// reads as 0.
		Number n1 = nodea.getCountStat(term.fieldIndex, YdbDocValues.NULL_VALUE);
		Number n2 = nodeb.getCountStat(term.fieldIndex, YdbDocValues.NULL_VALUE);
		return UniqTypeNum.compare(n1, n2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return compareCountStat((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
