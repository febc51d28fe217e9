/*
 * Writes each facet-value combination it receives as its own output row with a count of one,
 * without grouping. runGroupby uses it for the remaining documents once grouping without cross
 * fields has overflowed too often.
 */
package cn.net.zalsaza.blockcache;

final class DirectRowAccumulator implements NumbersConsumer {
	final Object[] values;
	final DocValuesRow facetFields;
	final GroupByTermValue row;
	final Number[] numbers;
	final GroupbyRequest request;
	final LazyWriter output;
	final DocValuesRow crossFields;

	DirectRowAccumulator(Object[] values, DocValuesRow facetFields,
			GroupByTermValue row, Number[] numbers, GroupbyRequest request,
			LazyWriter output, DocValuesRow crossFields) {
		this.values = values;
		this.facetFields = facetFields;
		this.row = row;
		this.numbers = numbers;
		this.request = request;
		this.output = output;
		this.crossFields = crossFields;
	}

	@Override
	public void accept(Number[] tempValues) {
		// Converts into the shared values array, which every call overwrites.
		Object[] dimValues = GroupbyExporter.convertValues(this.values,
				this.facetFields, tempValues);
		this.row.set(dimValues, this.numbers, 1L);
		GroupbyExporter.emitRow(this.request, this.row, this.output,
				this.crossFields);
	}
}
