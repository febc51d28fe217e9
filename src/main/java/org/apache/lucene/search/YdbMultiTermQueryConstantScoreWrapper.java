package org.apache.lucene.search;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.DocIdSetBuilder;

/**
 * The project's constant-score form of a multi-term query (prefix, wildcard, range): per segment
 * the postings of every matching term go into one doc id set, however few the terms. It lives in
 * Lucene's package for MultiTermQuery's protected getTermsEnum. YDBREWRITE_METHOD holds the
 * rewrite the query parser gives multi-term queries.
 */
public final class YdbMultiTermQueryConstantScoreWrapper<Q extends MultiTermQuery> extends Query {

	public static final MultiTermQuery.RewriteMethod CONSTANT_SCORE_REWRITE_YDB = new MultiTermQuery.RewriteMethod() {
		@Override
		public Query rewrite(IndexReader reader, MultiTermQuery query) {
			Query result = new YdbMultiTermQueryConstantScoreWrapper<MultiTermQuery>(query);
			// The boost is carried over because the wrapper replaces the query.
			result.setBoost(query.getBoost());
			return result;
		}
	};

	/**
	 * The AtomicReference lets the rewrite be swapped at runtime, and all threads see the change.
	 */
	public static final AtomicReference<MultiTermQuery.RewriteMethod> YDBREWRITE_METHOD = new AtomicReference<MultiTermQuery.RewriteMethod>(
			CONSTANT_SCORE_REWRITE_YDB);

	protected final Q query;

	protected YdbMultiTermQueryConstantScoreWrapper(Q query) {
		this.query = query;
	}

	@Override
	public String toString(String field) {
		return query.toString(field);
	}

	@Override
	public boolean equals(Object o) {
		// super.equals compares the class first, so the cast below holds.
		if (!super.equals(o)) {
			return false;
		}
		return query.equals(((YdbMultiTermQueryConstantScoreWrapper<?>) o).query);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + query.hashCode();
	}

	@Override
	public Weight createWeight(IndexSearcher searcher, boolean needsScores) throws IOException {
		return new ConstantScoreWeight(this) {
			@Override
			public Scorer scorer(LeafReaderContext context) throws IOException {
				Terms terms = context.reader().terms(query.field);
				// The field is absent in this segment, so nothing matches.
				if (terms == null) {
					return null;
				}
				TermsEnum termsEnum = query.getTermsEnum(terms);
				// No matching term means no scorer, so the builder is never allocated.
				if (termsEnum.next() == null) {
					return null;
				}
				// Deleted docs stay in; the searcher applies the live docs.
				DocIdSetBuilder builder = new DocIdSetBuilder(context.reader().maxDoc());
				// The postings enum is reused across terms to save allocations.
				PostingsEnum docs = null;
				do {
					docs = termsEnum.postings(docs, PostingsEnum.NONE);
					builder.add(docs);
				} while (termsEnum.next() != null);
				DocIdSetIterator disi = builder.build().iterator();
				// An empty set may give a null iterator, which means no hits.
				if (disi == null) {
					return null;
				}
				// Every hit gets the same score, taken from the boost.
				return new ConstantScoreScorer(this, score(), disi);
			}
		};
	}
}
