package cn.net.zalsaza.blockcache;

import org.apache.lucene.index.PostingsEnum;

/**
 * Receives the postings of one term from SkipConfig's term walks. It returns the matched, scanned
 * and skipped document counts, in that order.
 */
public interface PostingsStatsCollector {
	/**
	 * numTerms is the field's term count for the whole walk, so it is the same on every call of
	 * one walk.
	 */
	long[] collectStats(String term, PostingsEnum postings, int docFreq, int numTerms);
}
