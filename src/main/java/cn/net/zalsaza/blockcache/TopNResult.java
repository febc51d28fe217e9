/*
 * Holds a merge result: a count starting at zero, a record count and a row list, tied to the
 * merger passed in.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;

public class TopNResult {
	public int count;
	public RecordCount recordCount;
	public ArrayList<TopNRow> list;
	final TopNMerger context ;
	public TopNResult(TopNMerger context) {
		super();
		this.context = context;
		this.count=0;
	}
	@Override
	public String toString() {
		return "TopNResult [recordcount=" + recordCount + ", list=" + list
				+ "]";
	}
}
