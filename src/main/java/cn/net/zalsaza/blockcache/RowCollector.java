/*
 * Turns each entry of the group map, visited through ArrayListMap.each, into a GroupByTermValue
 * holding its decoded facet values, statistics and count. It appends each one to the list that
 * emitCombined then writes.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.ArrayList;

final class RowCollector implements ArrayListMap.Itera {
  final DocValuesRow facetFields;
  final ArrayList<GroupByTermValue> values;

  RowCollector(DocValuesRow facetFields, ArrayList<GroupByTermValue> values)
  {
    this.facetFields = facetFields;
    this.values = values;
  }

  @Override
  public void each(DocKey candKey, Object candItem) {
    collect(candKey, (GroupStat) candItem);
  }

  public void collect(DocKey candKey, GroupStat candItem) {
    Number[] candValues = candKey.numbers;
    // Each group gets a new array here, unlike the accumulators, which reuse one.
    Object[] dimValues = GroupbyExporter.convertValues(new Object[facetFields.fieldCount], facetFields, candValues);
    GroupByTermValue gbval = new GroupByTermValue(dimValues, candItem.stats, candItem.count);
    values.add(gbval);
  }
}
