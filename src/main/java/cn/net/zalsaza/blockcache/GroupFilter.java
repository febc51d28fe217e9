/*
 * Decides whether a group key may be counted.
 */
package cn.net.zalsaza.blockcache;

public abstract interface GroupFilter {
	public abstract boolean accept(DocKey docID);
}
