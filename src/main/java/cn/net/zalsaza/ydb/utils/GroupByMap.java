package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.blockcache.DocKey;
import cn.net.zalsaza.blockcache.GroupByTermValue;
import cn.net.zalsaza.blockcache.GroupStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Where a segment's group map spills once it is full: merger() absorbs the groups of a full
 * ArrayListMap, adding counts and stats of groups seen before, and then keeps only the maxGroups
 * best groups in groupOrder. groupOrder compares GroupByTermValue rows holding the group's key
 * numbers, its stats and its count; the rows it puts first are kept.
 */
public class GroupByMap {

	/**
	 * One spilled group: its stats, plus the row view that groupOrder compares.
	 */
	public static class GroupHashMapVal {
		final DocKey key;
		final GroupStat val;
		// shares val.stats, so merging into the row updates the stats in place
		final GroupByTermValue row;

		GroupHashMapVal(DocKey key, GroupStat val) {
			this.key = key;
			this.val = val;
			// count is copied into the row. From here on the row's count is the one that merges
			// update.
			this.row = new GroupByTermValue(key.numbers, val.stats, val.count);
		}

		public GroupStat getval() {
			return this.val;
		}

		void merge(GroupStat other) {
			this.row.merge(new GroupByTermValue(this.key.numbers, other.stats, other.count));
			// Copies the merged count back, so getval() shows the total.
			this.val.count = this.row.getCount();
		}
	}

	private final int maxGroups;
	/**
	 * Applied raw to GroupByTermValue rows, never to GroupHashMapVal.
	 */
	private final Comparator groupOrder;
	private final ArrayListMap<GroupHashMapVal> map;

	public GroupByMap(int maxGroups, Comparator groupOrder) {
		this.maxGroups = maxGroups;
		this.groupOrder = groupOrder;
		this.map = new ArrayListMap<GroupHashMapVal>(GroupHashMapVal.class, maxGroups);
	}

	/**
	 * Adds every group of list (values are GroupStat); list itself is left unchanged.
	 */
	public void merger(ArrayListMap list) {
		list.each(new ArrayListMap.Itera() {
			@Override
			public void each(DocKey key, Object val) {
				GroupStat stat = (GroupStat) val;
				GroupHashMapVal old = map.get(key);
				if (old == null) {
					// The GroupStat from list is held itself, not a copy.
					map.put(key, new GroupHashMapVal(key, stat));
				} else {
					old.merge(stat);
				}
			}
		});
		// Pruning waits until the whole list is absorbed, so the map can exceed maxGroups in the
		// meantime.
		if (this.map.size() > this.maxGroups) {
			this.keepBest();
		}
	}

	private void keepBest() {
		final ArrayList<GroupHashMapVal> vals = new ArrayList<GroupHashMapVal>(this.map.size());
		this.map.each(new ArrayListMap.Itera() {
			@Override
			public void each(DocKey key, Object val) {
				vals.add((GroupHashMapVal) val);
			}
		});
		// The groups groupOrder ranks first are kept. With maxGroups 100 and 130 groups, the last
		// 30 are dropped with their counts, and a later spill of those keys starts from zero.
		Collections.sort(vals, new Comparator<GroupHashMapVal>() {
			@Override
			public int compare(GroupHashMapVal a, GroupHashMapVal b) {
				return groupOrder.compare(a.row, b.row);
			}
		});
		// Re-putting in ranked order makes each() visit the best group first.
		this.map.clear();
		// keepBest runs only when size > maxGroups, so every get(i) here is in range.
		for (int i = 0; i < this.maxGroups; i++) {
			GroupHashMapVal v = vals.get(i);
			this.map.put(v.key, v);
		}
	}

	/**
	 * The groups kept so far; values are GroupHashMapVal.
	 */
	public ArrayListMap<GroupHashMapVal> getMap() {
		return this.map;
	}
}
