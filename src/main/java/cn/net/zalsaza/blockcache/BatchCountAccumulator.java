/*
 * Counts documents per facet-value combination when there are no cross-field values to aggregate,
 * and writes rows past the batch limit straight to the output. runGroupby builds one per document
 * and shares with it the batch counter, group map, lookup key and overflow flag; it clears the
 * flag before each document and, when the flag is set afterwards, writes out and clears the map.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class BatchCountAccumulator
  implements NumbersConsumer
{
final AtomicLong rowCounter;
final int batchSize;
final Object[] values;
final DocValuesRow facetFields;
final GroupByTermValue row;
final Number[] numbers;
final GroupbyRequest request;
final LazyWriter output;
final DocValuesRow crossFields;
final ArrayListMap groups;
final DocKey groupKey;
final int groupSlots;
final int maxGroups;
final AtomicBoolean overflow;

BatchCountAccumulator(AtomicLong rowCounter, int batchSize, Object[] values, DocValuesRow facetFields, GroupByTermValue row, Number[] numbers, GroupbyRequest request, LazyWriter output, DocValuesRow crossFields, ArrayListMap groups, DocKey groupKey, int groupSlots, int maxGroups, AtomicBoolean overflow)
{
  this.rowCounter = rowCounter;
  this.batchSize = batchSize;
  this.values = values;
  this.facetFields = facetFields;
  this.row = row;
  this.numbers = numbers;
  this.request = request;
  this.output = output;
  this.crossFields = crossFields;
  this.groups = groups;
  this.groupKey = groupKey;
  this.groupSlots = groupSlots;
  this.maxGroups = maxGroups;
  this.overflow = overflow;
}

@Override
public void accept(Number[] tempValues) {
  // past the batch size, the row is written out directly instead of grouped
  if (this.rowCounter.incrementAndGet() > this.batchSize)
  {
    Object[] dimValues = GroupbyExporter.convertValues(this.values, this.facetFields, tempValues);
    this.row.set(dimValues, this.numbers, 1L);
    GroupbyExporter.emitRow(this.request, this.row, this.output, this.crossFields);
    // Zeroing the shared counter starts a new batch. With batchSize 4, calls one to four are
    // grouped, the fifth is written out, and the sixth counts as one again.
    this.rowCounter.set(0L);
    this.output.flush();
    return;
  }
  // The lookup uses the shared groupKey, while a new entry is stored under a key built from
  // tempValues by DocKey.of.
  GroupStat metrics = (GroupStat)this.groups.get(this.groupKey);
  if (metrics == null) {
    metrics = new GroupStat(this.groupSlots);
    this.groups.put(DocKey.of(tempValues), metrics);
    // Reaching maxGroups sets the flag that makes the caller flush the map; the entry just added
    // stays in it.
    metrics.count += 1L;if (this.groups.size() >= this.maxGroups) {
      this.overflow.set(true);
    }
  } else {
    metrics.count += 1L;
  }
}
}
