package cn.net.zalsaza.ydb.core.util;

import lombok.SneakyThrows;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SortedIntDocSet;

/**
 * Collects matching doc ids from all segments and aborts the search with OverException once limit
 * docs are counted.
 */
public class YdbDocSetCollectorNonFilter extends SimpleCollector {
	int pos = 0;
	FixedBitSet bits;
	final int maxDoc;

	final int smallSetSize;
	int base = 0;
	final int[] scratch;
	private int limit;
	private int cnt = 0;

	public YdbDocSetCollectorNonFilter(int limit, int smallSetSize, int maxDoc) {
		this.smallSetSize = smallSetSize;
		this.maxDoc = maxDoc;
		this.scratch = new int[smallSetSize];
		this.cnt = 0;
		this.limit = limit;
	}
	
	public boolean isstop(){
		if(cnt>=limit){
			return true;
		}else{
			return false;
		}
	}

	@Override
	@SneakyThrows
	public void collect(int doc) {
		// Converts the segment-local id to an index-wide id. This relies on doSetNextReader having
		// set base.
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
		// The check comes after counting, so exactly limit docs are kept before the throw. A limit
		// of 0 or less stops after the first doc.
		if(isstop()){
			throw YdbDocSetCollector.OverException.INSTANCE;
		}
	}

	public DocSet getDocSet() {
		// Up to smallSetSize docs stay in the array. SortedIntDocSet needs them in ascending
		// order.
		if (pos <= scratch.length) {
			// assumes docs were collected in sorted order!
			return new SortedIntDocSet(scratch, pos);
		} else {
			// set the bits
			for (int i = 0; i < scratch.length; i++) {
				bits.set(scratch[i]);
			}
			return new BitDocSet(bits, pos);
		}
	}

	@Override
	public void setScorer(Scorer scorer) {
	}

	@Override
	protected void doSetNextReader(LeafReaderContext context) {
		base = context.docBase;
	}

	@Override
	public boolean needsScores() {
		return false;
	}
}
