package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The "count" entry of a group-by result: the distinct group keys seen, capped at a limit, so the
 * number of groups can be merged across segments and shards without counting a group twice. It
 * crosses the wire as the two-element array from toArray: the limit and the list of keys.
 */
public class TimingInfo {
	private int limit = UniqConfig.INSTANCE().defaultCrossMaxLimit();
	/**
	 * Insertion order is kept, so toArray lists keys in the order they were first seen. Duplicates
	 * are judged by KeyWrapper's equality.
	 */
	private final LinkedHashSet<KeyWrapper> keys = new LinkedHashSet<KeyWrapper>();

	public TimingInfo() {
	}

	/**
	 * Expects the layout of toArray: an Integer limit at 0 and a collection of String[] keys at 1.
	 */
	@SuppressWarnings("unchecked")
	public TimingInfo(Object[] tmp) {
		// The limit travels with the keys, so a rebuilt copy keeps the sender's cap rather than
		// the configured default.
		this.limit = (Integer) tmp[0];
		for (String[] k : (Collection<String[]>) tmp[1]) {
			this.keys.add(new KeyWrapper(k));
		}
	}

	public void setDefaultLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Keys past the limit are dropped; a key already held is not counted again.
	 */
	public void addKeys(String[] values) {
		// At the limit even a new distinct key is ignored, so the total saturates. With limit 3
		// and 5 distinct keys, getTotal reports 3.
		if (keys.size() < limit) {
			keys.add(new KeyWrapper(values));
		}
	}

	public void merge(TimingInfo other) {
		for (KeyWrapper k : other.keys) {
			// Keys of other that come after the limit is reached are not looked at.
			if (keys.size() >= limit) {
				break;
			}
			keys.add(k);
		}
	}

	/**
	 * The number of distinct keys held, for debug lines.
	 */
	public int getSummary() {
		return keys.size();
	}

	/**
	 * The number of distinct groups, at most the limit.
	 */
	public long getTotal() {
		return keys.size();
	}

	public Object[] toArray() {
		ArrayList<String[]> list = new ArrayList<String[]>(keys.size());
		for (KeyWrapper k : keys) {
			list.add(k.values);
		}
		return new Object[] { limit, list };
	}

	@Override
	public String toString() {
		return "TimingInfo [count=" + keys.size() + ", limit=" + limit + "]";
	}
}
