/*
 * Gives one record per term of a single group field while the caller walks that field's terms.
 * Each call keeps only the documents of docSet that no earlier term has claimed, and records them
 * in visitedDocs, which is shared with the caller. The call counts those documents, optionally
 * fills cross-field stats for them, and pushes the group into a shared queue bounded by topLimit.
 * visitedDocs carries state across calls, so the order in which terms are offered decides which
 * term a multi-valued document is counted under.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.PriorityQueue;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;

final class CrossTermCounter implements PostingsStatsCollector {
	final int fieldCount;
	final DocValues2 termConverter;
	final GroupFilter filter;
	final int crossCount;
	final DocSet docSet;
	final BitDocSet visitedDocs;
	final YdbLeafReader reader;
	final DocValuesRow crossSpec;
	final IndexSchema schema;
	final int bitsCount;
	final TimingInfo keyList;
	final PriorityQueue queue;
	final int topLimit;

	CrossTermCounter(int fieldCount, DocValues2 termConverter,
			GroupFilter filter, int crossCount, DocSet docSet,
			BitDocSet visitedDocs, YdbLeafReader reader,
			DocValuesRow crossSpec, IndexSchema schema, int bitsCount,
			TimingInfo keyList, PriorityQueue queue,
			int topLimit) {
		this.fieldCount = fieldCount;
		this.termConverter = termConverter;
		this.filter = filter;
		this.crossCount = crossCount;
		this.docSet = docSet;
		this.visitedDocs = visitedDocs;
		this.reader = reader;
		this.crossSpec = crossSpec;
		this.schema = schema;
		this.bitsCount = bitsCount;
		this.keyList = keyList;
		this.queue = queue;
		this.topLimit = topLimit;
	}

	@Override
	public long[] collectStats(String term, PostingsEnum de,
			int totalMatched, int numslices) {
		// Only slot 0 is filled and the other fieldCount - 1 slots stay null, so the filter sees a
		// key keyed by this term alone.
		Number[] num = new Number[this.fieldCount];
		num[0] = this.termConverter.parseValue(term);
		// A rejected term leaves no trace: it adds no record, marks no document visited, and
		// reports zero matched, scanned and skipped.
		if (this.filter.accept(new DocKey(num)) == false) {
			return new long[] { 0, 0, 0 };
		}
		GroupStat stat = new GroupStat(this.crossCount);
		int count = 0;
		// Removing documents already claimed by earlier terms means each document lands in at most
		// one term's group.
		DocSet newDocSet = this.docSet.andNot(this.visitedDocs);
		// Skipping turns on when the unvisited set is small next to the segment. For example, with
		// a factor of 8 and 1,000,000 documents, fewer than 125,000 unvisited documents enable it.
		boolean skip = newDocSet.size() * SkipConfig.skipFactor < reader.contex
				.reader().maxDoc();
		SkippingPostingsIterator postingsIterator = new SkippingPostingsIterator(
				de, newDocSet, totalMatched, skip);
		if (this.crossSpec.fieldCount > 0) {
			BitDocSet hitset = new BitDocSet(new FixedBitSet(
					reader.contex.reader().maxDoc()));
			int doc = -1;
			// Integer.MAX_VALUE is the postings end marker that ends the walk.
			while ((doc = postingsIterator.nextDoc()) != Integer.MAX_VALUE) {
				count++;
				this.visitedDocs.add(doc);
				hitset.add(doc);
			}
			stat.count += hitset.size();
			// The stats budget grows with the number of slices: bitsCount 64 with numslices 3
			// gives 64 * 4 = 256.
			ScoreFiller.fillMatches(reader, this.schema, stat, hitset,
					this.crossSpec, 0, bitsCount * (numslices + 1));
		} else {
			int doc = -1;
			while ((doc = postingsIterator.nextDoc()) != Integer.MAX_VALUE) {
				count++;
				this.visitedDocs.add(doc);
				stat.count += 1;
			}
		}
		// Terms that found no new documents produce no record and add no key.
		if (count > 0) {
			String[] vals = new String[] { term };
			this.keyList .addKeys(vals);
			GroupByTermValue tmg = new GroupByTermValue(
					vals, stat.stats,
					stat.count);
			this.queue.add(tmg);
			if (this.queue.size() > this.topLimit) {
				this.queue.poll();
			}
		}
		// Returns the matched count for this term and the iterator's scan and skip counts, in that
		// order.
		return new long[] { count, postingsIterator.getScanCount(),
				postingsIterator.getSkipCount() };
	}
}
