/*
 * A single-method test that reports whether an integer row index passes.
 */
package cn.net.zalsaza.blockcache;

public interface RowPredicate {

	public boolean test(int row);
	
}
