/*
 * Row predicate that is the AND of its conditions and stops at the first one that fails. An empty
 * array accepts every row.
 */
package cn.net.zalsaza.blockcache;

class FilterChainPredicate implements RowPredicate{
	final Condition[] filters;
	final DocValuesFilter filter;
	FilterChainPredicate(DocValuesFilter f,Condition[] filters){
	  this.filter=f;
	  this.filters=filters;
	}

	@Override
	public final boolean test(int doc) {
		for (Condition f : filters) {
			if (!f.matches(doc))
				return false;
		}
		return true;
	}
	
}
