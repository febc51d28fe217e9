package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YR_DOUBLE(value): a text value (a cell of the ydb row array r),
 * parsed as the engine parses its double results (Utils); null stays null.
 */
public class YR_DOUBLE extends UDF {

	public Double evaluate(String value) {
		// This uses the same parser as YdbArrayDoubleObjectInspector, so a cell reads the same
		// either way.
		return value == null ? null : Utils.parseDouble(value);
	}
}
