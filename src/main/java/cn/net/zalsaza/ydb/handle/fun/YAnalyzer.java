package cn.net.zalsaza.ydb.handle.fun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * YAnalyzer(text): the terms Lucene's StandardAnalyzer makes of the text; null stays null.
 */
public class YAnalyzer extends UDF {

	public List<String> evaluate(String text) throws IOException {
		if (text == null) {
			return null;
		}
		List<String> terms = new ArrayList<String>();
		try (StandardAnalyzer analyzer = new StandardAnalyzer();
				TokenStream stream = analyzer.tokenStream("", text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			while (stream.incrementToken()) {
				terms.add(term.toString());
			}
			stream.end();
		}
		return terms;
	}
}
