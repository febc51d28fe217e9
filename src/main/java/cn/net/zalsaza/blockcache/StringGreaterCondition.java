/*
 * Matches when column 0's key, taken through String.valueOf, sorts after column 1's.
 */
package cn.net.zalsaza.blockcache;

public class StringGreaterCondition extends Condition {

	@Override
	public boolean matches(int outerdoc) {
		return String.valueOf(columns[0].getKey(outerdoc)).compareTo(String.valueOf(columns[1].getKey(outerdoc))) > 0;
	}	
	
}
