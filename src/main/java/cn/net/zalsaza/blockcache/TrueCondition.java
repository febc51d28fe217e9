/*
 * Matches every document; Condition.create returns it for operators outside the six it knows.
 */
package cn.net.zalsaza.blockcache;

public class TrueCondition extends Condition {
	@Override
	public boolean matches(int outerdoc) {
		return true;
	}	
}
