/*
 * Turns each entry of a GroupByMap walk into a ranked record. The stored value wraps the
 * GroupStat, which is read through getval. The key is decoded to strings through spec and noted in
 * timing. The record is then added to the shared queue, which is cut back to limit by polling its
 * head.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap.Itera;
import cn.net.zalsaza.ydb.utils.GroupByMap.GroupHashMapVal;

import java.util.PriorityQueue;

final class GroupMapRecordCollector implements Itera {
	final DocValuesRow spec;
	final TimingInfo timing;
	final PriorityQueue queue;
	final int limit;

	GroupMapRecordCollector(DocValuesRow spec,
			TimingInfo timing, PriorityQueue queue,
			int limit) {
		this.spec = spec;
		this.timing = timing;
		this.queue = queue;
		this.limit = limit;
	}

	public void addRecord(DocKey key , 
			GroupHashMapVal val) {
		Number[] keys = key.numbers;
		GroupStat stat = val.getval();
		String[] xorKey = ResultAggregator.decodeValues(this.spec,
				keys);

		this.timing.addKeys(xorKey);
		GroupByTermValue mg = new GroupByTermValue(xorKey,
				stat.stats, stat.count);
		this.queue.add(mg);
		if (this.queue.size() > this.limit) {
			this.queue.poll();
		}
	}

	@Override
	public void each(DocKey key, Object val) {
		this.addRecord(key, (GroupHashMapVal) val);
	}
}
