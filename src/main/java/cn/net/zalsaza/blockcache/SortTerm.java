package cn.net.zalsaza.blockcache;

/**
 * One facet.cross.sort.fl entry: the column it reads (an index into facet.field for column sorts,
 * into facet.cross.fl for statistic sorts), how it compares, and which statistic it reads.
 */
public class SortTerm {
	public int fieldIndex;
	public SortType sortType;
	/**
	 * statType is read only for stat sorts; column and count sorts ignore it.
	 */
	public AggregateType statType;

	public SortTerm(int fieldIndex, SortType sortType, AggregateType statType) {
		this.fieldIndex = fieldIndex;
		this.sortType = sortType;
		this.statType = statType;
	}

	@Override
	public String toString() {
		return "SortTerm [field=" + fieldIndex + ", sort=" + sortType + ", stat=" + statType + "]";
	}
}
