/*
 * Builds and merges group-by top-N results, exchanged as maps with the keys count, doccount and
 * list. groupByCross groups one reader's document set by one of three routes: facet queries, a
 * per-term postings scan, or a per-document walk into an ArrayListMap that spills into a
 * GroupByMap. It ranks the groups in a bounded PriorityQueue and writes out the sorted page.
 * mergeCrossResults sums records that share value strings across shards and ranks them again,
 * while mergeCrossResult lays cross records over a top-N list. toResult and toGroupKeys read a
 * list back.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.ArrayListMap;
import cn.net.zalsaza.ydb.utils.EncodeUtils;
import cn.net.zalsaza.ydb.utils.GroupByMap;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public class ResultAggregator {
	private static Logger log = Logger.getLogger("GroupbyTopN");

	public static int cacheSize() {
		return GroupByTopNCache.getInstance().cache.size();
	}

	/**
	 * Readers are stored under the normalized path of solrImpl, then '@', then the
	 * mdrill.crc.key.set parameter. getCachedReaders finds them only when its mdrill.crc.key.get
	 * parameter has that same value for the same path.
	 */
	public static void cacheReaders(String solrImpl, SolrParams param,
			YdbLeafReader[] readers) {
		GroupByTopNCache.getInstance().cache.put(
				Utils.pathToString(new Path(solrImpl)) + "@"
						+ param.get("mdrill.crc.key.set"), readers);
	}

	public static YdbLeafReader[] getCachedReaders(String solrImpl,
			SolrParams param) {
		return GroupByTopNCache.getInstance().cache.get(Utils
				.pathToString(new Path(solrImpl)) + "@"
				+ param.get("mdrill.crc.key.get"));
	}

	/**
	 * A map without a list entry throws NullPointerException in the loop, because iterating over
	 * null fails.
	 */
	public static GroupbyTopNResult toResult(
			HashMap<String, Object> cacheValues) {
		GroupbyTopNResult result = new GroupbyTopNResult();
		result.count = new TimingInfo((Object[]) cacheValues.get("count"));
		result.docCount = new RecordCount(
				(Object[]) cacheValues.get("doccount"));
		Object[] list = (Object[]) cacheValues.get("list");
		result.records = new ArrayList<GroupByTermValue>();
		for (Object v : list) {
			GroupByTermValue tmg = new GroupByTermValue((Object[]) v);
			result.records.add(tmg);
		}
		return result;
	}

	/**
	 * Each key is encode(v0) + join + encode(v1) and so on. If the join string were '|', values a
	 * and b would give a|b, provided encode leaves them unchanged. These keys can come back as
	 * facet.cross.fl.pre and be parsed by makePreGroup.
	 */
	public static String[] toGroupKeys(HashMap<String, Object> cacheValues) {
		Object[] list = (Object[]) cacheValues.get("list");
		ArrayList<String> keys = new ArrayList<String>();
		for (Object v : list) {
			GroupByTermValue tmg = new GroupByTermValue((Object[]) v);
			Object[] vlist = tmg.getValues();
			StringBuffer sb = new StringBuffer();
			String join = "";
			for (int i = 0; i < vlist.length; i++) {
				sb.append(join);
				sb.append(EncodeUtils.encode(vlist[i]));
				// join starts empty and is set only after the first value, so the separator goes
				// between values and never leads.
				join = UniqConfig.INSTANCE().GroupJoinString();
			}
			keys.add(sb.toString());
		}
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * Keeps the counts and order source of topn, but swaps in the cross record for any topn record
	 * with equal value strings. The merged list is then ranked and paged again.
	 */
	public static HashMap<String, Object> mergeCrossResult(
			HashMap<String, Object> topn, HashMap<String, Object> cross,
			SolrParams p, IndexSchema schema) {
		HashMap<KeyWrapper, GroupByTermValue> crossMaps = new HashMap<KeyWrapper, GroupByTermValue>();
		Object[] clist = (Object[]) cross.get("list");
		for (Object v : clist) {
			GroupByTermValue tmg = new GroupByTermValue((Object[]) v);
			// If two cross records share value strings, the later one wins.
			crossMaps.put(new KeyWrapper(tmg.getValueStrings()), tmg);
		}

		// The queue keeps offset + limit records and the offset ones are dropped at output. With
		// offset 20 and limit 10, the 30 best are kept and ranks 20 to 29 are returned. A negative
		// offset counts as 0.
		int start = Math.max(0, p.getInt("facet.cross.offset", 0));
		int limit = p.getInt("facet.cross.limit", 100) + start;
		String[] normal = p.getParams("facet.field");
		String[] crossFl = p.getParams("facet.cross.fl");

		GroupSortContext context = new GroupSortContext(p, schema, normal,
				crossFl);
		// Reversing the comparator puts the record ranked last at the head, so peek and poll reach
		// the entry to evict. The capacity given here is only the starting size.
		PriorityQueue<GroupByTermValue> queue = new PriorityQueue<GroupByTermValue>(
				queueCapacity(limit, 1),
				Collections.<GroupByTermValue> reverseOrder(context.comparator));
		// count and doccount come from topn alone; those in cross are not used.
		TimingInfo tmpcount = new TimingInfo((Object[]) topn.get("count"));
		RecordCount trc = new RecordCount(
				(Object[]) topn.get("doccount"));
		Object[] list = (Object[]) topn.get("list");
		for (Object v : list) {
			GroupByTermValue tmg = new GroupByTermValue((Object[]) v);
			KeyWrapper kw = new KeyWrapper(tmg.getValueStrings());
			if (crossMaps.containsKey(kw)) {
				// The replacement brings the cross record's stats and count, not the topn ones.
				tmg = crossMaps.get(kw);
			}
			// Once the queue is full, a record enters only when compareRows(peek, tmg) is
			// positive, so on a tie the record already held stays. It is added before the poll, so
			// the queue briefly holds limit + 1 entries.
			if (queue.size() < limit) {
				queue.add(tmg);
			} else {
				GroupByTermValue peek = queue.peek();
				if (context.comparator.compareRows(peek, tmg) > 0) {
					queue.add(tmg);
					queue.poll();
				}
			}

		}
		ArrayList<GroupByTermValue> reslist = new ArrayList<GroupByTermValue>(
				queue.size());
		reslist.addAll(queue);
		// The queue drains in no fixed order, so an explicit sort gives the final ranking.
		Collections.sort(reslist, context.comparator);
		ArrayList<Object[]> reslistout = new ArrayList<Object[]>();
		// Starting at start drops the offset records. When fewer than start records exist, the
		// list comes out empty.
		for (int i = start; i < reslist.size(); i++) {
			GroupByTermValue tmg = reslist.get(i);
			reslistout.add(tmg.toObjectArray());
		}

		HashMap<String, Object> cache = new HashMap<String, Object>();
		cache.put("doccount", trc.toArray());
		cache.put("count", tmpcount.toArray());
		cache.put("list",
				reslistout.toArray(new Object[reslistout.size()]));
		return cache;
	}

	/**
	 * Combines per-shard result maps. Timing and document counts are merged across shards, and
	 * records with equal value strings are merged into one before the top offset + limit are
	 * ranked.
	 */
	public static HashMap<String, Object> mergeCrossResults(
			List<HashMap<String, Object>> crossResults, SolrParams p,
			IndexSchema schema) {
		int start = Math.max(0, p.getInt("facet.cross.offset", 0));
		int limit = p.getInt("facet.cross.limit", 100) + start;
		String[] normal = p.getParams("facet.field");
		String[] crossFl = p.getParams("facet.cross.fl");

		int defaultCross = UniqConfig.INSTANCE().defaultCrossMaxLimit();

		HashMap<KeyWrapper, GroupByTermValue> countMap = new HashMap<KeyWrapper, GroupByTermValue>();
		TimingInfo count = new TimingInfo();
		// The merged timing info gets the same default cap that each shard used.
		count.setDefaultLimit(defaultCross);
		RecordCount tn = new RecordCount();
		for (HashMap<String, Object> r : crossResults) {
			Object[] tmpcount = (Object[]) r.get("count");
			count.merge(new TimingInfo(tmpcount));
			Object[] topcount = (Object[]) r.get("doccount");
			tn.merge(new RecordCount(topcount));

			Object[] list = (Object[]) r.get("list");
			for (Object u : list) {
				GroupByTermValue tmg = new GroupByTermValue((Object[]) u);
				KeyWrapper k = new KeyWrapper(tmg.getValueStrings());
				GroupByTermValue v = countMap.get(k);
				if (v == null) {
					// Each distinct key starts from an empty value, and every matching shard
					// record is merged into it.
					v = new GroupByTermValue();
					countMap.put(k, v);
				}
				v.merge(tmg);

			}
		}

		GroupSortContext context = new GroupSortContext(p, schema, normal,
				crossFl);
		// The starting size is capped by the number of distinct groups, and by 1 when there are
		// none.
		PriorityQueue<GroupByTermValue> queue = new PriorityQueue<GroupByTermValue>(
				queueCapacity(limit, countMap.size()),
				Collections.<GroupByTermValue> reverseOrder(context.comparator));
		for (GroupByTermValue tmg : countMap.values()) {
			if (queue.size() < limit) {
				queue.add(tmg);
			} else {
				GroupByTermValue peek = queue.peek();
				if (context.comparator.compareRows(peek, tmg) > 0) {
					queue.add(tmg);
					queue.poll();
				}
			}

		}
		ArrayList<GroupByTermValue> reslist = new ArrayList<GroupByTermValue>(
				queue.size());
		reslist.addAll(queue);
		Collections.sort(reslist, context.comparator);
		ArrayList<Object[]> reslistout = new ArrayList<Object[]>();
		for (int i = start; i < reslist.size(); i++) {
			GroupByTermValue tmg = reslist.get(i);
			reslistout.add(tmg.toObjectArray());
		}

		HashMap<String, Object> cache = new HashMap<String, Object>();
		cache.put("count", count.toArray());
		cache.put("doccount", tn.toArray());
		cache.put("list",
				reslistout.toArray(new Object[reslistout.size()]));
		return cache;

	}

	@SneakyThrows
	public static HashMap<String, Object> groupByCross(YdbLeafReader indexReader,
			SolrParams p, IndexSchema schema, DocSet kedocs, String shardName,
			String shards, long[] timelist) {
		BlockCacheStats.onStatBits(kedocs.size());
		boolean onstat = p.getBool("ydb.debug.shard.detail", false);
		boolean ismdrillJdbc = p.getBool("ydb.ismdrill.jdbc.mode", false);
		long stime = System.currentTimeMillis();
		int start = Math.max(0, p.getInt("facet.cross.offset", 0));
		// limit includes the offset, as in the merge methods.
		int limit = p.getInt("facet.cross.limit", 100) + start;

		// This caps the distinct groups held in the list before a spill. In JDBC mode it is fixed
		// at defaultCrossMaxLimit + 100, for example 1000 gives 1100.
		int GroupByMaxCnt = p.getInt("ydb.request.groupby.topmaps.maxgroups",
				UniqConfig.INSTANCE().ShardMaxGroups());
		if (ismdrillJdbc) {
			GroupByMaxCnt = UniqConfig.INSTANCE().defaultCrossMaxLimit() + 100;
		}
		int xparamsterCnt = p.getInt("ydb.request.singlefield.term.cnt", 0);
		// bitsCount is the document count above which the term-scan route is tried. quickstat is
		// the budget handed to the stats fillers.
		int bitsCount = p.getInt("ydb.request.singlefield.bits.cnt",
				SkipConfig.defaultBitsCount);
		int quickstat = p.getInt("ydb.request.quickstat.bits.cnt",
				SkipConfig.defaultBitsCount);
		String[] normal = p.getParams("facet.field");
		String[] avalue = p.getParams("facet.cross.fl");
		// facet.cross.fl must be present; getParams returns null when it is absent, and .length
		// then throws.
		int crossSize = avalue.length;
		String[] pres = p.getParams("facet.cross.fl.pre");
		if (pres == null) {
			pres = new String[0];
		}
		HashSet<DocKey> statvec = null;

		int defaultCross = UniqConfig.INSTANCE().defaultCrossMaxLimit();

		RecordCount topRecordCount = new RecordCount();
		TimingInfo topRecord = new TimingInfo();
		topRecord.setDefaultLimit(defaultCross);
		// doccount starts as the size of the whole input set, whichever route runs.
		topRecordCount.addCount(kedocs.size());

		DocValuesRow fields = new DocValuesRow(normal, indexReader.parent,
				schema, indexReader, indexReader.contex.reader(), p);
		DocValuesRow cross = new DocValuesRow(avalue, indexReader.parent,
				schema, indexReader, indexReader.contex.reader(), p);
		GroupFilter gf = new AcceptAllFilter();

		GroupSortContext context = new GroupSortContext(p, schema, normal,
				avalue);
		int ffsize = pres.length;
		// Each pre-group string is parsed against the group fields, and duplicates collapse in the
		// set.
		statvec = new HashSet<DocKey>(ffsize);
		for (int i = 0; i < ffsize; i++) {
			String f = pres[i];
			statvec.add(makePreGroup(f, fields));
		}

		boolean ft = false;

		// When pre-groups exist, the per-document route counts only keys in that set, and the term
		// route asks the same filter per term.
		if (statvec.size() > 0) {
			gf = new SetMembershipFilter(statvec);
			ft = true;
		}

		PriorityQueue<GroupByTermValue> queue = new PriorityQueue<GroupByTermValue>(
				queueCapacity(limit, kedocs.size() + 1),
				Collections.<GroupByTermValue> reverseOrder(context.comparator));
		GroupStat dummyStat = new GroupStat(crossSize);
		boolean done = false;
		// Label for documents that no scanned term reached.
		String dummyKey = YdbDocValues.NULL_STRING;
		if (normal.length == 1) {
			String queryname = normal[0];
			// ';'-separated key=query pairs; each query's hits become one group
			String fqstr = p.get("ydb.facet.query." + queryname);
			if (done == false) {
				if (null != fqstr) {
					int maxdocsetpre = p.getInt("max.return.docset.size",
							UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
					// Each piece must read key=query, and a piece without '=' throws
					// ArrayIndexOutOfBoundsException. The part after '=' is URL-decoded as UTF-8
					// to form the query. Its raw form becomes the group label.
					String[] fqs = fqstr.split(";");
					if (null != fqs && 0 != fqs.length) {
						for (String fq : fqs) {
							String[] fqlist = fq.split("=");

							String query = URLDecoder.decode(fqlist[1], "utf8");
							DocSet qdocs = new BitDocSet();
							// If the search fails, the error is logged and qdocs stays an empty
							// set. The group is still emitted with count 0.
							try {
								QueryList queryList = new QueryList();
								queryList.add(ParamsUitls.getQuery(query,
										schema), p, schema);

								// Intersecting with kedocs counts only documents in the request's
								// set. The search result is capped at maxdocsetpre.
								qdocs = kedocs.intersection(ParamsUitls.Search(
										p, schema, maxdocsetpre,
										indexReader.parent, queryList,
										indexReader, indexReader.contex
												.reader()));
							} catch (Throwable e) {
								log.error("intersectionSize ", e);
							}
							dummyStat = new GroupStat(crossSize);
							// The count is the same in both branches; stats are filled only when
							// cross fields exist.
							if (cross.fieldCount == 0) {
								dummyStat.count += qdocs.size();
							} else {
								dummyStat.count += qdocs.size();
								ScoreFiller.fillMatches(indexReader, schema,
										dummyStat, qdocs, cross,
										xparamsterCnt, quickstat);
							}
							String[] vals = new String[] { fqlist[1] };
							topRecord.addKeys(vals);
							GroupByTermValue tmg = new GroupByTermValue(vals,
									dummyStat.stats, qdocs.size());

							// Same bounded insertion as the merge methods: on a tie at a full
							// queue, the record already held stays.
							if (queue.size() < limit) {
								queue.add(tmg);
							} else {
								GroupByTermValue peek = queue.peek();
								if (context.comparator.compareRows(peek, tmg) > 0) {
									queue.add(tmg);
									queue.poll();
								}
							}
							// Once any facet query has run, neither of the later routes runs.
							done = true;
						}
					}
				}
			}
		}

		final DocValues2[] avalueFields = cross.values;
		final DocValues2[] normalFields = fields.values;
		final int normalsize = fields.fieldCount;

		// single group field over a large doc set: walk the postings of each term
		if (done == false && fields.fieldCount == 1
				&& kedocs.size() > bitsCount) {
			// This bitset is shared with the collector, which marks each document as a term claims
			// it.
			final BitDocSet kedocsvisit = new BitDocSet(new FixedBitSet(
					indexReader.contex.reader().maxDoc()));
			final DocValues2 termNumberValue = normalFields[0];

			PostingsStatsCollector collector = new CrossTermCounter(normalsize,
					termNumberValue, gf, crossSize, kedocs, kedocsvisit,
					indexReader, cross, schema, quickstat, topRecord, queue,
					limit);
			String fieldname = normal[0];
			// scanTerms passes terms to the collector. When it returns false, the per-document
			// route below runs as well.
			done = SkipConfig.scanTerms(schema, fieldname,
					indexReader.contex.reader(), indexReader.parent,
					collector, kedocs, xparamsterCnt);
			if (done) {
				// Documents that no term claimed are grouped under the null label, so every
				// document in kedocs is counted once.
				DocSet last = kedocs.andNot(kedocsvisit);
				if (last.size() > 0) {
					GroupStat stat = new GroupStat(crossSize);
					stat.count += last.size();
					if (cross.fieldCount > 0) {
						ScoreFiller.fillMatches(indexReader, schema, stat,
								last, cross, xparamsterCnt, quickstat);
					}
					String[] vals = new String[] { dummyKey };
					topRecord.addKeys(vals);
					// This record is added without the peek test, so it competes by rank and can
					// be the one polled away.
					queue.add(new GroupByTermValue(vals, stat.stats, last
							.size()));
					if (queue.size() > limit) {
						queue.poll();
					}

				}

			}
		}

		// Per-document route, used when no earlier route finished: each document's group-field
		// values form its key.
		if (done == false) {
			Number[] avalue2 = new Number[normalsize];
			// avalue2 is refilled for every doc and avalueKey is built over it once. Lookups use
			// avalueKey, while new groups are stored under DocKey.of(avalue2).
			DocKey avalueKey = new DocKey(avalue2);
			GroupByMap groupMapeMap = null;
			// Groups collect here first. When the count reaches GroupByMaxCnt, they are merged
			// into groupMapeMap, ordered by context.groupOrder, and the list is cleared.
			ArrayListMap groupList = new ArrayListMap<GroupStat>(
					GroupStat.class, GroupByMaxCnt);
			// The four loops below differ only in whether gf is consulted and whether cross-field
			// scores are filled per document.
			if (fields.fieldCount != 0) {
				if (ft) {
					DocIterator iterator = kedocs.iterator();
					if (cross.fieldCount == 0) {
						int doc = -1;
						while (iterator.hasNext()) {
							doc = iterator.nextDoc();
							for (int i = 0; i < normalsize; i++) {
								avalue2[i] = normalFields[i].getValueAt(doc);
							}
							// Keys outside the pre-group set are skipped before any lookup or
							// count.
							if (gf.accept(avalueKey)) {
								DocKey k = avalueKey;
								GroupStat stat = (GroupStat) groupList.get(k);
								if (stat == null) {
									stat = new GroupStat(crossSize);
									DocKey newKey = DocKey
											.of(avalue2);
									groupList.put(newKey, stat);
									stat.count += 1;
									// A spill happens only when a new group is added. With a cap
									// of 3, the third distinct key triggers the merge and the list
									// starts empty again.
									if (groupList.size() >= GroupByMaxCnt) {
										// In JDBC mode the loop stops here instead. Later
										// documents are not counted, and the groups gathered so
										// far are emitted as they stand.
										if (ismdrillJdbc) {
											break;
										}
										if (groupMapeMap == null) {
											groupMapeMap = new GroupByMap(
													GroupByMaxCnt,
													context.groupOrder);
										}
										groupMapeMap.merger(groupList);
										groupList.clear();
									}
								} else {
									stat.count += 1;
								}
							}
						}
					} else {

						int doc = -1;
						while (iterator.hasNext()) {
							doc = iterator.nextDoc();
							for (int i = 0; i < normalsize; i++) {
								avalue2[i] = normalFields[i].getValueAt(doc);
							}
							if (gf.accept(avalueKey)) {
								DocKey k = avalueKey;
								GroupStat stat = (GroupStat) groupList.get(k);
								if (stat == null) {
									stat = new GroupStat(crossSize);
									DocKey newKey = DocKey
											.of(avalue2);
									groupList.put(newKey, stat);
									stat.count += 1;
									// fillScores runs for the first document and for every later
									// document of the group, so each accepted document adds to
									// stat once.
									ScoreFiller.fillScores(stat, doc,
											avalueFields);
									if (groupList.size() >= GroupByMaxCnt) {
										if (ismdrillJdbc) {
											break;
										}
										if (groupMapeMap == null) {
											groupMapeMap = new GroupByMap(
													GroupByMaxCnt,
													context.groupOrder);
										}
										groupMapeMap.merger(groupList);
										groupList.clear();
									}
								} else {
									stat.count += 1;
									ScoreFiller.fillScores(stat, doc,
											avalueFields);
								}
							}
						}
					}
				} else {
					DocIterator iterator = kedocs.iterator();
					if (cross.fieldCount == 0) {
						int doc = -1;
						while (iterator.hasNext()) {
							doc = iterator.nextDoc();
							for (int i = 0; i < normalsize; i++) {
								avalue2[i] = normalFields[i].getValueAt(doc);
							}
							DocKey k = avalueKey;
							GroupStat stat = (GroupStat) groupList.get(k);
							if (stat == null) {
								stat = new GroupStat(crossSize);
								DocKey newKey = DocKey
										.of(avalue2);
								groupList.put(newKey, stat);
								stat.count += 1;
								if (groupList.size() >= GroupByMaxCnt) {
									if (ismdrillJdbc) {
										break;
									}
									if (groupMapeMap == null) {
										groupMapeMap = new GroupByMap(
												GroupByMaxCnt,
												context.groupOrder);
									}
									groupMapeMap.merger(groupList);
									groupList.clear();
								}
							} else {
								stat.count += 1;
							}
						}
					} else {

						int doc = -1;
						while (iterator.hasNext()) {
							doc = iterator.nextDoc();
							for (int i = 0; i < normalsize; i++) {
								avalue2[i] = normalFields[i].getValueAt(doc);
							}
							DocKey k = avalueKey;
							GroupStat stat = (GroupStat) groupList.get(k);
							if (stat == null) {
								stat = new GroupStat(crossSize);
								DocKey newKey = DocKey
										.of(avalue2);
								groupList.put(newKey, stat);
								stat.count += 1;
								ScoreFiller.fillScores(stat, doc, avalueFields);
								if (groupList.size() >= GroupByMaxCnt) {
									if (ismdrillJdbc) {
										break;
									}
									if (groupMapeMap == null) {
										groupMapeMap = new GroupByMap(
												GroupByMaxCnt,
												context.groupOrder);
									}
									groupMapeMap.merger(groupList);
									groupList.clear();
								}
							} else {
								stat.count += 1;
								ScoreFiller.fillScores(stat, doc, avalueFields);
							}
						}
					}
				}
			} else {
				// With no group fields, avalue2 is empty and every document falls into one group
				// with an empty key. An empty kedocs yields no group.
				if (kedocs.size() > 0) {
					GroupStat stat = new GroupStat(crossSize);
					DocKey newKey = DocKey.of(avalue2);
					groupList.put(newKey, stat);
					stat.count += kedocs.size();
					if (cross.fieldCount > 0) {
						ScoreFiller.fillMatches(indexReader, schema, stat,
								kedocs, cross, xparamsterCnt, quickstat);
					}
				}
			}
			// After a spill, the leftover list is merged in and the full map is walked. Otherwise
			// the list itself is walked. Both collectors decode keys and push records into the
			// same bounded queue.
			if (groupMapeMap != null) {
				groupMapeMap.merger(groupList);
				groupMapeMap.getMap().each(
						new GroupMapRecordCollector(fields, topRecord, queue,
								limit));
				log.info("ArrayListMap:" + groupMapeMap.getMap().printDebug());
			} else {
				groupList.each(new ArrayListRecordCollector(fields, topRecord,
						queue, limit));
				log.info("ArrayListMap:" + groupList.printDebug());
			}

		}
		ArrayList<GroupByTermValue> reslist = new ArrayList<GroupByTermValue>(
				queue.size());
		reslist.addAll(queue);
		// The final sort and the offset skip match the merge methods.
		Collections.sort(reslist, context.comparator);
		ArrayList<Object[]> reslistout = new ArrayList<Object[]>();
		for (int i = start; i < reslist.size(); i++) {
			GroupByTermValue tmg = reslist.get(i);
			reslistout.add(tmg.toObjectArray());
		}
		long etime = System.currentTimeMillis();
		// In detail mode the message also carries the timelist and the whole returned page as
		// JSON.
		if (onstat) {
			topRecordCount.addDebugMessage(shardName + "@"
					+ topRecordCount.getCount() + "@" + topRecord.getSummary()
					+ "@" + (etime - stime) + "@" + shards + "@"
					+ (new JSONArray(Arrays.asList(timelist))).toString() + "@"
					+ (new JSONArray(reslistout)).toString());
		} else {
			// When more than 5000 passes between timelist[0] and etime, the message gets a notice:
			// prefix and the shard list.
			if (timelist != null && timelist.length > 0
					&& etime - timelist[0] > 5000) {
				topRecordCount.addDebugMessage("notice:" + shardName + "@"
						+ topRecordCount.getCount() + "@"
						+ topRecord.getSummary() + "@" + (etime - stime) + "@"
						+ shards + "@"
						+ (new JSONArray(Arrays.asList(timelist))).toString());
			} else {
				topRecordCount.addDebugMessage(shardName + "@"
						+ topRecordCount.getCount() + "@"
						+ topRecord.getSummary() + "@" + (etime - stime));
			}
		}
		// The keys match the ones the merge methods and toResult read.
		HashMap<String, Object> cache = new HashMap<String, Object>();
		cache.put("count", topRecord.toArray());
		cache.put("doccount", topRecordCount.toArray());
		cache.put("list",
				reslistout.toArray(new Object[reslistout.size()]));
		return cache;
	}

	/**
	 * Turns per-field numbers back into term strings. keys must not be longer than spec.values. A
	 * value that fails to convert becomes NULL_STRING, so the record is kept.
	 */
	public static String[] decodeValues(DocValuesRow spec, Number[] keys) {
		String[] val = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			Number vl = keys[i];
			DocValues2 tmv = spec.values[i];
			try {
				val[i] = tmv.formatValue(vl);
			} catch (Throwable e) {
				log.error("tmvalue", e);
				val[i] = YdbDocValues.NULL_STRING;
			}
		}
		return val;
	}

	/**
	 * PriorityQueue rejects a starting capacity below 1. A limit of 110 with 0 available groups
	 * gives 1, and with 40 available gives 40.
	 */
	private static int queueCapacity(int limit, int available) {
		return Math.max(1, Math.min(limit, available));
	}

	/**
	 * This is the inverse of toGroupKeys. Splitting with -1 keeps trailing empty values, and fewer
	 * pieces than spec.fieldCount throws ArrayIndexOutOfBoundsException. A value that fails to parse
	 * becomes NULL_VALUE.
	 */
	private static DocKey makePreGroup(String key, DocValuesRow spec) {
		// If the join string were '|', the input a| would split into a and an empty second value
		// before each piece is decoded.
		String[] keys = EncodeUtils.decode(key.split(
				UniqConfig.INSTANCE().GroupJoinString(), -1));

		// Pieces beyond fieldCount are ignored.
		Number[] keyvals = new Number[spec.fieldCount];
		for (int i = 0; i < spec.fieldCount; i++) {
			String vale = keys[i];
			DocValues2 tmv = spec.values[i];
			try {
				// parseValue can throw IOException without declaring it
				if (false) {
					throw (IOException) null;
				}
				keyvals[i] = tmv.parseValue(vale);
			} catch (IOException e) {
				log.error("makepreGroup is null " + spec.fieldNames[i] + ":" + vale);
				keyvals[i] = YdbDocValues.NULL_VALUE;
			}
		}

		DocKey groupKey = new DocKey(keyvals);
		return groupKey;
	}
}
