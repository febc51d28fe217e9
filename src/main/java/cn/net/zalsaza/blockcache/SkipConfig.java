package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.CharsRefBuilder;
import org.apache.lucene.util.NumericUtils;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thresholds and term walks for the postings-based grouping paths. A walk hands the postings of
 * every term of an indexed field to a PostingsStatsCollector; it runs only when the field has at
 * most limit terms (limit comes from ydb.request.singlefield.term.cnt, so 0 turns the walks off)
 * and returns false when it did not run, so the caller falls back to reading each document.
 */
public class SkipConfig {
	public static Logger log = LoggerFactory.getLogger("SkipConfig");

	/**
	 * Default of ydb.request.singlefield.bits.cnt and ydb.request.quickstat.bits.cnt: doc sets up
	 * to this size are read document by document.
	 */
	public static final int defaultBitsCount = 10240;

	/**
	 * A doc set with docs * skipFactor < maxDoc is sparse enough for the postings to leapfrog it.
	 */
	public static final int skipFactor = 8;

	/**
	 * Walks the terms of a group field; it stops once every document of docs has been matched.
	 */
	public static boolean scanTerms(IndexSchema schema, String field, LeafReader reader,
			IndexSearcherHandle searcher, PostingsStatsCollector collector, DocSet docs, int limit) {
		return walkTerms(schema, field, reader, searcher, collector, docs, limit, true);
	}

	/**
	 * Walks the terms of a cross field; every term is visited, since a multi-valued field can hold a
	 * document under several terms.
	 */
	public static boolean collectByPostings(IndexSchema schema, String field, LeafReader reader,
			IndexSearcherHandle searcher, PostingsStatsCollector collector, DocSet docs, int limit) {
		return walkTerms(schema, field, reader, searcher, collector, docs, limit, false);
	}

	private static boolean walkTerms(IndexSchema schema, String field, LeafReader reader,
			IndexSearcherHandle searcher, PostingsStatsCollector collector, DocSet docs, int limit,
			boolean stopWhenAllMatched) {
		if (limit <= 0) {
			return false;
		}
		SchemaField sf = schema.getFieldOrNull(field);
		if (sf == null || !sf.indexed()) {
			return false;
		}
		try {
			Terms terms = reader.terms(field);
			if (terms == null) {
				return false;
			}
			long numTerms = terms.size();
			// Terms.size() returns -1 when the codec does not know the count. Such a field is not
			// walked, the same as one over the limit.
			if (numTerms < 0 || numTerms > limit) {
				return false;
			}
			long start = System.currentTimeMillis();
			FieldType ft = sf.getType();
			TermsEnum te = terms.iterator();
			// Trie fields also index lower-precision terms; only the full-precision ones are values.
			NumericType nt = ft.getNumericType();
			// FLOAT uses the int prefix encoding and DOUBLE the long one, so each pair shares a
			// filter.
			if (NumericType.INT.equals(nt) || NumericType.FLOAT.equals(nt)) {
				te = NumericUtils.filterPrefixCodedInts(te);
			} else if (NumericType.LONG.equals(nt) || NumericType.DOUBLE.equals(nt)) {
				te = NumericUtils.filterPrefixCodedLongs(te);
			}
			CharsRefBuilder chars = new CharsRefBuilder();
			// The enum is handed back to te.postings so it can be reused from one term to the
			// next.
			PostingsEnum pe = null;
			long matched = 0;
			long scanned = 0;
			long skipped = 0;
			int walked = 0;
			BytesRef t;
			while ((t = te.next()) != null) {
				String term = ft.indexedToReadable(t, chars).toString();
				pe = te.postings(pe, PostingsEnum.NONE);
				// The cast cannot truncate, because numTerms is at most limit, which is an int.
				long[] r = collector.collectStats(term, pe, te.docFreq(), (int) numTerms);
				matched += r[0];
				scanned += r[1];
				skipped += r[2];
				walked++;
				// A group field holds one term per document, so once matched reaches docs.size()
				// the remaining terms can only hold documents outside the set.
				if (stopWhenAllMatched && matched >= docs.size()) {
					break;
				}
			}
			log.info("walkTerms " + field + "@" + searcher.getKey() + " terms:" + walked + "/" + numTerms
					+ ",matched:" + matched + ",scan:" + scanned + ",skip:" + skipped + ",docs:"
					+ docs.size() + "," + (System.currentTimeMillis() - start));
			return true;
		} catch (IOException e) {
			// An IOException becomes unchecked, so callers see an exception rather than a false
			// return.
			throw new RuntimeException(e);
		}
	}
}
