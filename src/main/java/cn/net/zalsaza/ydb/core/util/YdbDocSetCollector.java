package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.blockcache.RowPredicate;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SortedIntDocSet;

/**
 * The filtered twin of YdbDocSetCollectorNonFilter: collects only the docs the row filter accepts
 * and stops with OverException once limit docs are collected.
 */
public class YdbDocSetCollector extends SimpleCollector {

	/**
	 * Thrown from collect once the limit is reached; one shared instance, without a stack trace.
	 */
	public static class OverException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public static final OverException INSTANCE = new OverException();

		private OverException() {
			super("collect limit reached", null, false, false);
		}
	}

	/**
	 * pos counts accepted docs. The first smallSetSize go into scratch and the rest go into bits.
	 */
	int pos = 0;
	FixedBitSet bits;
	final int maxDoc;

	final int smallSetSize;
	int base = 0;
	final int[] scratch;
	private final RowPredicate filter;
	private int limit;
	private int cnt = 0;

	public YdbDocSetCollector(RowPredicate filter, int limit, int smallSetSize, int maxDoc) {
		this.filter = filter;
		this.smallSetSize = smallSetSize;
		this.maxDoc = maxDoc;
		this.scratch = new int[smallSetSize];
		this.cnt = 0;
		this.limit = limit;
	}

	public boolean isstop() {
		// With a limit of zero or less this is true at once, but collect checks only after storing
		// a doc, so one doc is still collected.
		return cnt >= limit;
	}

	@Override
	public void collect(int doc) {
		// the filter reads the segment's doc values, so it gets the segment's own doc id
		if (!filter.test(doc)) {
			return;
		}
		// The doc becomes a top-level id only after the filter has seen its segment id.
		doc += base;
		// optimistically collect the first docs in an array
		// in case the total number will be small enough to represent
		// as a small set like SortedIntDocSet instead...
		if (pos < scratch.length) {
			scratch[pos] = doc;
		} else {
			if (bits == null) {
				bits = new FixedBitSet(maxDoc);
			}
			bits.set(doc);
		}
		pos++;
		cnt++;
		// The throw comes after the doc is stored, so the doc that reaches the limit is in the
		// result.
		if (isstop()) {
			throw OverException.INSTANCE;
		}
	}

	public DocSet getDocSet() {
		// While pos is at most scratch.length, bits was never created.
		if (pos <= scratch.length) {
			// assumes docs were collected in sorted order!
			return new SortedIntDocSet(scratch, pos);
		} else {
			// set the bits
			for (int i = 0; i < scratch.length; i++) {
				bits.set(scratch[i]);
			}
			// pos counted each doc once, so it is the size of the set.
			return new BitDocSet(bits, pos);
		}
	}

	@Override
	public void setScorer(Scorer scorer) {
	}

	@Override
	protected void doSetNextReader(LeafReaderContext context) {
		// collect adds this base to every accepted doc.
		base = context.docBase;
	}

	@Override
	public boolean needsScores() {
		// No scores are needed, so setScorer does nothing.
		return false;
	}
}
