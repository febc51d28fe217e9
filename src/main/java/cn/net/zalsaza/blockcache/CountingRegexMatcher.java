/*
 * Adapts a term-set lookup to Lucene's sandbox regex matcher interface. Each term checked adds one
 * to the shared counter, and a term matches only when it is a key of the supplied map, whatever
 * the pattern.
 */
package cn.net.zalsaza.blockcache;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.sandbox.queries.regex.RegexCapabilities.RegexMatcher;
import org.apache.lucene.util.BytesRef;

class CountingRegexMatcher implements RegexMatcher {
	private final YExistsWeight weight;
	final AtomicLong matchCount;
	final HashMap terms;

	CountingRegexMatcher(YExistsWeight weight, AtomicLong matchCount,
			HashMap terms) {
		this.weight = weight;
		this.matchCount = matchCount;
		this.terms = terms;
	}

	@Override
	public String prefix() {
		return null;
	}

	@Override
	public boolean match(BytesRef term) {
		this.matchCount.incrementAndGet();
		return terms.containsKey(term);
	}
}
