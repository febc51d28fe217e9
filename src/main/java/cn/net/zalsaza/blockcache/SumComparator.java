/*
 * Orders two grouped rows by the sum slot of one statistic field at the sort term's fieldIndex,
 * via UniqTypeNum.compare.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class SumComparator implements ValueComparator{
	SortTerm term;
	
	public SumComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareSum(GroupByTermValue ga, GroupByTermValue gb) {
		// A null slot gives NULL_VALUE; a missing stats array gives 0.
		Number n1 = ga.getSum(term.fieldIndex, YdbDocValues.NULL_VALUE);
		Number n2 = gb.getSum(term.fieldIndex, YdbDocValues.NULL_VALUE);
		return UniqTypeNum.compare(n1, n2);

	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return this.compareSum((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
}
