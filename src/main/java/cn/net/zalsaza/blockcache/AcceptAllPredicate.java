/*
 * Row predicate that accepts every row index, whatever value it is given.
 */
package cn.net.zalsaza.blockcache;

final class AcceptAllPredicate implements RowPredicate{
	
@Override
public boolean test(int i) {
	return true;
}
}
