/*
 * Runs a group-by export over a DocSet for one leaf reader. runGroupby picks a per-document
 * accumulator and feeds it each document's facet values through DocValuesRow.collect. It drains
 * the shared group map to the LazyWriter whenever the map fills, and once more at the end.
 * emitCombined writes the map through RowCollector and emitRows, while emitRow writes single
 * ungrouped rows for the accumulators; both fill each requested column according to its
 * AggregateType.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.ArrayListMap;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

/**
 * Streams group-by results for one leaf reader to a LazyWriter, grouping documents in bounded
 * batches and falling back to one row per document when grouping keeps overflowing.
 */
public class GroupbyExporter {
  private static Logger logger = Logger.getLogger("ExportGroupby");

  /**
   * Writes one output line for a single row, one value per request column in order. countall uses
   * the row count, and the numeric aggregates read the given cross-field slot. maxString and
   * minString turn the stored extreme back into a key through that cross field's toKey. groupby
   * and any other type read the dimension value.
   */
  public static void emitRow(GroupbyRequest request, GroupByTermValue r,
      LazyWriter sink, DocValuesRow crossFiels)
  {
    Object[] values = new Object[request.columns.length];
    int index = 0;
    for (AggregateSpec column : request.columns) {
      switch (column.type) {
        case countall:
          values[index] = r.getCount();
          break;
        case count:
          values[index] = r.getCountStat(column.column,
              null);
          break;
        case sum:
          values[index] = r.getSum(column.column, null);
          break;
        case max:
          values[index] = r.getMax(column.column, null);
          break;
        case min:
          values[index] = r.getMin(column.column, null);
          break;
        case maxString:
          values[index] = crossFiels.values[column.column]
                              .toKey(r.getMax(column.column, null));
          break;
        case minString:
          values[index] = crossFiels.values[column.column]
                              .toKey(r.getMin(column.column, null));
          break;
        case avg:
          values[index] = r.getAvg(column.column, null);
          break;
        case groupby:
        default:
          values[index] = r.getValue(column.column, null);
          break;
      }
      index++;
    }
    sink.write(values, request.joinChar, request.nullString);
  }

  /**
   * Writes one line per grouped row, like emitRow but with different formatting: countall becomes
   * a string, min goes through Utils.FormatToString, and string extremes use formatValueWith with
   * the request's null string instead of toKey.
   */
  public static void emitRows(GroupbyRequest request,
      ArrayList<GroupByTermValue> rows, LazyWriter sink, DocValuesRow crossFiels)
  {
    for (GroupByTermValue r : rows) {
      Object[] values = new Object[request.columns.length];
      int index = 0;
      for (AggregateSpec column : request.columns) {
        switch (column.type) {
          case countall:
            values[index] = String.valueOf(r.getCount());
            break;
          case count:
            values[index] = r.getCountStat(column.column, null);
            break;
          case sum:
            values[index] = r.getSum(column.column, null);
            break;
          case max:
            values[index] = r.getMax(column.column, null);
            break;
          case min:
            values[index] = Utils.FormatToString(r.getMin(column.column, null));
            break;
          case maxString:
            values[index] = crossFiels.values[column.column].formatValueWith(
                r.getMax(column.column, null), request.nullString);
            break;
          case minString:
            values[index] = crossFiels.values[column.column].formatValueWith(
                r.getMin(column.column, null), request.nullString);
            break;
          case avg:
            values[index] = r.getAvg(column.column, null);
            break;
          case groupby:
          default:
            values[index] = r.getValue(column.column, null);
            break;
        }
        index++;
      }
      sink.write(values, request.joinChar, request.nullString);
    }
    if (RateLimiters.getInstance().primaryRate.allowlog())
      logger.info("send:" + rows.size() + "\t" + sink.getPosition().get());
  }

  /**
   * Converts every entry of the group map into a GroupByTermValue via RowCollector, then writes
   * them all with emitRows; the caller clears the map afterwards.
   */
  public static void emitCombined(
      ArrayListMap<GroupStat> common_groups, DocValuesRow facetFields,
      DocValuesRow crossFields2, LazyWriter sink, GroupbyRequest request)
  {
    ArrayList<GroupByTermValue> values = new ArrayList<GroupByTermValue>(
        common_groups.size());
    RowCollector collector = new RowCollector(facetFields, values);
    common_groups.each(collector);
    if (RateLimiters.getInstance().secondaryRate.allowlog())
      logger.info("sendCombine:" + values.size() + "\t"
          + sink.getPosition().get() + "\t"
          + common_groups.size() + "\t" + common_groups.printDebug());
    emitRows(request, values, sink, crossFields2);
  }

  /**
   * Returns counts and timing only; the rows themselves are written to sink as they are produced.
   * The sink's position also serves as the document limit: each loop increments it whenever
   * another document remains, and the loop stops once it passes maxDocsetSize.
   */
  public static HashMap<String, Object> runGroupby(
      LazyWriter sink, YdbLeafReader reader,
      SolrParams params, IndexSchema schema, DocSet s, String shard,
      String debugMessage, long[] timeStamps)
  {
    long begin = System.currentTimeMillis();
    BlockCacheStats.onStatBits(s.size());
    long maxDocsetSize = params.getLong("export.max.return.docset.size",
        UniqConfig.INSTANCE().YDB_Export_MAX_ROW());
    int perfactReturnItems = params.getInt(
        "ydb.request.groupby.topmaps.maxgroups", UniqConfig.INSTANCE()
            .ShardMaxGroups().intValue());
    int topnTermCnt = params.getInt("ydb.request.singlefield.term.cnt", 0);
    int quickLogBits = params.getInt("ydb.request.quickstat.bits.cnt",
        SkipConfig.defaultBitsCount);
    String[] facetFieldNames = params.getParams(FacetParams.FACET_FIELD);

    String[] crossFieldNames = params.getParams("facet.cross.fl");
    AtomicLong idx = new AtomicLong(0);
    // A batch defaults to twice the group limit. With a limit of 1000, 2000 accept calls are
    // grouped before one is written out directly.
    final int batchSize = params.getInt(
        "ydb.request.groupby.topmaps.batch", perfactReturnItems * 2);
    DocValuesRow facetFields = new DocValuesRow(facetFieldNames,
        reader.parent, schema, reader, reader.contex.reader(), params);
    DocValuesRow crossFields = new DocValuesRow(crossFieldNames,
        reader.parent, schema, reader, reader.contex.reader(), params);

    GroupbyRequest request = new GroupbyRequest(params, crossFields);

    int countCrossFields = crossFieldNames.length;
    int facetFieldsCnt = facetFields.fieldCount;
    DocValues2[] crossFieldsValues = crossFields.values;
    Number[] tmpFacetValues = new Number[facetFieldsCnt];
    // tmpFacetValues is handed to collect for each document and tmpKey wraps it, so the
    // accumulators can look up groups without building a new key.
    DocKey tmpKey = new DocKey(tmpFacetValues);

    // Shared group map, sized by the group limit, filled by the accumulators and drained by
    // emitCombined.
    ArrayListMap<GroupStat> common_groups =
        new ArrayListMap<GroupStat>(GroupStat.class,
            perfactReturnItems);

    // With facet fields, documents are grouped one at a time; without them, every matching
    // document falls into a single group.
    if (facetFields.singleCount != 0) {
      int times = UniqConfig.INSTANCE().overskipTimes();
      // cv is reused for every directly written row and has four slots per cross field.
      Number[] cv = new Number[countCrossFields * 4];
      boolean isForbidCombine = false;
      Object[] values = new Object[facetFieldsCnt];
      Number[] tmp = new Number[facetFieldsCnt];
      GroupByTermValue r = new GroupByTermValue();
      AtomicBoolean isOverSize = new AtomicBoolean(false);
      DocIterator it = s.iterator();
      // When cross fields exist, each group also gathers statistics through GroupStatAccumulator;
      // otherwise BatchCountAccumulator only counts.
      if (crossFields.singleCount != 0) {
        int index = 0;
        while (it.hasNext()
            && sink.getPosition().incrementAndGet() <= maxDocsetSize) {

          GroupStatAccumulator collector;
          int id = it.nextDoc();
          collector = new GroupStatAccumulator(idx, batchSize, values,
              facetFields, countCrossFields, cv, crossFieldsValues, id,
              r, request, sink, crossFields, common_groups, tmpKey,
              perfactReturnItems, isOverSize);
          // Clearing the flag before each document means a set flag afterwards shows that this
          // document filled the group map.
          isOverSize.set(false);
          facetFields.collect(id, tmpFacetValues, collector);
          if (!isOverSize.get()) continue;
          index++;
          logger.info("exportGroupby set overtimes:" + index + ","
              + idx.get() + "," + common_groups.size());
          // On overflow, the batch counter is zeroed and the full map is written out and cleared,
          // so grouping continues with an empty map.
          idx.set(0L);
          emitCombined(common_groups, facetFields, crossFields, sink,
              request);
          common_groups.clear();
          sink.flush();
          // too many overflowing batches: stop grouping the rest of the docs
          if (index >= times) {
            isForbidCombine = true;
            break;
          }
        }

        // After overskipTimes overflows, each remaining document is written as its own row with
        // its cross-field values and a count of one.
        if (isForbidCombine) {
          while (it.hasNext()
              && sink.getPosition().incrementAndGet() <= maxDocsetSize) {
            int id = it.nextDoc();
            SingleRowAccumulator collector = new SingleRowAccumulator(
                countCrossFields, cv, crossFieldsValues, id,
                values, facetFields, r, request, sink, crossFields);
            facetFields.collect(id, tmp, collector);
          }
        }
      } else {
        // Same flow as above but without statistics; forbidCombine and overTimes play the roles of
        // isForbidCombine and index.
        AtomicBoolean forbidCombine = new AtomicBoolean(false);
        AtomicLong overTimes = new AtomicLong(0L);
        while (it.hasNext() && sink.getPosition().incrementAndGet() <= maxDocsetSize) {
          int rowId = it.nextDoc();
          BatchCountAccumulator collector = null;
          isOverSize.set(false);
          collector = new BatchCountAccumulator(idx, batchSize, values,
              facetFields, r, cv, request, sink, crossFields, common_groups,
              tmpKey, countCrossFields, perfactReturnItems, isOverSize);

          facetFields.collect(rowId, tmpFacetValues, collector);
          if (!isOverSize.get()) continue;
          overTimes.incrementAndGet();
          logger.info("exportGroupby set overtimes:" + overTimes.get() + ","
              + idx.get() + "," + common_groups.size());
          idx.set(0L);
          emitCombined(common_groups, facetFields, crossFields, sink,
              request);
          common_groups.clear();
          sink.flush();
          // too many overflowing batches: stop grouping the rest of the docs
          if (overTimes.get() >= times) {
            forbidCombine.set(true);
            logger.info("exportGroupby isForbidCombine=true overtimes:" + overTimes);
            break;
          }
        }

        // After the overflow limit, the remaining documents are written as rows with their facet
        // values and a count of one.
        if (forbidCombine.get()) {
          while (it.hasNext()
              && sink.getPosition().incrementAndGet() <= maxDocsetSize) {
            DirectRowAccumulator collector = new DirectRowAccumulator(values,
                facetFields, r, cv, request, sink, crossFields);
            facetFields.collect(it.nextDoc(), tmp, collector);
          }
        }
      }
    } else if (s.size() > 0) {
      // Without facet fields, the whole DocSet is one group counted by its size. Its cross-field
      // statistics come from ScoreFiller.fillMatches, using the term count and quickstat bit
      // settings read above.
      GroupStat entries = new GroupStat(countCrossFields);
      common_groups.put(DocKey.of(tmpFacetValues), entries);
      entries.count += s.size();
      if (crossFields.singleCount > 0) {
        ScoreFiller.fillMatches(reader, schema, entries, s, crossFields,
            topnTermCnt, quickLogBits);
      }
    }
    // Writes whatever groups remain after the loops, or the single group built above.
    if (common_groups.size() > 0) {
      emitCombined(common_groups, facetFields, crossFields, sink, request);
      common_groups.clear();
      sink.flush();
    }
    return buildResult(begin, params, s, shard, debugMessage, timeStamps);
  }

  /**
   * Builds the result from the size of s and a debug message in one of three forms. The message
   * carries full detail when ydb.debug.shard.detail is true. It gets a notice prefix and the
   * timestamps when the first timestamp lies more than 5000 ms before now. Otherwise it holds only
   * shard, count, timing summary and elapsed time.
   */
  private static HashMap<String, Object> buildResult(long begin,
      SolrParams params, DocSet s, String shard, String debugMessage,
      long[] timeStamps)
  {
    RecordCount recordCount = new RecordCount();
    TimingInfo ti = new TimingInfo();
    ti.setDefaultLimit(10);
    recordCount.addCount(s.size());
    long now = System.currentTimeMillis();
    if (params.getBool("ydb.debug.shard.detail", false)) {
      recordCount.addDebugMessage(shard + "@" + recordCount.getCount()
          + "@" + ti.getSummary() + "@" + (now - begin) + "@" + debugMessage
          + "@" + new org.json.JSONArray(
              Arrays.asList(timeStamps)).toString());
    }
    else if ((timeStamps != null) && (timeStamps.length > 0)
        && (now - timeStamps[0] > 5000)) {
      recordCount.addDebugMessage("notice:" + shard + "@"
          + recordCount.getCount() + "@" + ti.getSummary() + "@"
          + (now - begin) + "@" + debugMessage + "@"
          + new org.json.JSONArray(
              Arrays.asList(timeStamps)).toString());
    } else {
      recordCount.addDebugMessage(shard + "@" + recordCount.getCount()
          + "@" + ti.getSummary() + "@" + (now - begin));
    }
    // Rows have already gone to the sink, so list is always an empty array.
    ArrayList<Object> alRows = new ArrayList<Object>();

    HashMap<String, Object> ret = new HashMap<String, Object>();
    ret.put("count", ti.toArray());
    ret.put("doccount", recordCount.toArray());
    ret.put("list", alRows.toArray(new Object[alRows.size()]));
    return ret;
  }

  /**
   * Fills values in place from the first tempValues.length numbers, turning each into a key
   * through the matching facet field. A missing field, or any throwable from toKey, leaves null at
   * that position. The same array is returned, so callers that reuse one array see it overwritten
   * on each call.
   */
  public static Object[] convertValues(Object[] values, DocValuesRow fields,
      Number[] tempValues)
  {
    for (int i = 0; i < tempValues.length; i++) {
      DocValues2 item = fields.values[i];
      if (item != null) {
        try {
          values[i] = item.toKey(tempValues[i]);
        } catch (Throwable e) {
          logger.error("tmvalue", e);
          values[i] = null;
        }
      } else {
        values[i] = null;
      }
    }
    return values;
  }
}
