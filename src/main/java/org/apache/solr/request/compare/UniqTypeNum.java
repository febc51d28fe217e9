package org.apache.solr.request.compare;

import cn.net.zalsaza.ydb.utils.Utils;

/**
 * Value comparisons shared by the group-by and top-N comparators: numbers, strings, strings
 * holding numbers, and rows of them with per-column descending flags. A null sorts first.
 */
public class UniqTypeNum {

	private static boolean isIntegral(Number n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	/**
	 * A null sorts before any value and two nulls are equal; the other overloads below keep the
	 * same rule.
	 */
	public static int compare(Number n1, Number n2) {
		if (n1 == null || n2 == null) {
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		// Two integral values compare as longs, so large ids keep their precision.
		if (isIntegral(n1) && isIntegral(n2)) {
			return Long.compare(n1.longValue(), n2.longValue());
		}
		// A mix such as Integer and Double compares as doubles. Double.compare puts NaN above
		// every number and -0.0 below 0.0.
		return Double.compare(n1.doubleValue(), n2.doubleValue());
	}

	public static int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return s1.compareTo(s2);
	}

	/**
	 * Compares two strings by the numbers they hold; text that is not a number counts as 0.
	 */
	public static int compareStrNum(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		// Both sides are parsed, so "10" sorts after "9" here, while the plain string compare puts
		// it first.
		return Double.compare(Utils.parseDouble(s1), Utils.parseDouble(s2));
	}

	private static int direct(int cmp, boolean[] isDesc, int i) {
		// Columns past the end of isDesc stay ascending.
		return (i < isDesc.length && isDesc[i]) ? -cmp : cmp;
	}

	/**
	 * Column by column, as numbers where isNumeric is set and as strings elsewhere; the first
	 * difference decides, turned round where isDesc is set.
	 */
	public static int compareStrNum(String[] v1, String[] v2, boolean[] isNumeric, boolean[] isDesc) {
		int len = Math.min(v1.length, v2.length);
		for (int i = 0; i < len; i++) {
			// Columns past the end of isNumeric compare as strings.
			int cmp = (i < isNumeric.length && isNumeric[i]) ? compareStrNum(v1[i], v2[i]) : compare(v1[i], v2[i]);
			if (cmp != 0) {
				return direct(cmp, isDesc, i);
			}
		}
		// When one row is a prefix of the other, the shorter one sorts first; only the length
		// decides this, never isDesc.
		return Integer.compare(v1.length, v2.length);
	}

	public static int compare(Number[] v1, Number[] v2, boolean[] isDesc) {
		int len = Math.min(v1.length, v2.length);
		for (int i = 0; i < len; i++) {
			int cmp = compare(v1[i], v2[i]);
			if (cmp != 0) {
				return direct(cmp, isDesc, i);
			}
		}
		return Integer.compare(v1.length, v2.length);
	}

	public static int compare(long[] v1, long[] v2, boolean[] isDesc) {
		int len = Math.min(v1.length, v2.length);
		for (int i = 0; i < len; i++) {
			int cmp = Long.compare(v1[i], v2[i]);
			if (cmp != 0) {
				return direct(cmp, isDesc, i);
			}
		}
		return Integer.compare(v1.length, v2.length);
	}

	/**
	 * One flag per value, "true" in any case giving true; a missing parameter gives none.
	 */
	public static boolean[] ParseBoolean(String[] values) {
		if (values == null) {
			return new boolean[0];
		}
		boolean[] rtn = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			// Anything other than "true" in any case, including a null entry, gives false.
			rtn[i] = Boolean.parseBoolean(values[i]);
		}
		return rtn;
	}
}
