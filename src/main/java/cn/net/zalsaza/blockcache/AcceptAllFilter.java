/*
 * GroupFilter that lets every group key through, so nothing is filtered.
 */
package cn.net.zalsaza.blockcache;

public final class AcceptAllFilter implements GroupFilter {

	@Override
	public final boolean accept(DocKey doc) {
		return true;
	}
}
