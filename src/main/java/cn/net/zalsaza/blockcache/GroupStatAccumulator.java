/*
 * Groups documents by facet values and folds each document's cross-field values into its group's
 * statistics; rows past the batch limit are written directly instead. runGroupby builds one per
 * document, passing the document id as rowIndex, and shares with it the batch counter, group map,
 * lookup key and overflow flag. When the flag is set after a document, the caller writes out and
 * clears the map.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class GroupStatAccumulator
  implements NumbersConsumer
{
final AtomicLong rowCounter;
final int batchSize;
final Object[] values;
final DocValuesRow facetFields;
final int crossCount;
final Number[] numbers;
final DocValues2[] crossSpecs;
final int rowIndex;
final GroupByTermValue row;
final GroupbyRequest request;
final LazyWriter output;
final DocValuesRow crossFields;
final ArrayListMap groups;
final DocKey groupKey;
final int maxGroups;
final AtomicBoolean overflow;

GroupStatAccumulator(AtomicLong rowCounter, int batchSize, Object[] values, DocValuesRow facetFields, int crossCount, Number[] numbers, DocValues2[] crossSpecs, int rowIndex, GroupByTermValue row, GroupbyRequest request, LazyWriter output, DocValuesRow crossFields, ArrayListMap groups, DocKey groupKey, int maxGroups, AtomicBoolean overflow)
{
  this.rowCounter = rowCounter;
  this.batchSize = batchSize;
  this.values = values;
  this.facetFields = facetFields;
  this.crossCount = crossCount;
  this.numbers = numbers;
  this.crossSpecs = crossSpecs;
  this.rowIndex = rowIndex;
  this.row = row;
  this.request = request;
  this.output = output;
  this.crossFields = crossFields;
  this.groups = groups;
  this.groupKey = groupKey;
  this.maxGroups = maxGroups;
  this.overflow = overflow;
}

@Override
public void accept(Number[] tempValues) {
  // past the batch size, the row is written out directly instead of grouped
  if (this.rowCounter.incrementAndGet() > this.batchSize)
  {
    Object[] dimValues = GroupbyExporter.convertValues(this.values, this.facetFields, tempValues);
    // Loads this document's cross-field values into the shared numbers array, so the row written
    // directly carries them with a count of one.
    for (int i = 0; i < this.crossCount; i++) {
      NumberArrayUtil.setAt(this.numbers, i, this.crossSpecs[i].getValueAt(this.rowIndex));
    }

    this.row.set(dimValues, this.numbers, 1L);
    GroupbyExporter.emitRow(this.request, this.row, this.output, this.crossFields);
    // Zeroing the counter begins a new batch of grouped documents.
    this.rowCounter.set(0L);
    this.output.flush();
    return;
  }
  GroupStat metrics = (GroupStat)this.groups.get(this.groupKey);
  if (metrics == null) {
    metrics = new GroupStat(this.crossCount);
    this.groups.put(DocKey.of(tempValues), metrics);
    metrics.count += 1L;

    // Folds this document's cross-field values into the new group's statistics; an existing group
    // is updated the same way below, after its count is raised.
    ScoreFiller.fillScores(metrics, this.rowIndex, this.crossSpecs);
    if (this.groups.size() >= this.maxGroups) {
      this.overflow.set(true);
    }
  } else {
    metrics.count += 1L;
    ScoreFiller.fillScores(metrics, this.rowIndex, this.crossSpecs);
  }
}
}
