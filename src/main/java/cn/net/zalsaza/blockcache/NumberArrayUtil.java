package cn.net.zalsaza.blockcache;

/**
 * Updates a flat stats array holding four slots per field, in GroupByTermValue's order: sum, max,
 * min, count. A null value (YdbDocValues.isNullValue) is not counted.
 */
public final class NumberArrayUtil {

	/**
	 * Sets field i to a single value; a null value leaves all four slots null, which merges treat
	 * as a field with no data.
	 */
	public static void setAt(Number[] stats, int i, Number value) {
		// Field i owns slots 4i to 4i+3, so field 2 starts at offset 8.
		int offset = i << 2;
		if (YdbDocValues.isNullValue(value)) {
			stats[offset] = null;
			stats[offset + 1] = null;
			stats[offset + 2] = null;
			stats[offset + 3] = null;
			return;
		}
		stats[offset] = value;
		stats[offset + 1] = value;
		stats[offset + 2] = value;
		// The count slot holds the Long 1 whatever the value's own type.
		stats[offset + 3] = 1L;
	}

	public static void addValue(Number[] stats, int i, double value) {
		// A null value leaves all four slots of field i untouched, so it is never counted.
		if (YdbDocValues.isNullValue(value)) {
			return;
		}
		int offset = i << 2;
		stats[offset] = NumberOps.add(stats[offset], value);
		stats[offset + 1] = NumberOps.max(stats[offset + 1], value);
		stats[offset + 2] = NumberOps.min(stats[offset + 2], value);
		stats[offset + 3] = NumberOps.addLong(stats[offset + 3], 1);
	}

	/**
	 * Adds one value seen count times, as when a term's value is shared by count documents.
	 */
	public static void addValues(Number[] stats, int i, Number value, long count) {
		if (count <= 0 || YdbDocValues.isNullValue(value)) {
			return;
		}
		int offset = i << 2;
		// The sum grows by value times count, while max and min see the value only once because
		// repeats cannot move them. For example, value 3 with count 4 adds 12 to the sum and 4 to
		// the count.
		stats[offset] = NumberOps.addScaled(stats[offset], value, count);
		stats[offset + 1] = NumberOps.max(stats[offset + 1], value);
		stats[offset + 2] = NumberOps.min(stats[offset + 2], value);
		stats[offset + 3] = NumberOps.addLong(stats[offset + 3], count);
	}
}
