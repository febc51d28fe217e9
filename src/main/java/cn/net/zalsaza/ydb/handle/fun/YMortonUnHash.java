package cn.net.zalsaza.ydb.handle.fun;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YMortonUnHash(code): the point [x, y] of a YMortonHash code; null stays null.
 */
public class YMortonUnHash extends UDF {

	public List<Long> evaluate(Long code) {
		if (code == null) {
			return null;
		}
		return Arrays.asList(YMortonHash.unhash(code, 0), YMortonHash.unhash(code, 1));
	}
}
