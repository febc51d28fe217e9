/*
 * Orders two grouped rows by the string form of one key column, chosen by the sort term's
 * fieldIndex, using UniqTypeNum.compareStrNum.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class ColNumComparator implements ValueComparator{
	SortTerm term;
	
	public ColNumComparator(SortTerm tm){
		this.term = tm;
	}

	public int compareColNum(GroupByTermValue gta, GroupByTermValue gtb) {
		// A missing index or a null value turns into NULL_STRING.
		String s1 = gta.getString(term.fieldIndex);
		String s2 = gtb.getString(term.fieldIndex);
		return UniqTypeNum.compareStrNum(s1, s2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return this.compareColNum((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
}
