package cn.net.zalsaza.blockcache;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every combination of positions for the given per-field value counts, the last field
 * turning fastest: counts {2,2} gives [0,0] [0,1] [1,0] [1,1]. A zero count gives no tuples. Each
 * tuple is a fresh array.
 */
public class TupleIterator implements Iterator<int[]> {
	final int[] counts;
	final int[] current;
	boolean hasNext;

	public TupleIterator(int[] counts) {
		this.counts = counts;
		this.current = new int[counts.length];
		this.hasNext = true;
		// A count of zero or less means no tuple at all. An empty counts array is different: it
		// gives exactly one empty tuple, because the first next() finds no field to advance and
		// ends the walk.
		for (int c : counts) {
			if (c <= 0) {
				this.hasNext = false;
			}
		}
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public int[] next() {
		if (!hasNext) {
			throw new NoSuchElementException();
		}
		// The tuple is copied before current advances, so later calls do not change an array
		// already returned.
		int[] result = current.clone();
		// Adds one to the last field and carries to the left. For counts {2,2}, [0,1] becomes
		// [1,0]. A carry past the first field means the last tuple was just returned.
		int i = counts.length - 1;
		while (i >= 0) {
			current[i]++;
			if (current[i] < counts[i]) {
				break;
			}
			current[i] = 0;
			i--;
		}
		if (i < 0) {
			hasNext = false;
		}
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
