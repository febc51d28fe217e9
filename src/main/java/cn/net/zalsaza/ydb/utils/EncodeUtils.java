package cn.net.zalsaza.ydb.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

import lombok.SneakyThrows;

/**
 * Reversible escaping of group values, so values joined with UniqConfig.GroupJoinString() can be
 * split apart again: the separator and '%' never appear in an encoded value.
 */
public class EncodeUtils {

	/**
	 * URL-encodes the value's string form in UTF-8; null becomes "null".
	 */
	@SneakyThrows
	public static String encode(Object value) {
		// URLEncoder also turns a space into '+', and URLDecoder turns '+' back into a space, so
		// the round trip holds.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * The inverse of encode, applied to each element.
	 */
	@SneakyThrows
	public static String[] decode(String[] values) {
		String[] rtn = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// A '%' that is not followed by two hex digits makes URLDecoder throw.
			rtn[i] = URLDecoder.decode(values[i], "UTF-8");
		}
		return rtn;
	}
}
