package cn.net.zalsaza.ydb.jdbc;

/**
 * One parsed condition of a where clause: the column, the operator text and the value.
 */
public class ObjectExpression {

	private String columnname;
	/**
	 * The operator is kept as its text; nothing here checks it against a fixed set of operators.
	 */
	private String exp;
	private Object value;

	public String getColumnname() {
		return columnname;
	}

	public void setColumnname(String columnname) {
		this.columnname = columnname;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
