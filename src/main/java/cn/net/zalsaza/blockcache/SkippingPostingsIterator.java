package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

/**
 * The postings of one term restricted to a DocSet. With skip set, and a doc set smaller than the
 * term's postings, it leapfrogs: the postings advance to the next document of the set instead of
 * reading every entry. nextDoc returns PostingsEnum.NO_MORE_DOCS at the end.
 */
public class SkippingPostingsIterator {
	final PostingsEnum postings;
	final FixedBitSet bits;
	final boolean skip;
	long scanCount = 0;
	long skipCount = 0;

	public SkippingPostingsIterator(PostingsEnum postings, DocSet docs, int docFreq, boolean skip) {
		this.postings = postings;
		this.bits = toBits(docs);
		// Leapfrogging only pays when the set is smaller than the postings. With 100 docs against
		// 5000 postings it needs about 100 advances instead of 5000 reads.
		this.skip = skip && docs.size() < docFreq;
	}

	private static FixedBitSet toBits(DocSet docs) {
		if (docs instanceof BitDocSet) {
			return ((BitDocSet) docs).getBits();
		}
		// The first pass finds the largest doc so the bit set can be sized max+1. An empty set
		// gives a zero-length bit set, and nothing matches.
		int max = -1;
		DocIterator it = docs.iterator();
		while (it.hasNext()) {
			max = Math.max(max, it.nextDoc());
		}
		FixedBitSet bits = new FixedBitSet(max + 1);
		it = docs.iterator();
		while (it.hasNext()) {
			bits.set(it.nextDoc());
		}
		return bits;
	}

	public int nextDoc() {
		try {
			// Once the postings are exhausted, every later call returns NO_MORE_DOCS without
			// touching them.
			if (postings.docID() == PostingsEnum.NO_MORE_DOCS) {
				return PostingsEnum.NO_MORE_DOCS;
			}
			if (!skip) {
				int doc;
				while ((doc = postings.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
					scanCount++;
					// A doc at or past the bit set's length lies beyond every doc of the set.
					if (doc < bits.length() && bits.get(doc)) {
						return doc;
					}
				}
				return PostingsEnum.NO_MORE_DOCS;
			}
			// Before the first call docID is -1, so the search of the set starts at 0.
			int from = postings.docID() + 1;
			while (from < bits.length()) {
				int target = bits.nextSetBit(from);
				// FixedBitSet.nextSetBit returns NO_MORE_DOCS when no bit is set at or after from.
				if (target == PostingsEnum.NO_MORE_DOCS) {
					break;
				}
				int doc = postings.advance(target);
				skipCount++;
				if (doc == PostingsEnum.NO_MORE_DOCS) {
					return doc;
				}
				if (doc < bits.length() && bits.get(doc)) {
					return doc;
				}
				// advance overshot to a doc outside the set, so search again just after it. With
				// target 10, the postings may land on 13, and the next search starts at 14.
				from = doc + 1;
			}
			return PostingsEnum.NO_MORE_DOCS;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public long getScanCount() {
		return scanCount;
	}

	public long getSkipCount() {
		return skipCount;
	}
}
