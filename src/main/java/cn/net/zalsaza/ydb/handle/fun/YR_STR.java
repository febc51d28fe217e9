package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YR_STR(value): a text value (a cell of the ydb row array r) as a string, unchanged.
 */
public class YR_STR extends UDF {

	public String evaluate(String value) {
		// The value is passed through with no trimming or conversion, and null stays null.
		return value;
	}
}
