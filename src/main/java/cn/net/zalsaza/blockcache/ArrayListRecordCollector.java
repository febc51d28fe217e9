/*
 * Turns each group met during an ArrayListMap walk into a ranked record. The numeric key is
 * decoded to term strings through spec and noted in timing. The record then joins the shared
 * queue, which is trimmed back to limit after every add.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap.Itera;

import java.util.PriorityQueue;

final class ArrayListRecordCollector implements Itera {
	final DocValuesRow spec;
	final TimingInfo timing;
	final PriorityQueue queue;
	final int limit;

	ArrayListRecordCollector(DocValuesRow spec,
			TimingInfo timing, PriorityQueue queue,
			int limit) {
		this.spec = spec;
		this.timing = timing;
		this.queue = queue;
		this.limit = limit;
	}

	public void addRecord(DocKey baseKey , GroupStat stat) {
		Number[] keys = baseKey.numbers;
		String[] xorKey = ResultAggregator.decodeValues(this.spec,
				keys);
		this.timing.addKeys(xorKey);
		GroupByTermValue mg = new GroupByTermValue(xorKey,
				stat.stats, stat.count);
		this.queue.add(mg);
		// The queue head is the record ranked last by the caller's comparator, so polling drops
		// the weakest entry. The queue holds limit + 1 entries only until this poll.
		if (this.queue.size() > this.limit) {
			this.queue.poll();
		}
	}

	@Override
	public void each(DocKey key, Object val) {
		this.addRecord(key, (GroupStat) val);
	}
}
