/*
 * Orders two grouped rows by the string form of one key column at the sort term's fieldIndex,
 * passing both strings to UniqTypeNum.compare.
 */
package cn.net.zalsaza.blockcache;

import org.apache.solr.request.compare.UniqTypeNum;

public class ColStrComparator implements ValueComparator{
	
	SortTerm term;
	
	public ColStrComparator(SortTerm fk){
		this.term = fk;
	}

	public int compareColStr(GroupByTermValue nodea, GroupByTermValue nodeb) {
		// Out-of-range or null values become NULL_STRING.
		String s1 = nodea.getString(term.fieldIndex);
		String s2 = nodeb.getString(term.fieldIndex);
		return UniqTypeNum.compare(s1, s2);
	}

	@Override
	public int compare(GroupByTermValue arg0, GroupByTermValue arg1) {
		return compareColStr((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
	
	    
}
