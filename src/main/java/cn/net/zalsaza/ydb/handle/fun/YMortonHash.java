package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YMortonHash(x, y): the Morton (Z-order) code of the point, the low 32 bits of x on the even bits
 * and those of y on the odd bits; null if either is null.
 */
public class YMortonHash extends UDF {

	public Long evaluate(Long x, Long y) {
		if (x == null || y == null) {
			return null;
		}
		return hash(x, y);
	}

	static long hash(long x, long y) {
		long code = 0;
		// Only bits 0 to 31 of each input are used. For example, x = 3 and y = 1 give the bits
		// 1,1,1 (x0, y0, x1), so the code is 7.
		for (int i = 0; i < 32; i++) {
			code |= ((x >>> i) & 1L) << (2 * i);
			code |= ((y >>> i) & 1L) << (2 * i + 1);
		}
		return code;
	}

	/** The x (even bits) or, with shift 1, the y (odd bits) of a Morton code. */
	static long unhash(long code, int shift) {
		long v = 0;
		for (int i = 0; i < 32; i++) {
			// The result always lies in 0 to 2^32-1, so a negative input to hash does not come
			// back as the same value.
			v |= ((code >>> (2 * i + shift)) & 1L) << i;
		}
		return v;
	}
}
