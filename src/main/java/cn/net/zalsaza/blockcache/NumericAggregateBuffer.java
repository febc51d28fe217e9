/*
 * Keeps a weighted count and one double for the sum, avg, max, min and count kinds. Each input row
 * has a key plus a semicolon-separated list of records. iterate takes the record whose first field
 * equals the key and reads the weight from field 1, the sum from field 2, the max from field 3 and
 * the min from field 4. merge folds in partial texts, and terminate divides the sum by the count
 * for avg.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.io.Text;

public class NumericAggregateBuffer implements AggregateBuffer {

	private long count;
	private double value;
	private final AggType aggType;
	
	public NumericAggregateBuffer(AggType aggType) {
		this.aggType=aggType;
		this.count=0;
		this.value=0d;
	}

	@Override
	public void reset() {
		count = 0;
		value = 0d;
	}

	@Override
	public String[] findRow(Object[] parameters) {
		// For example, key a with a,2,10,5,1;b,1,3,3,3 returns [a, 2, 10, 5, 1]; if no record
		// matches, the result is null.
		String buffBasic = String.valueOf(parameters[0]);
		String[] bufaBasic = String.valueOf(parameters[1]).split(";");
		for (String base : bufaBasic) {
			String[] rows = base.split(",");
			if (buffBasic.equals(rows[0]))
				return rows;
		}
		return null;
	}

	@Override
	public void iterate(Object[] parameters) {
		String[] stepRow = findRow(parameters);
		if(stepRow==null) return;
		// Records with a weight of zero or less are dropped, so iterate never lowers count.
		if(Double.parseDouble(stepRow[1])<=0) return;// 过滤
		if (aggType.equals(AggType.sum)||aggType.equals(AggType.avg)) {
			if (count == 0)
				value = Double.parseDouble(stepRow[2]);
			else
				value += Double.parseDouble(stepRow[2]);
		}
		if (aggType.equals(AggType.max)){
			if (count == 0)
				value = Double.parseDouble(stepRow[3]);
			else
				value = Math.max(Double.parseDouble(stepRow[3]),value);
		}
		if (aggType.equals(AggType.min)){
			if (count == 0)
				value = Double.parseDouble(stepRow[4]);
			else
				value = Math.min(Double.parseDouble(stepRow[4]),value);
		}
		// This adds the weight, not one; the sum is cast back to long, so a count of 1 plus a
		// weight of 2.7 gives 3.
		count += Double.parseDouble(stepRow[1]);
	}
	

	@Override
	public void merge(String partial) {
		String[] values = partial.split(",");
		double partialCount = Double.parseDouble(values[0]);
		double partialValue = Double.parseDouble(values[1]);
		if (aggType.equals(AggType.sum) || aggType.equals(AggType.avg)) {
			if (count == 0)
				value = partialValue;
			else
				value += partialValue;
		}
		if (aggType.equals(AggType.max)) {
			if (count == 0)
				value = partialValue;
			else if (partialCount > 0)
				value = Math.max(partialValue, value);
		}
		if (aggType.equals(AggType.min)) {
			if (count == 0)
				value = partialValue;
			else if (partialCount > 0)
				value = Math.min(partialValue, value);
		}
		count += partialCount;
	}

	@Override
	public Text partialResult() {
		return new Text(count + "," + value);
	}

	@Override
	public Object terminate() {
		if(aggType.equals(AggType.avg)){
			if (count <= 0)
				return 0d;
			else {
				return value / count;
			}
		}
		else if(aggType.equals(AggType.count)){
			return count;
		} 
		else return value;
	}

}
