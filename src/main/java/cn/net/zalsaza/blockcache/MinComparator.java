/*
 * Orders two grouped rows by the min slot of one statistic field at the sort term's fieldIndex,
 * via UniqTypeNum.compare.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class MinComparator implements ValueComparator{
	
	SortTerm term;
	
	public MinComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareMin(GroupByTermValue nodea, GroupByTermValue nodeb) {
		// A null slot gives NULL_VALUE; a missing stats array gives 0.
		Number n1 = nodea.getMin(term.fieldIndex, YdbDocValues.NULL_VALUE);
		Number n2 = nodeb.getMin(term.fieldIndex, YdbDocValues.NULL_VALUE);
		return UniqTypeNum.compare(n1, n2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return compareMin((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
