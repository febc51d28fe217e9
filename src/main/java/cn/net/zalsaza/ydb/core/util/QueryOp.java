/*
 * Operator names that QueryCustomParser.CustFromQuery compares case-insensitively; only eq, neq
 * and custom_1000 are handled there.
 */
package cn.net.zalsaza.ydb.core.util;

public class QueryOp {

	public static String EQ  ="eq";
	 public static String NEQ  ="neq";
	 public static String GT_EQ  ="gteq";
	 public static String GT  ="gt";
	 public static String LT_EQ  ="lteq";
	 public static String LT  ="lt";
	 public static String NOT_IN  ="notin";
	 public static String IN  ="in";
	 public static String CUSTOM_1000  ="custom_1000";
}
