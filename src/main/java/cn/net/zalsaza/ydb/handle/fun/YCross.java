package cn.net.zalsaza.ydb.handle.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDF;

/**
 * YCross(array1, array2): the cross product, every [element of array1, element of array2] pair in
 * order; a null array stays null.
 */
public class YCross extends UDF {

	public List<List<String>> evaluate(List<String> left, List<String> right) {
		if (left == null || right == null) {
			return null;
		}
		List<List<String>> pairs = new ArrayList<List<String>>();
		for (String l : left) {
			for (String r : right) {
				pairs.add(Arrays.asList(l, r));
			}
		}
		return pairs;
	}
}
