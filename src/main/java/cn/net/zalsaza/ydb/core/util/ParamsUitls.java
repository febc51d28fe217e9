/*
 * Builds Lucene filter queries from the "fq" request parameters and runs them against one leaf
 * reader, returning the matching documents as a Solr DocSet. getQueryList parses the parameters
 * into a QueryList holding positive clauses plus at most one negated query. Search hands that list
 * to SearchWichCache, which rounds the row limit up and either calls SearchWithlimit directly or
 * goes through a soft-cache pool. SearchWithlimit either subtracts the negated query from an
 * all-set bitset or runs a BooleanQuery with a row-limited collector, retrying unlimited when that
 * yields nothing. Lazy holds the two pools shared by every caller.
 */
package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.ydb.core.util.YdbDocSetCollector.OverException;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.BlockCacheStats;
import cn.net.zalsaza.blockcache.DocValuesFilter;
import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.NumericSortChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.YdbMultiTermQueryConstantScoreWrapper;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.DocSetCollector;
import org.apache.solr.search.QueryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamsUitls {
	public static Logger LOG = LoggerFactory.getLogger("ParamsUitls");

	/**
	 * Calling this creates the shared pools on first use, like any other Lazy.LAZY() call.
	 */
	static public int FqCacheSize() {
		return Lazy.LAZY().POOL.getSize();
	}

	/**
	 * Limits are rounded up to multiples of this page, so nearby limits share one cache entry.
	 */
	public static int CACHE_PAGE = 32;

	/**
	 * Searches with the filter cache and, when blocksort.field is set,
	 * narrows the result by numeric block sort.
	 */
	@SneakyThrows
	static public DocSet Search(SolrParams orgparams, IndexSchema qparser,
			int limt, IndexSearcherHandle parent, QueryList qs,
			YdbLeafReader contex, LeafReader leafReader) {

		DocSet retn = SearchWichCache(orgparams, qparser, limt, parent, qs,
				contex, leafReader);
		String sortby = orgparams.get("blocksort.field", "");
		if (sortby.isEmpty()) {
			return retn;
		}
		long time = System.currentTimeMillis();
		int limit = orgparams.getInt("blocksort.limit", 100);
		// The default adds min(max(limit, 64), 10240) to the limit: limit 100 gives 200, limit 20
		// gives 84, limit 20000 gives 30240.
		int termlimit = orgparams.getInt("blocksort.term.limit",
				limit + Math.min(Math.max(limit, 64), 1024 * 10));
		boolean asc = !orgparams.getBool("blocksort.desc", false);

		NumericSortChecker vcb = new NumericSortChecker(asc, qparser, sortby,
				termlimit, limit);

		BitDocSet tmp = null;
		// NumericSortChecker filters a BitDocSet, so any other DocSet is copied into a bitset
		// sized to the reader's maxDoc.
		if (retn instanceof BitDocSet) {

			tmp = (BitDocSet) retn;
		} else {
			tmp = new BitDocSet(new FixedBitSet(leafReader.maxDoc()));
			retn.addAllTo(tmp);
		}
		BitDocSet p = vcb.filterDocs(leafReader, tmp);
		// A null from filterDocs means no narrowing took place, so the unfiltered set is returned.
		if (p == null) {
			return retn;
		}
		LOG.info("NumericSort " + sortby + "," + limit + "," + termlimit + ","
				+ asc + ",timetaken:" + (System.currentTimeMillis() - time)
				+ "," + p.size() + "@" + retn.size());
		return p;

	}

	/**
	 * Worked rounding: limit 10 gives (32+10)/32*32 = 32, limit 32 gives 64, and limit 0 gives 32,
	 * so the rounded limit is always above the requested one.
	 */
	static public DocSet SearchWichCache(SolrParams orgparams,
			IndexSchema qparser, final int limt, final IndexSearcherHandle parent,
			final QueryList qs, YdbLeafReader contex, final LeafReader leafReader) {
		// raises the limit past the next CACHE_PAGE boundary
		final int rlimt = (ParamsUitls.CACHE_PAGE + limt) / ParamsUitls.CACHE_PAGE
				* ParamsUitls.CACHE_PAGE;
		final DocValuesFilter c = new DocValuesFilter(orgparams, parent, contex,
				leafReader, qparser);
		// Caching happens only when it is enabled and the segment's maxDoc, itself cached, is
		// below the configured size threshold.
		if (UniqConfig.INSTANCE().isUseFqCache()  &&  maxDocs(parent, leafReader) < UniqConfig.INSTANCE()
				.isUseFqCacheSize()) {
			// The rounded limit and the filter description are in the key because both change the
			// result; the queries, searcher key, access info and core key tie the entry to one
			// segment and view.
			List<?> key = Arrays.asList(qs.getQlist(), qs.getQlistNot(),
					parent.getKey(), parent.getAccessInfo(),
					Utils.getCoreCacheKey(parent,leafReader), rlimt, c.describeFilters());
			return (DocSet) AsyncGet.async(Lazy.LAZY().POOL, key,
					new Callable<AsyncGet.AsyncValue>() {

						@Override
						public AsyncGet.AsyncValue call() {
							// A cached set expires after FQCacheTimes seconds, converted here to
							// milliseconds.
							return new AsyncGet.AsyncValue(SearchWithlimit(c, parent,
									qs, leafReader, rlimt), UniqConfig
									.INSTANCE().FQCacheTimes() * 1000L);
						}

					});

		} else {

			return SearchWithlimit(c, parent, qs, leafReader, rlimt);
		}

	}
	static public int maxDocs(final YdbLeafReader parent) {
		return maxDocs(parent.parent,parent.contex.reader());
	}

	/**
	 * maxDoc is cached in the separate count pool for 1200000 ms, keyed like the doc-set cache but
	 * without queries or limit.
	 */
	static public int maxDocs(final IndexSearcherHandle parent, final LeafReader reader) {
		List<?> key = Arrays.asList(parent.getKey(), parent.getAccessInfo(),  Utils.getCoreCacheKey(parent,reader));
		return (Integer) AsyncGet.async(Lazy.LAZY().POOLCount, key,
				new Callable<AsyncGet.AsyncValue>() {

					@Override
					public AsyncGet.AsyncValue call() {
						
						Integer ret= reader.maxDoc();
						return new AsyncGet.AsyncValue(ret, 1200000L);
					}

				});
	}

	/**
	 * The small-set size is maxDocs/256 capped by SmallSetSize, e.g. 1,000,000 docs gives 3906
	 * unless the cap is lower.
	 */
	static public int maxSmallSizeFix(int maxDocs) {
		return Math.min((maxDocs >> 8), UniqConfig.INSTANCE().SmallSetSize());
	}


	@SneakyThrows
	static DocSet SearchWithlimit(DocValuesFilter c,
			IndexSearcherHandle parent, QueryList qs, LeafReader leafReader,
			int limt) {

		long time = System.currentTimeMillis();
		DocSet retn = null;

		int maxdoc = leafReader.maxDoc();
		IndexSearcher searcher = new IndexSearcher(leafReader);
		int returnRows = limt;

		// Shortcut when there are no positive clauses, no deleted documents and no doc-values
		// filters: all documents match except those of the negated query, and the row limit does
		// not apply.
		if (qs.getQlist().size() == 0
				&& leafReader.getLiveDocs() == null
				&& !c.hasFilters()) {

			FixedBitSet ret = new FixedBitSet(maxdoc);
			ret.set(0, maxdoc);
			DocSetCollector matchall = new DocSetCollector(maxSmallSizeFix(maxdoc), maxdoc);
			if (qs.getQlistNot() != null) {
				searcher.search(qs.getQlistNot(), matchall);
			}
			DocSet matched = matchall.getDocSet();
			// A BitDocSet is removed in one andNot; other sets are cleared doc by doc with a
			// bounds check.
			if (matched instanceof BitDocSet) {

				ret.andNot(((BitDocSet) matched).getBits());
			} else {

				DocIterator ins = matched.iterator();
				while (ins.hasNext()) {
					int ind = ins.nextDoc();
					if (ind < ret.length()) {
						ret.clear(ind);
					}
				}

			}
			retn = new BitDocSet(ret);

		}

		if (retn == null) {

			BooleanQuery query = new BooleanQuery();

			for (Query q : qs.getQlist()) {
				// Term queries on a field containing "ydball" are skipped as clauses; if every
				// clause is skipped, match-all is added below.
				if (q instanceof TermQuery
						&& ((TermQuery) q).getTerm().field()
								.indexOf("ydball") >= 0) {
					continue;
				}
				query.add(q, Occur.MUST);
			}
			// A BooleanQuery with only a MUST_NOT clause matches nothing in Lucene, so match-all
			// is added whenever every clause was skipped or the list was empty.
			if (query.clauses().isEmpty()) {
				query.add(new MatchAllDocsQuery(), Occur.MUST);
			}

			if (qs.getQlistNot() != null) {
				query.add(qs.getQlistNot(), Occur.MUST_NOT);
			}
			if (!c.hasFilters()) {
				if (retn == null) {
					// The collector stops at returnRows; when the search ends with OverException,
					// whatever the collector had gathered is used.
					YdbDocSetCollectorNonFilter matchall = new YdbDocSetCollectorNonFilter(returnRows, maxSmallSizeFix(maxdoc), maxdoc);
					try {
						searcher.search(query, matchall);
						retn = matchall.getDocSet();
					} catch (OverException e) {
						retn = matchall.getDocSet();
					}

					// If the limited collector produced no set, the query is rerun with a plain
					// collector and no limit.
					if (retn == null) {
						DocSetCollector againcall = new DocSetCollector(maxSmallSizeFix(maxdoc), maxdoc);
						searcher.search(query, againcall);
						retn = againcall.getDocSet();
					}

				}

			} else {
				// Same flow as above, but each document is also tested by the predicate from the
				// doc-values filters, and the retry uses Integer.MAX_VALUE as its limit.
				YdbDocSetCollector matchall = new YdbDocSetCollector(c.createPredicate(), returnRows, maxSmallSizeFix(maxdoc),
						maxdoc);
				try {
					searcher.search(query, matchall);
					retn = matchall.getDocSet();
				} catch (OverException e) {
					retn = matchall.getDocSet();
				}

				if (retn == null) {
					YdbDocSetCollector againcall = new YdbDocSetCollector(c.createPredicate(), Integer.MAX_VALUE, maxSmallSizeFix(maxdoc), maxdoc);
					searcher.search(query, againcall);
					retn = againcall.getDocSet();
				}

			}
			BlockCacheStats.onInvertBits(retn.size());
		}
		LOG.info("QueryCacheNonDelte " + qs.toString() + "," + c.hasFilters()
				+ ",limit:" + limt + ",rtn.size:" + retn.size() + ",max:"
				+ leafReader.maxDoc() + ",returnrows:" + returnRows
				+ ",timetaken:" + (System.currentTimeMillis() - time));

		return retn;

	}

	/**
	 * Synchronized on the class, so parsing here and in getQueryList runs one call at a time.
	 */
	@SneakyThrows
	synchronized static public Query getQuery(String end, IndexSchema qparser) {

		return QueryList.getQuery(end, qparser);

	}

	/**
	 * Applies the same "ydball" skip rule as SearchWithlimit, adds no negated query and no
	 * match-all, so it can return an empty BooleanQuery.
	 */
	static public BooleanQuery QueryForDelete(QueryList qs) {

		BooleanQuery query = new BooleanQuery();

		for (Query q : qs.getQlist()) {
			if (q instanceof TermQuery
					&& ((TermQuery) q).getTerm().field()
							.indexOf("ydball") >= 0) {
				continue;
			}
			query.add(q, Occur.MUST);
		}

		return query;
	}

	@SneakyThrows
	synchronized static public QueryList getQueryList(SolrParams fqp,
			IndexSchema qparser) {
		// The clause limit is global; a failure to set it is logged and parsing continues.
		try {
			BooleanQuery.setMaxClauseCount(UniqConfig.INSTANCE()
					.booleanQsetMaxClauseCount());
		} catch (Throwable t) {
			LOG.info("BooleanQuery.setMaxClauseCount", t);
		}

		try {
			// The multi-term rewrite method is chosen before any fq is parsed below, from the same
			// config flag on each call.
			if (UniqConfig.INSTANCE().isUseYdbMultiTermQuery()) {
				YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD
						.set(YdbMultiTermQueryConstantScoreWrapper.CONSTANT_SCORE_REWRITE_YDB);
			} else {
				YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD
						.set(MultiTermQuery.CONSTANT_SCORE_FILTER_REWRITE);
			}
			LOG.info("multi term " + YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD.get().getClass().getName());
		} catch (Throwable t) {
			LOG.info("isUseYdbMultiTermQuery", t);
		}
		QueryList qs = new QueryList();
		String fq[] = fqp.getParams("fq");

		List<Query> flist = new ArrayList<Query>();
		Query qnot = null;
		if (fq != null && fq.length != 0) {
			for (String end : fq) {

				// Blank fq values and "*:*" are dropped because they would not narrow the result.
				if (end == null || end.trim().length() == 0|| end.trim().equals("*:*")) {
					continue;
				}

				try {
					// Only this exact string is stored as the negated query instead of a positive
					// clause.
					if (end.equals("-higoempty_emptydoc_s:1")) {
						qnot = QueryList.getQuery("higoempty_emptydoc_s:1", qparser);
					} else {

						flist.add(QueryList.getQuery(end, qparser));
					}
				} catch (Exception e) {
					// A parse failure is reported and rethrown, so the whole call fails instead of
					// running with fewer filters.
					HeartBeatRunTimeWarnExceptions.reportException(
							"parser_error", e);
					LOG.info("parse error:" + end, e);
					throw e;
				}

			}
			for (Query q : flist) {

				qs.add(QueryUtils.makeQueryable(q), fqp, qparser);
			}
			// The negated query is set only when at least one fq parameter was given.
			qs.setQlistNot(QueryUtils.makeQueryable(qnot));

		}
		return qs;
	}

	public static class Lazy {

		AsyncGet.SoftCachePool POOL = new AsyncGet.SoftCachePool(
				UniqConfig.INSTANCE().FqCacheThreads(), UniqConfig.INSTANCE()
						.FqCacheSize(), 3600, "ParamsUitls_search_openbitset");
		AsyncGet.SoftCachePool POOLCount = new AsyncGet.SoftCachePool(
				UniqConfig.INSTANCE().FqCacheCountThreads(), UniqConfig
						.INSTANCE().FqCacheCountSize(), 3600,
				"ParamsUitls_search_count");

		private static Object LOCK = new Object();
		private static Lazy LAZYY = null;

		/**
		 * Creation happens under LOCK and only once, so all callers share the same two pools.
		 */
		public static Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new Lazy();
				}
				return LAZYY;
			}
		}
	}

}
