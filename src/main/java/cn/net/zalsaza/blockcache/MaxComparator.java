/*
 * Orders two grouped rows by the max slot of one statistic field at the sort term's fieldIndex,
 * via UniqTypeNum.compare.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class MaxComparator implements ValueComparator{
	
	SortTerm term;
	
	public MaxComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareMax(GroupByTermValue nodea, GroupByTermValue nodeb) {
		// A null slot gives NULL_VALUE; a missing stats array gives 0.
		Number n1 = nodea.getMax(term.fieldIndex, YdbDocValues.NULL_VALUE);
		Number n2 = nodeb.getMax(term.fieldIndex, YdbDocValues.NULL_VALUE);
		return UniqTypeNum.compare(n1, n2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return compareMax((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
