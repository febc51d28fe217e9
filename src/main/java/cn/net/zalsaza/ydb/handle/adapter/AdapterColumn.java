/*
 * Describes one selected column: its text as written and an alias with no parentheses or stars.
 * For count, sum, max, min or avg it also holds the argument field and statistic type; otherwise
 * the text itself is the field, typed nonstat. Equality and hash cover all four fields.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import java.util.concurrent.atomic.AtomicLong;

public class AdapterColumn {


	public String rawname;
	public String alias;
	public String realField;
	public ColumnSet.StatType tp;
	
	
	
	public String toString() {
		return "AdapterColumn [rawname=" + rawname + ", alias=" + alias + ", realField=" + realField + ", tp=" + tp
				+ "]";
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result + ((rawname == null) ? 0 : rawname.hashCode());
		result = prime * result + ((realField == null) ? 0 : realField.hashCode());
		result = prime * result + ((tp == null) ? 0 : tp.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdapterColumn other = (AdapterColumn) obj;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (rawname == null) {
			if (other.rawname != null)
				return false;
		} else if (!rawname.equals(other.rawname))
			return false;
		if (realField == null) {
			if (other.realField != null)
				return false;
		} else if (!realField.equals(other.realField))
			return false;
		if (tp != other.tp)
			return false;
		return true;
	}



	/**
	 * Each call draws two counter values, even when the name has no parentheses. Every "(" shares
	 * the first value and every ")" the second. Example with the counter at 4: count(*) becomes
	 * count(_all_), then count5__all_), then count5__all__6.
	 */
	public AdapterColumn(String raw, String a, AtomicLong aliasAtomic) {
		this.rawname = raw;
		this.alias = a.replaceAll("\\*", "_all_")
				.replaceAll("\\(", "" + aliasAtomic.incrementAndGet() + "_")
				.replaceAll("\\)", "_" + aliasAtomic.incrementAndGet() + "");
		
		String p=null;
		p = ColumnSet.getMatch("count", this.rawname);
		if (p != null) {
			this.realField = p;
			this.tp = ColumnSet.StatType.count;
		}
		// When several patterns match, the last one checked wins, and avg is checked last.
		p = ColumnSet.getMatch("sum", this.rawname);
		if (p != null) {
			this.realField = p;
			this.tp = ColumnSet.StatType.sum;
		}
		p = ColumnSet.getMatch("max", this.rawname);
		if (p != null) {
			this.realField = p;
			this.tp = ColumnSet.StatType.max;
		}
		p = ColumnSet.getMatch("min", this.rawname);
		if (p != null) {
			this.realField = p;
			this.tp = ColumnSet.StatType.min;
		}
		p = ColumnSet.getMatch("avg", this.rawname);
		if (p != null) {
			this.realField = p;
			this.tp = ColumnSet.StatType.avg;
		}
		
		if (this.realField == null) {
			this.realField = this.rawname;
			this.tp = ColumnSet.StatType.nonstat;
		}
	
		
	}

	
}
