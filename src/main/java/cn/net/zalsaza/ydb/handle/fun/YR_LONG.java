package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YR_LONG(value): a text value (a cell of the ydb row array r),
 * parsed as the engine parses its bigint results (Utils); null stays null.
 */
public class YR_LONG extends UDF {

	public Long evaluate(String value) {
		// This uses the same parser as YdbArrayLongObjectInspector, so a cell reads the same
		// either way.
		return value == null ? null : Utils.parseDoubleToLong(value);
	}
}
