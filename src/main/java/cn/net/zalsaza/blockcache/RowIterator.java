/*
 * Walks a fixed array of rows one at a time, handing back null once the rows are used up.
 */
package cn.net.zalsaza.blockcache;

public class RowIterator {
	private Object[][] rows = new Object[0][];

	public RowIterator() {
		super();
		this.rows = new Object[0][];
		this.cursor=0;
	}

	public RowIterator(Object[][] rows) {
		super();
		this.rows = rows;
		this.cursor=0;
	}

	public void setRows(Object[][] rows) {
		this.rows = rows;
		this.cursor=0;
	}

	/**
	 * The cursor keeps growing past the end on repeated next calls; only setRows or a new instance
	 * resets it to 0.
	 */
	private int cursor = 0;

	// returns the current row, or null when exhausted, and always advances
	public Object[] next() {
		try{
			if (cursor >= rows.length) {
				return null;
			}
			return rows[cursor];
		}finally{
			cursor++;
		}
	}

}
