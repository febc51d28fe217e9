/*
 * One ORDER BY entry: the column or function text as written, and whether it sorts ascending.
 */
package cn.net.zalsaza.ydb.handle.adapter;

public class AdapterOrderby {
	public String rawname;
	public boolean isAsc;

	public AdapterOrderby(String rawname, boolean isAsc) {
		this.rawname = rawname;
		this.isAsc = isAsc;
	}

	@Override
	public String toString() {
		return "AdapterOrderby [rawname=" + rawname + ", isAsc=" + isAsc + "]";
	}
	
	
}
