/*
 * Matches when both columns' values at the doc are equal as doubles.
 */
package cn.net.zalsaza.blockcache;

public class NumericEqualCondition extends Condition {

	@Override
	public boolean matches(int outerdoc) {
		return columns[0].getValueAt(outerdoc).doubleValue() == columns[1].getValueAt(outerdoc).doubleValue();
	}	
	
}
