/*
 * Orders two grouped rows by the average of one statistic field, picked by the sort term's
 * fieldIndex, and hands both averages to UniqTypeNum.compare.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class AvgComparator implements ValueComparator{
	SortTerm term;
	
	public AvgComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareAvg(GroupByTermValue nodea, GroupByTermValue nodeb) {
		// A row whose count stat is null or zero yields NULL_VALUE here instead of an average.
		Number n1 = nodea.getAvg(term.fieldIndex, YdbDocValues.NULL_VALUE);
		Number n2 = nodeb.getAvg(term.fieldIndex, YdbDocValues.NULL_VALUE);
		return UniqTypeNum.compare(n1, n2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return this.compareAvg((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
