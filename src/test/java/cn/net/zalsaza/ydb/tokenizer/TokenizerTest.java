/*
 * Builds analyzers from schema types the way CREATE TABLE names them, and compares the tokens they
 * emit for indexing and for querying. It also checks `ajust` on the plate factory and the span
 * markup produced by `Highlighter`.
 */
package cn.net.zalsaza.ydb.tokenizer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.solr.schema.IndexSchema;
import org.junit.Test;

/**
 * The tokenizers as the CREATE TABLE schemas name them: n-grams when indexing, the longest grams
 * when querying, ajust for short query text, and the highlighter built on them.
 */
public class TokenizerTest {

	/**
	 * Follows Lucene's `TokenStream` contract: reset before the first `incrementToken`, then end
	 * and close; Lucene throws if reset is skipped. Each term is copied out as a string because
	 * the attribute is reused.
	 */
	static List<String> tokens(Analyzer analyzer, String field, String text) throws IOException {
		List<String> list = new ArrayList<String>();
		TokenStream ts = analyzer.tokenStream(field, text);
		CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
		ts.reset();
		while (ts.incrementToken()) {
			list.add(term.toString());
		}
		ts.end();
		ts.close();
		return list;
	}

	@Test
	public void schemaTypesTokenizeForIndexAndQuery() throws Exception {
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("plate chepai, title simpletext, tag y_charlike_isp");
		// "京A123" has 5 characters. The index side emits lowercase grams of lengths 2 to 5,
		// grouped by length and then by position: four of 2, three of 3, two of 4, one of 5.
		// Single characters are left out.
		assertEquals(Arrays.asList("京a", "a1", "12", "23", "京a1", "a12", "123", "京a12", "a123", "京a123"),
				tokens(schema.getIndexAnalyzer(), "plate", "京A123"));
		// The query side keeps only the full-length gram, so a query term matches the one index
		// gram that covers the whole text.
		assertEquals(Arrays.asList("京a123"), tokens(schema.getQueryAnalyzer(), "plate", "京A123"));
		// words and single CJK characters are the units of simpletext
		assertEquals(Arrays.asList("ab", "中", "华", "ab中", "中华", "ab中华"), tokens(schema.getIndexAnalyzer(), "title", "ab 中华"));
		assertEquals(Arrays.asList("ab中华"), tokens(schema.getQueryAnalyzer(), "title", "ab 中华"));
		// charlike tags each gram with its length
		assertEquals(Arrays.asList("1@a", "1@1", "2@a1"), tokens(schema.getIndexAnalyzer(), "tag", "A1"));
		assertEquals(Arrays.asList("2@a1"), tokens(schema.getQueryAnalyzer(), "tag", "A1"));
	}

	@Test
	public void ajustAndHighlight() throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		args.put("maxTokenLength", "5");
		args.put("minTokenLength", "2");
		args.put("isforsearch", "true");
		// After `ajust` with these texts, the query analyzer no longer emits A1234 as one term. It
		// cuts it into overlapping three-character grams: a12, 123, 234.
		Analyzer query = new ChepaiFactory(args).ajust(new String[] { "A12", "A1234" });
		assertEquals(Arrays.asList("a12", "123", "234"), tokens(query, "plate", "A1234"));

		Highlighter hl = new Highlighter();
		// The matching run is wrapped in a span and the rest of the text is left as it was.
		assertEquals("中华<span>人民</span>共和国", hl.highlighte("中华人民共和国", "人民"));
		// The query is matched once, as the whole leading run of three "中华", and the later "人民人民"
		// is not marked.
		assertEquals("<span>中华中华中华</span>人民人民共和国", hl.highlighte("中华中华中华人民人民共和国", "中华中华中华"));
		// "a b" is marked as a match for "ab", so spaces are skipped when matching but kept in the
		// output.
		assertEquals("<span>a b</span> xx <span>ab</span>", hl.highlighte("a b xx ab", "ab"));
	}
}
