/*
 * Regex capability that ignores the pattern. compile always returns the one matcher given at
 * construction, so any query built on it matches by that matcher's own rule, such as a term-set
 * lookup.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.sandbox.queries.regex.RegexCapabilities;
import org.apache.lucene.sandbox.queries.regex.RegexCapabilities.RegexMatcher;

class MatcherRegexCapabilities implements RegexCapabilities {

	private final YExistsWeight weight;
	final RegexMatcher matcher;

	MatcherRegexCapabilities(YExistsWeight weight, RegexMatcher matcher) {
		this.weight = weight;
		this.matcher = matcher;
	}

	@Override
	public RegexMatcher compile(String pattern) {
		return this.matcher;
	}
}
