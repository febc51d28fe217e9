/*
 * Typed form of a result map: timing keys, document count and the ranked records.
 */
package cn.net.zalsaza.blockcache;

import java.util.ArrayList;

public class GroupbyTopNResult {
	public TimingInfo count;
	public RecordCount docCount;
	public ArrayList<GroupByTermValue> records;

	@Override
	public String toString() {
		return "GroupbyTopNResult [recordcount=" + this.count
				+ " topNrecordCount=" + this.docCount + ", list=" + this.records
				+ "]";
	}
}
