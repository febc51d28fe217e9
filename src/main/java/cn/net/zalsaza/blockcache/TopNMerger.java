package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.zip.CRC32;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

/**
 * Builds and merges select top-N results, the select-side counterpart of ResultAggregator. Stage 1
 * picks the best offset+limit documents of every segment as TermCrcValue entries (the segment's crc
 * and the doc id, plus the sort values as text) and merges them in TermCrcValueComparator order;
 * its result map holds "count" (a RecordCount array) and "list", the shape export results share.
 * The stage-1 readers are kept in SelectTopNCache, so stage 2 can fetch the chosen rows from the
 * same segments: crcList sends the chosen crcs, collect returns their rows keyed by LongArrayKey2,
 * and buildResult lines the rows up in stage-1 order.
 */
public class TopNMerger {
	private static Logger log = Logger.getLogger("SelectTopN");

	public static int cacheSize() {
		return SelectTopNCache.getInstance().cache.size();
	}

	/**
	 * Keeps a shard's readers under mdrill.crc.key.set for stage 2.
	 */
	public void prepareReaders(String path, SolrParams param, YdbLeafReader[] readers) {
		// Stage 2 finds these readers only if it sends the same path and this key's value as
		// mdrill.crc.key.get. A later put under the same key replaces the readers.
		SelectTopNCache.getInstance().cache.put(
				Utils.pathToString(new Path(path)) + "@" + param.get("mdrill.crc.key.set"), readers);
	}

	/**
	 * Reads with mdrill.crc.key.get; null when stage 1 kept nothing under that key or it expired.
	 */
	public YdbLeafReader[] loadReaders(String path, SolrParams param) {
		return SelectTopNCache.getInstance().cache.get(
				Utils.pathToString(new Path(path)) + "@" + param.get("mdrill.crc.key.get"));
	}

	/**
	 * Names a segment across the cluster: host, reader position, searcher and shard path.
	 */
	static long segmentCrc(YdbLeafReader reader) {
		CRC32 crc = new CRC32();
		// Stage 2 matches docs by this crc, so it must see the same host, reader position,
		// searcher and path as stage 1 did.
		crc.update(String.valueOf(SearchUtils.getAddress() + "@" + reader.index + "@"
				+ reader.parent.getKey() + "@" + reader.root).getBytes());
		return crc.getValue();
	}

	private static int outCount(SolrParams p) {
		// A negative offset counts as 0. Offset 20 with limit 10 keeps 30 entries, because only
		// the final merge cuts the offset.
		return Math.max(0, p.getInt("facet.cross.offset", 0)) + p.getInt("facet.cross.limit", 100);
	}

	/**
	 * Stage 1 for one segment. With in-segment sort fields the docs are ranked by their raw values
	 * (string ords keep term order within a segment); without, the first offset+limit docs are
	 * taken.
	 */
	public HashMap<String, Object> selectTopN(YdbLeafReader reader, SolrParams p,
			IndexSchema schema, DocSet docs, String shardName, String clientTag, long[] timelist,
			long selectTime) {
		long stime = System.currentTimeMillis();
		BlockCacheStats.onStatBits(docs.size());
		// The queue needs a capacity of at least 1; PriorityQueue rejects 0. So a limit of 0 or
		// less still keeps one row.
		int outcount = Math.max(1, outCount(p));
		SortSpec sp = new SortSpec(p, schema);
		long crc = segmentCrc(reader);
		RecordCount recordCount = new RecordCount();
		// The count covers every doc in the set, not just the rows kept.
		recordCount.addCount(docs.size());
		ArrayList<TermCrcValue> rows = new ArrayList<TermCrcValue>();
		DocIterator it = docs.iterator();
		if (sp.sortInSegment) {
			DocValuesRow dvr = new DocValuesRow(sp.sortFields, reader.parent, schema, reader,
					reader.contex.reader(), p);
			DocValues2[] dvs = dvr.values;
			int n = dvs.length;
			// The order is reversed so the head is the worst kept row, the one a new doc has to
			// beat.
			PriorityQueue<TermNum> queue = new PriorityQueue<TermNum>(outcount,
					Collections.reverseOrder(sp.termNumComparator));
			Number[] numt = new Number[n];
			// probe shares numt, so it always holds the current doc's values. Its id of -1 is
			// never stored.
			TermNum probe = new TermNum(-1, numt);
			while (it.hasNext()) {
				int doc = it.nextDoc();
				for (int k = 0; k < n; k++) {
					numt[k] = dvs[k].getValueAt(doc);
				}
				if (queue.size() < outcount) {
					// numt is cloned because it is overwritten for the next doc.
					queue.add(new TermNum(doc, numt.clone()));
				} else if (sp.termNumComparator.compareNumRows(queue.peek(), probe) > 0) {
					// This branch runs only when the current doc sorts ahead of the worst kept
					// row. The add comes before the poll, so the queue briefly holds outcount+1
					// rows.
					queue.add(new TermNum(doc, numt.clone()));
					queue.poll();
				}
			}
			// The queue iterates in heap order; the rows are sorted further down.
			for (TermNum tn : queue) {
				String[] cmp = new String[n];
				for (int k = 0; k < n; k++) {
					// Values become text here, so merges across segments compare text rather than
					// segment-local ords.
					cmp[k] = dvs[k].formatValue(tn.values[k]);
				}
				rows.add(new TermCrcValue(new long[] { crc, tn.docId }, cmp));
			}
		} else {
			// Without sort fields, the first outcount docs in the set's iteration order are kept.
			while (it.hasNext() && rows.size() < outcount) {
				rows.add(new TermCrcValue(new long[] { crc, it.nextDoc() }, new String[0]));
			}
		}
		// The rows are sorted so a segment's list is already in merge order.
		Collections.sort(rows, sp.termCrcComparator);
		long etime = System.currentTimeMillis();
		if (p.getBool("ydb.debug.shard.detail", false)) {
			recordCount.addDebugMessage(shardName + "@" + recordCount.getCount() + "@"
					+ (etime - stime) + "@" + selectTime + "@" + clientTag + "@"
					+ Arrays.toString(timelist));
		} else if (timelist != null && timelist.length > 0 && etime - timelist[0] > 5000) {
			// A request more than 5000 ms past timelist[0] gets the full detail line, marked
			// "notice:", even without the debug flag.
			recordCount.addDebugMessage("notice:" + shardName + "@" + recordCount.getCount() + "@"
					+ (etime - stime) + "@" + selectTime + "@" + clientTag + "@"
					+ Arrays.toString(timelist));
		} else {
			recordCount.addDebugMessage(shardName + "@" + recordCount.getCount() + "@"
					+ (etime - stime));
		}
		// Start 0 keeps the offset entries. Only mergeStage1 drops them, so they are not lost at
		// the segment or shard level.
		return toResult(recordCount, rows, 0);
	}

	private static HashMap<String, Object> toResult(RecordCount recordCount,
			ArrayList<TermCrcValue> rows, int start) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		for (int i = start; i < rows.size(); i++) {
			list.add(rows.get(i).toArray());
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("count", recordCount.toArray());
		result.put("list", list.toArray(new Object[list.size()]));
		return result;
	}

	/**
	 * Merges "count"/"list" results (stage-1 segment or shard results, or export results, whose
	 * lists are empty) and keeps the best offset+limit entries, in order.
	 */
	public HashMap merge(List<?> results, SolrParams p, IndexSchema schema) {
		return mergeRows(results, p, schema, 0);
	}

	/**
	 * Like merge, then drops the first facet.cross.offset entries; the workers are asked with offset
	 * 0, so only the final merge skips anything.
	 */
	public HashMap<String, Object> mergeStage1(List<HashMap<String, Object>> results,
			SolrParams p, IndexSchema schema) {
		return mergeRows(results, p, schema, Math.max(0, p.getInt("facet.cross.offset", 0)));
	}

	private HashMap<String, Object> mergeRows(List<?> results, SolrParams p, IndexSchema schema,
			int start) {
		// This is the same cap as stage 1, so every merge level keeps offset+limit entries.
		int limit = Math.max(1, outCount(p));
		SortSpec sp = new SortSpec(p, schema);
		RecordCount recordCount = new RecordCount();
		PriorityQueue<TermCrcValue> queue = new PriorityQueue<TermCrcValue>(limit,
				Collections.reverseOrder(sp.termCrcComparator));
		for (Object o : results) {
			// A null result is skipped and counts toward nothing.
			if (o == null) {
				continue;
			}
			Map r = (Map) o;
			Object[] count = (Object[]) r.get("count");
			if (count != null) {
				recordCount.merge(new RecordCount(count));
			}
			Object[] list = (Object[]) r.get("list");
			if (list != null) {
				for (Object v : list) {
					SearchUtils.offerTopK(new TermCrcValue((Object[]) v), queue, limit,
							sp.termCrcComparator);
				}
			}
		}
		// The queue is copied and sorted because PriorityQueue does not iterate in sorted order.
		ArrayList<TermCrcValue> rows = new ArrayList<TermCrcValue>(queue);
		Collections.sort(rows, sp.termCrcComparator);
		// With offset 20 and limit 10, 30 entries are kept, the first 20 are dropped and 10 are
		// returned. If there are fewer than start entries, the list is empty.
		return toResult(recordCount, rows, start);
	}

	/**
	 * The crcs of the chosen entries as one comma-separated list: crc,doc,crc,doc...
	 */
	public String crcList(HashMap<String, Object> stage1) {
		StringBuilder sb = new StringBuilder();
		Object[] list = (Object[]) stage1.get("list");
		if (list != null) {
			for (Object v : list) {
				// Every entry adds its crc and doc id pair, so the list holds an even number of
				// values.
				for (long c : new TermCrcValue((Object[]) v).crcs) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Stage 2 for one segment: the facet.field values of the documents in
	 * mdrill.crc.key.get.crclist that belong to this segment, as String[] rows; a missing value reads
	 * as ydb.request.nullstr.
	 */
	public HashMap<LongArrayKey2, Object[]> collect(YdbLeafReader reader, SolrParams p,
			IndexSchema schema) {
		HashMap<LongArrayKey2, Object[]> rows = new HashMap<LongArrayKey2, Object[]>();
		String crcs = p.get("mdrill.crc.key.get.crclist", "");
		// The empty case is checked because splitting "" gives one empty element, not none.
		long[] list = SearchUtils.parseLongs(crcs.isEmpty() ? new String[0] : crcs.split(","));
		long crc = segmentCrc(reader);
		String nullstr = p.get("ydb.request.nullstr", YdbDocValues.NULL_STRING);
		RowFormatter formatter = null;
		// i + 1 < length ignores a trailing unpaired value.
		for (int i = 0; i + 1 < list.length; i += 2) {
			// A pair belonging to another segment is left to that segment's call.
			if (list[i] != crc) {
				continue;
			}
			// The formatter is built only when this segment owns a chosen doc, so segments without
			// one read no doc values.
			if (formatter == null) {
				formatter = new RowFormatter(p.getParams(FacetParams.FACET_FIELD),
						reader.contex.reader(), reader, schema, p);
			}
			// The doc id came from an int in stage 1, so this cast loses nothing.
			Object[] values = formatter.formatDoc((int) list[i + 1]);
			String[] row = new String[values.length];
			for (int k = 0; k < values.length; k++) {
				row[k] = values[k] == null ? nullstr : Utils.FormatToString(values[k]);
			}
			rows.put(new LongArrayKey2(new long[] { list[i], list[i + 1] }), row);
		}
		return rows;
	}

	public Map<LongArrayKey2, Object[]> mergeStage2(List<Map<LongArrayKey2, Object[]>> results,
			SolrParams p, IndexSchema schema) {
		HashMap<LongArrayKey2, Object[]> rows = new HashMap<LongArrayKey2, Object[]>();
		for (Map<LongArrayKey2, Object[]> r : results) {
			if (r != null) {
				// A later result with an equal key replaces the earlier row.
				rows.putAll(r);
			}
		}
		return rows;
	}

	/**
	 * The rows of stage 2 in stage-1 order. A row stage 2 did not return (its readers left the
	 * cache) is kept as an empty TopNRow.
	 */
	public TopNResult buildResult(HashMap<String, Object> stage1, Map<LongArrayKey2, Object[]> rows) {
		TopNResult result = new TopNResult(this);
		Object[] count = (Object[]) stage1.get("count");
		result.recordCount = count == null ? new RecordCount() : new RecordCount(count);
		result.list = new ArrayList<TopNRow>();
		Object[] list = (Object[]) stage1.get("list");
		if (list != null) {
			for (Object v : list) {
				TermCrcValue t = new TermCrcValue((Object[]) v);
				// The key must equal the one collect built from the same crc and doc pair.
				Object[] row = rows == null ? null : rows.get(new LongArrayKey2(t.crcs));
				if (row == null) {
					log.warn("select row not found " + t);
					// The empty row keeps positions lined up with the stage-1 order.
					result.list.add(new TopNRow());
				} else {
					result.list.add(new TopNRow(row));
				}
			}
		}
		// count is the number of rows listed, not the matched documents held in recordCount.
		result.count = result.list.size();
		return result;
	}

	/**
	 * Writes the segment's matching rows to the writer instead of returning them.
	 */
	public HashMap<String, Object> export(LazyWriter writer, YdbLeafReader reader, SolrParams p,
			IndexSchema schema, DocSet docs, String host, String ip, long[] timelist) {
		return ExportTopN.exportTopN(writer, reader, p, schema, docs, host, ip, timelist);
	}
}
