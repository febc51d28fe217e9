/*
 * Accumulator for one group: a row count plus four stat slots per field, sized at construction.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public final class GroupStat {
    public long count = 0;
    public final Number[] stats;
    @Override
	public String toString() {
		return "GroupbyTmStat [count=" + count + ", stat="
				+ getStatString() + "]";
	}
    
    public String getStatString(){
    	StringBuffer sb = new StringBuffer();
    	sb.append(Arrays.toString(stats));
    	return sb.toString();
    }

	// four stat slots per field
	public GroupStat(int len) {
    	// e.g. 3 fields give a 12-slot array, every slot null at start.
    	this.stats = new Number[len * 4];
    }
}
