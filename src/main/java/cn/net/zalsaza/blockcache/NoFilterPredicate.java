/*
 * Predicate used when no filters are configured; it accepts every row.
 */
package cn.net.zalsaza.blockcache;

class NoFilterPredicate implements RowPredicate{
	final DocValuesFilter filter;
	NoFilterPredicate(DocValuesFilter f){
		this.filter=f;
	}

	@Override
	public boolean test(int doc) {
		return true;
	}
	
	
	
}
