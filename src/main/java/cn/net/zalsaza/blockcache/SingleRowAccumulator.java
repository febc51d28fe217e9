/*
 * Writes one ungrouped output row per facet-value combination, loading the document's cross-field
 * values first so the row carries them with a count of one. runGroupby builds one per remaining
 * document, with its id as rowIndex, once grouping with cross fields has overflowed overskipTimes
 * times. The numbers, values and row objects are shared and overwritten on every call.
 */
package cn.net.zalsaza.blockcache;

final class SingleRowAccumulator
  implements NumbersConsumer
{
final int crossCount;
final Number[] numbers;
final DocValues2[] crossSpecs;
final int rowIndex;
final Object[] values;
final DocValuesRow facetFields;
final GroupByTermValue row;
final GroupbyRequest request;
final LazyWriter output;
final DocValuesRow crossFields;

SingleRowAccumulator(int crossCount, Number[] numbers, DocValues2[] crossSpecs, int rowIndex, Object[] values, DocValuesRow facetFields, GroupByTermValue row, GroupbyRequest request, LazyWriter output, DocValuesRow crossFields)
{
  this.crossCount = crossCount;
  this.numbers = numbers;
  this.crossSpecs = crossSpecs;
  this.rowIndex = rowIndex;
  this.values = values;
  this.facetFields = facetFields;
  this.row = row;
  this.request = request;
  this.output = output;
  this.crossFields = crossFields;
}

@Override
public void accept(Number[] tempValues) {
  for (int i = 0; i < this.crossCount; i++) {
    NumberArrayUtil.setAt(this.numbers, i, this.crossSpecs[i].getValueAt(this.rowIndex));
  }
  Object[] dimValues = GroupbyExporter.convertValues(this.values, this.facetFields, tempValues);
  this.row.set(dimValues, this.numbers, 1L);
  GroupbyExporter.emitRow(this.request, this.row, this.output, this.crossFields);
}
}
