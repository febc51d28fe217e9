/*
 * Operators that Condition.create dispatches on; eqlt builds a <= test and eqgt a >= test.
 */
package cn.net.zalsaza.blockcache;

public enum Operator {
	eq,lt,gt,eqlt,eqgt,neq
}
