/*
 * Sorts grouped rows by several sort terms in turn, building one per-term comparator up front and
 * letting the first term that differs decide, with descending terms negated.
 */
package cn.net.zalsaza.blockcache;

import java.util.Comparator;

public class MultiKeyComparator implements Comparator{
	
	final boolean[] ascending;
	private ValueComparator[] comparators;
	
	public MultiKeyComparator(SortTerm[] tms, boolean[] orders){
		this.ascending = orders;
		this.comparators = new ValueComparator[tms.length];
		for(int i = 0; i < tms.length; i++){
			SortTerm fk = tms[i];
			// sortType is checked first; only when it is none of colbynum, colbystr or count does
			// statType choose the comparator, and countall or any other type falls back to
			// comparing row counts.
			if(fk.sortType.equals(SortType.colbynum)){
				this.comparators[i] = new ColNumComparator(fk);
			}else if(fk.sortType.equals(SortType.colbystr)){
				this.comparators[i] = new ColStrComparator(fk);
			}else if(fk.sortType.equals(SortType.count)){
				this.comparators[i] = new RowCountComparator(fk);
			}else if(fk.statType.equals(AggregateType.avg)){
				this.comparators[i] = new AvgComparator(fk);
			}else if(fk.statType.equals(AggregateType.max)){
				this.comparators[i] = new MaxComparator(fk);
			}else if(fk.statType.equals(AggregateType.min)){
				this.comparators[i] = new MinComparator(fk);
			}else if(fk.statType.equals(AggregateType.sum)){
				this.comparators[i] = new SumComparator(fk);
			}else if(fk.statType.equals(AggregateType.count)){
				this.comparators[i] = new CountStatComparator(fk);
			}else if(fk.statType.equals(AggregateType.countall)){
				this.comparators[i] = new RowCountComparator(fk);
			}else{
				this.comparators[i] = new RowCountComparator(fk);
			}
		}
		
	}
	
	public int compareRows(GroupByTermValue a, GroupByTermValue b){
		return compareByComparators(a,b);
	}
	
	
	public int compareByComparators(GroupByTermValue a, GroupByTermValue b) {
		int cmp = 0;
		for(int i = 0; i < comparators.length; i++){
			cmp = comparators[i].compare(a, b);
			if(cmp != 0){
				// Terms past the end of ascending stay ascending; e.g. with ascending
				// {true,false}, a tie on the first term and 1 on the second give -1.
				if(ascending.length > i && ascending[i] == false){
					cmp *= -1;
				}
				return cmp;
			}
		}
		// All ties, or no terms at all, give 0.
		return cmp;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return this.compareRows((GroupByTermValue)arg0, (GroupByTermValue)arg1);
	}
}
