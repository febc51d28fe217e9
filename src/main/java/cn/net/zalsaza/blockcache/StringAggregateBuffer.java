/*
 * Tracks the greatest or least string, by String.compareTo, for maxString or minString, along with
 * a running weight. iterate reads the same semicolon-separated records as the numeric buffer,
 * taking field 3 for the max and field 4 for the min. merge folds in the count,value text from
 * partialResult, and terminate returns only the string.
 */
package cn.net.zalsaza.blockcache;

import org.apache.hadoop.io.Text;

public class StringAggregateBuffer implements AggregateBuffer {

	private String value;
	private double count;
	private final AggType aggType;

	public StringAggregateBuffer(AggType aggType) {
		this.aggType=aggType;
		this.value = "";
		count = 0;
	}

	@Override
	public void reset() {
		value = "";
		count = 0;
	}


	@Override
	public String[] findRow(Object[] parameters) {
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
		if (stepRow == null)
			return;
		if (Double.parseDouble(stepRow[1]) <= 0)
			return;// 过滤
		
		if (aggType.equals(AggType.maxString)){
			if (count == 0)
				value = stepRow[3];
			else
				value = String.valueOf(stepRow[3]).compareTo(value)<0?value:stepRow[3];
		}
		if (aggType.equals(AggType.minString)){
			if (count == 0)
				value = stepRow[4];
			else
				value = String.valueOf(stepRow[4]).compareTo(value)>0?value:stepRow[4];
		}
		count += Double.parseDouble(stepRow[1]);
	}

	@Override
	public void merge(String partial) {
		// The -1 limit keeps a trailing empty value, so 0.0, splits into [0.0, ""] instead of a
		// one-element array.
		String[] values = partial.split(",", -1);
		double partialCount = Double.parseDouble(values[0]);
		String partialValue =values[1];
		if (aggType.equals(AggType.maxString)) {
			if (count == 0)
				value = partialValue;
			else
				value = String.valueOf(partialValue).compareTo(value)<0?value:partialValue;
		}
		if (aggType.equals(AggType.minString)) {
			if (count == 0)
				value = partialValue;
			else if (partialCount > 0)
				value = String.valueOf(partialValue).compareTo(value)>0?value:partialValue;
		}
		count += partialCount;
	}

	@Override
	public Text partialResult() {
		return new Text(count + "," + value);
	}

	@Override
	public Object terminate() {
		return value;
	}

}
