package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.blockcache.DocKey;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * The per-segment group map of the group-by engine: DocKey to V, with the entries kept in insertion
 * order in two arrays and found through an open-addressing table of entry positions. clear() keeps
 * the arrays, so a map refilled batch after batch allocates only once.
 */
public class ArrayListMap<V> {

	/**
	 * Visits one entry; val is the stored V.
	 */
	public static interface Itera {
		public void each(DocKey key, Object val);
	}

	private final Class<V> cls;
	private final int expected;
	private DocKey[] keys;
	private V[] vals;
	// slot -> entry position + 1; 0 marks an empty slot
	private int[] table;
	private int size = 0;

	/**
	 * expected is the number of entries the caller plans to hold; the arrays start smaller and
	 * grow on demand.
	 */
	public ArrayListMap(Class<V> cls, int expected) {
		this.cls = cls;
		this.expected = expected;
		// Starts small but within bounds: expected 10 gives 16 entries, 5000 gives 1024, and put()
		// doubles from there.
		this.allocate(Math.max(16, Math.min(expected, 1024)));
	}

	@SuppressWarnings("unchecked")
	private void allocate(int capacity) {
		this.keys = new DocKey[capacity];
		this.vals = (V[]) Array.newInstance(this.cls, capacity);
		// A power of two at least twice the capacity, so the mask in slotOf works and the table is
		// never more than half full. Capacity 16 gives 64 slots; 1000 gives 2048.
		this.table = new int[Integer.highestOneBit(capacity) << 2];
	}

	/**
	 * Returns the slot holding key, or the first empty slot on its probe path. The loop ends
	 * because the table always has empty slots. It relies on DocKey's hashCode and equals.
	 */
	private int slotOf(DocKey key) {
		int mask = this.table.length - 1;
		int slot = key.hashCode() & mask;
		while (true) {
			int pos = this.table[slot];
			if (pos == 0 || this.keys[pos - 1].equals(key)) {
				return slot;
			}
			slot = (slot + 1) & mask;
		}
	}

	public V get(DocKey key) {
		int pos = this.table[this.slotOf(key)];
		return pos == 0 ? null : this.vals[pos - 1];
	}

	/**
	 * Stores val under key and returns the value it replaces, or null. The key object is kept, so
	 * its numbers must not change afterwards.
	 */
	public V put(DocKey key, V val) {
		int slot = this.slotOf(key);
		int pos = this.table[slot];
		if (pos != 0) {
			V old = this.vals[pos - 1];
			this.vals[pos - 1] = val;
			return old;
		}
		if (this.size == this.keys.length) {
			this.grow();
			// grow() rebuilt the table with a larger mask, so the slot found before is stale.
			slot = this.slotOf(key);
		}
		this.keys[this.size] = key;
		this.vals[this.size] = val;
		this.size++;
		// Entries are stored as position + 1 (the new size), since 0 means empty.
		this.table[slot] = this.size;
		return null;
	}

	private void grow() {
		DocKey[] oldKeys = this.keys;
		V[] oldVals = this.vals;
		this.allocate(oldKeys.length << 1);
		System.arraycopy(oldKeys, 0, this.keys, 0, this.size);
		System.arraycopy(oldVals, 0, this.vals, 0, this.size);
		for (int i = 0; i < this.size; i++) {
			this.table[this.slotOf(this.keys[i])] = i + 1;
		}
	}

	public int size() {
		return this.size;
	}

	public void clear() {
		// Only the used part of the arrays is cleared; their length stays, so refilling allocates
		// nothing.
		Arrays.fill(this.keys, 0, this.size, null);
		Arrays.fill(this.vals, 0, this.size, null);
		Arrays.fill(this.table, 0);
		this.size = 0;
	}

	/**
	 * Visits the entries in insertion order.
	 */
	public void each(Itera it) {
		for (int i = 0; i < this.size; i++) {
			it.each(this.keys[i], this.vals[i]);
		}
	}

	public String printDebug() {
		return "ArrayListMap [type=" + this.cls.getSimpleName() + ", size=" + this.size + ", expected=" + this.expected
				+ ", capacity=" + this.keys.length + ", slots=" + this.table.length + "]";
	}
}
