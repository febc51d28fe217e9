/*
 * Matches when the two columns' keys at the doc are not equal.
 */
package cn.net.zalsaza.blockcache;

public class ObjectNotEqualCondition extends Condition {

	@Override
	public boolean matches(int outerdoc) {
		return !columns[0].getKey(outerdoc).equals(columns[1].getKey(outerdoc));
	}	
	
}
