/*
 * Holds one grouped result row, its key values, a flat statistics array and a row count, and
 * merges rows sharing a key. Stats sit four per field as sum, max, min, count, so field i starts
 * at index 4*i; merge folds these slots and the getters read them back with fallbacks.
 * toObjectArray and the Object[] constructor turn a row into a three-element array and back.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class GroupByTermValue {
	
	@Override
	public String toString() {
		return "\nGroupbyTermValue [key=" + Arrays.toString(values) + ", stat="
				+ Arrays.toString(stats) + ", count=" + count + "]";
	}

	private Object[] values = null;
	private Number[] stats = null;
	private long count = 0;
	private static final int FIELD_COUNT = 2;
	public Object[] getValues() {
		return values;
	}
	
	/**
	 * Null entries come out as the string "null".
	 */
	public String[] getValueStrings(){
		Object[] vs = this.getValues();
		String[] ss = new String[vs.length];
		for(int i = 0; i < vs.length; i++){
			ss[i] = String.valueOf(vs[i]);
		}
		return ss;
	}

	public GroupByTermValue(Object[] k, Number[] stats2, long count2) {
		this.values = k;
		this.stats = stats2;
		this.count = count2;
	}
	
	public void set(Object[] k, Number[] stats2, long count2) {
		this.values = k;
		this.stats = stats2;
		this.count = count2;
	}
	
	public GroupByTermValue() {
	}
	
	/**
	 * Expects the layout toObjectArray produces: values, stats, then a boxed Long count.
	 */
	public GroupByTermValue(Object[] d){
		this.values = (Object[])d[0];
		this.stats = (Number[])d[1];
		this.count = (Long)d[2];
	}

	public Object[] toObjectArray(){
		return new Object[]{this.values, stats, count};
	}
	
	public String getString(int idx) {
		// An index past the end and a null entry both map to NULL_STRING.
		if (values.length > idx && values[idx] != null){
			return String.valueOf(values[idx]);
		}
		return YdbDocValues.NULL_STRING;
	}
	
	public Object getValue(int idx, Object absent) {
		// Only bounds are checked; a stored null is returned as is, not replaced by absent.
		if (values.length > idx){
			return values[idx];
		}
		return absent;
	}

	public void setValues(Object[] k) {
		this.values = k;
	}

	public Number[] getStats() {
		return stats;
	}

	public void setStats(Number[] stats) {
		this.stats = stats;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
	
	public void merge(GroupByTermValue o) {
		// The other row's key values are adopted only when this row has none.
		if (values == null) {
			this.values = o.values;
		}
		this.count += o.count;
		mergeStats(o);
		
	}
	
	// each field holds four stats in a row: sum, max, min, count
	private void mergeStats(GroupByTermValue o){
		if(o.stats == null) return ;
		if(this.stats == null){
			// A fresh array is sized from the other row so the copy branch below has slots to
			// fill.
			this.stats = new Number[o.stats.length];
		}
		// Field count comes from this array's length, e.g. 12 slots give 3 fields.
		int groups = this.stats.length >> 2;
		for(int i = 0; i < groups; i++){
            int offset = i << 2;
            int firstIdx = offset;
            int lastIdx = offset + 3;
            // A null count slot in the other row means it holds nothing for this field, so the
            // field is skipped.
            if(o.stats[lastIdx] == null) continue;
            // If this row has no count yet all four slots are copied; otherwise sum and count add
            // and max and min fold, so ours [10,5,1,3] with theirs [4,7,0,2] gives [14,7,0,5].
            if(this.stats[lastIdx] == null){
                this.stats[firstIdx + 0] = o.stats[firstIdx + 0];
                this.stats[firstIdx + 1] = o.stats[firstIdx + 1];
                this.stats[firstIdx + 2] = o.stats[firstIdx + 2];
                this.stats[firstIdx + 3] = o.stats[firstIdx + 3];
            }else{
            	this.stats[firstIdx + 0] = NumberOps.add(this.stats[firstIdx + 0], o.stats[firstIdx + 0]);
            	this.stats[firstIdx + 1] = NumberOps.max(o.stats[firstIdx + 1], this.stats[firstIdx + 1]);
            	this.stats[firstIdx + 2] = NumberOps.min(o.stats[firstIdx + 2], this.stats[firstIdx + 2]);
            	this.stats[firstIdx + 3] = NumberOps.add(this.stats[firstIdx + 3], o.stats[firstIdx + 3]);
            }
		}
	}
	
	private Number statAt(int fieldIdx,  int offset){
		// Returns Integer 0, not null, when stats are missing or the field lies past the end, so
		// callers then get 0 instead of their absent value.
		if(stats == null) return 0;
		
		int pos = fieldIdx << 2;
		if (stats.length <= pos){
			return 0;
		}
		return stats[pos + offset];
	}
	
	private Number firstNonNull(Number a, Number b){
		return a != null ? a: b;
	}
	
	public Number getSum(int fieldIdx, Number absent){
		return firstNonNull(statAt(fieldIdx, 0), absent);
	}
	
	public Number getMax(int fieldIdx, Number absent){
		return firstNonNull(statAt(fieldIdx, 1), absent);
	}
	
	public Number getMin(int fieldIdx, Number absent){
		return firstNonNull(statAt(fieldIdx, 2), absent);
	}
	
	public Number getCountStat(int fieldIdx, Number absent){
		return firstNonNull(statAt(fieldIdx, 3), absent);
	}
	
	public Number getAvg(int fieldIdx, Number absent){
		// e.g. sum 14 and count 5 give 2.8; a missing sum counts as 0.0, and a null or zero count
		// returns absent.
		Number countState = this.getCountStat(fieldIdx, null);
		if (countState == null || countState.longValue() == 0) return absent;
		return this.getSum(fieldIdx, (double)0).doubleValue() / countState.longValue();
	}
	
}
