/*
 * Prints the tokens and offsets that SimpleTextAnalyzer produces for one sample string, first in
 * index mode and then in search mode. Both use word length 255, maximum 3, minimum 1 and no tags.
 */
package cn.net.zalsaza.ydb.tokenizer;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class Example {

	public static void main(String args[]) throws IOException {

		// The only difference between the two calls is the last constructor argument, the search
		// flag.
		printAnalysisResult(new SimpleTextAnalyzer(false,255,3,1,false), "中华人民共和国", "索引");
		printAnalysisResult(new SimpleTextAnalyzer(false,255,3,1,true), "中华人民共和国", "查询");
	}

	private static void printAnalysisResult(SimpleTextAnalyzer analyzer,
			String keyWord, String word) throws IOException {
		System.out.println("当前使用的分词器：" + word + ",keyWord:" + keyWord);
        TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(keyWord));
        // This must come after tokenStream, because the analyzer only creates its tokenizer there;
        // before that call getToker returns null. It also precedes reset.
        analyzer.getToker().markInputEnded();
        tokenStream.addAttribute(CharTermAttribute.class);
        tokenStream.addAttribute(OffsetAttribute.class);
        tokenStream.reset();
        while (tokenStream.incrementToken()) {
            CharTermAttribute charTermAttribute = tokenStream.getAttribute(CharTermAttribute.class);
            OffsetAttribute offsetAttribute = tokenStream.getAttribute(OffsetAttribute.class);
            System.out.println("result:"+offsetAttribute.startOffset() + "," + offsetAttribute.endOffset() + ">"+ new String(charTermAttribute.buffer(), 0, charTermAttribute.length())) ;
        }
        tokenStream.close();
	}

}
