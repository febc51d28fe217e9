package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YMortonHashDistance(code1, code2): the straight-line distance between the points of two
 * YMortonHash codes; null if either is null.
 */
public class YMortonHashDistance extends UDF {

	public Double evaluate(Long code1, Long code2) {
		if (code1 == null || code2 == null) {
			return null;
		}
		// The coordinates fit in 32 bits, so the long difference cannot overflow. The codes of
		// (0,0) and (3,4) are 5 apart.
		double dx = YMortonHash.unhash(code1, 0) - YMortonHash.unhash(code2, 0);
		double dy = YMortonHash.unhash(code1, 1) - YMortonHash.unhash(code2, 1);
		return Math.sqrt(dx * dx + dy * dy);
	}
}
