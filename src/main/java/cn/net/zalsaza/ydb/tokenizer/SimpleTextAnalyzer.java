/*
 * Builds Lucene token streams from WordTokenizer, configured with a tag flag, a maximum word
 * length, maximum and minimum token lengths, and search mode. createComponents keeps the tokenizer
 * it builds in toker, and getToker, ajust and the print helper rely on that after tokenStream has
 * run. ajust tokenizes a batch in search mode and returns a new analyzer whose maximum token
 * length is lowered to the smallest positive token count. highlight returns a separate tokenizer
 * already marked as input-ended.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.zalsaza.blockcache.AnalyzerProvider;
import cn.net.zalsaza.blockcache.WordTokenizer;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTextAnalyzer extends Analyzer implements AnalyzerProvider {

	public static Logger LOG = LoggerFactory
			.getLogger("SimpleTextAnalyzer");
	private int maxlength = 4;
	private int maxwordlen = 4;
	boolean ismaketag;
	
	/**
	 * Note the argument order: maxwordlen comes before maxlength. Field initializers, including
	 * the later minlength and issearch, run before this body, so the argument values take effect.
	 */
	public SimpleTextAnalyzer(boolean ismaketag,int maxwordlen,int maxlength,int minlength,boolean issearch)
	{
		this.maxlength = maxlength;
		this.minlength =  minlength;
		this.issearch = issearch;
		this.maxwordlen = maxwordlen;
		this.ismaketag = ismaketag;
	}

	@Override
	public String toString() {
		return "SimpleTextAnalyzer [smaketag="+ismaketag+",maxlength=" + maxlength + ", maxwordlen="
				+ maxwordlen + ", minlength=" + minlength + ", issearch="
				+ issearch + "]";
	}
	
	private int minlength = 2;
	private boolean issearch = false;
	
	/**
	 * Set only by createComponents, so it is null until tokenStream is first called, and
	 * afterwards it is the tokenizer of the latest components.
	 */
	WordTokenizer toker;
	
	public static void main(String args[]) throws IOException
	{
		SimpleTextAnalyzer analyzer = new  SimpleTextAnalyzer(true,255,3,1,false);
		printAnalysisResult(analyzer,"02727258623435522K  4403072647201508150041 0 王某某 zhaoliming 广东省深圳市福田区安托山", "索引");
	}
	
	private static void printAnalysisResult(SimpleTextAnalyzer analyzer,
			String keyWord, String word) throws IOException {
		System.out.println("当前使用的分词器：" + word + ",keyWord:" + keyWord);
        TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(keyWord));
        // Marking the input as ended must happen after tokenStream has created the tokenizer and
        // before reset starts reading.
        analyzer.getToker().markInputEnded();
        tokenStream.addAttribute(CharTermAttribute.class);
        tokenStream.addAttribute(OffsetAttribute.class);
        tokenStream.reset();
        while (tokenStream.incrementToken()) {
            CharTermAttribute charTermAttribute = tokenStream.getAttribute(CharTermAttribute.class);
            OffsetAttribute offsetAttribute = tokenStream.getAttribute(OffsetAttribute.class);
            System.out.println(new String(charTermAttribute.buffer(), 0, charTermAttribute.length())) ;
            
        }
        tokenStream.close();
	}

	public WordTokenizer getToker(){
		return toker;
	}
	
	@Override
	protected TokenStreamComponents createComponents(String s) {
		toker = new WordTokenizer(ismaketag,maxwordlen,maxlength,minlength,issearch);
		return new TokenStreamComponents(toker);
	}
	
	@Override
	public Analyzer ajust(String[] batchContent){
		int maxl = maxlength;
		for (String line : batchContent) {
			SimpleTextAnalyzer analyzer = new SimpleTextAnalyzer(ismaketag,maxwordlen,maxlength,minlength,true);
			TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(line));
			tokenStream.addAttribute(CharTermAttribute.class);
			try {
				tokenStream.reset();
				while (tokenStream.incrementToken()) {
					CharTermAttribute charTermAttribute = tokenStream.getAttribute(CharTermAttribute.class);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// countTokens is read only after the stream has been consumed to its end, from the
			// tokenizer of this line's own analyzer.
			int c = analyzer.getToker().countTokens();
			if(c>0)
				maxl = Math.min(maxl, c);
			try {
				tokenStream.close();
			} catch (Throwable ex) {
				LOG.error("tokenStream.close", ex);
			}
		}
		// The result always has search mode on and keeps maxwordlen, minlength and ismaketag, with
		// only maxlength reduced.
		SimpleTextAnalyzer analyzer = new SimpleTextAnalyzer(ismaketag,maxwordlen,maxl,minlength,true);
		LOG.info("ajust" + analyzer.toString());
		return analyzer;
	}
	@Override
	public Tokenizer highlight() {
		WordTokenizer toker =  new WordTokenizer(ismaketag,maxwordlen,maxlength,minlength,issearch);
		toker.markInputEnded();
		return toker;
	}
}
