/*
 * Matches when column 0's value at the doc, as a double, is greater or equal.
 */
package cn.net.zalsaza.blockcache;

public class NumericGreaterEqualCondition extends Condition {

	@Override
	public boolean matches(int outerdoc) {
		return columns[0].getValueAt(outerdoc).doubleValue() >= columns[1].getValueAt(outerdoc).doubleValue();
	}	
	
}
