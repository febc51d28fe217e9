/*
 * Builds Lucene token streams from NgramTokenizer using four settings: tag flag, maximum length,
 * minimum length and search mode. createComponents makes the tokenizer and keeps it in a field, so
 * getToker and ajust can reach it after tokenStream has been called. ajust runs a batch of lines
 * through throwaway analyzers in search mode and returns a new analyzer. Its maximum length is the
 * smallest positive token count seen, capped at the current maximum. highlight returns a
 * standalone tokenizer with the same settings, already marked as input-ended. The main method and
 * its print helpers only print tokens for sample inputs.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.zalsaza.blockcache.AnalyzerProvider;
import cn.net.zalsaza.blockcache.NgramTokenizer;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChepaiAnalyzer extends Analyzer implements AnalyzerProvider {

	public static Logger LOG = LoggerFactory
			.getLogger("ChepaiAnalyzer");
	private int maxlength = 4;
	private boolean ismaketag = false;

	/**
	 * Field initializers run before this body whatever their position in the class, so the later
	 * declarations of minlength and issearch (2 and false) are overwritten by these arguments.
	 */
	public ChepaiAnalyzer(boolean ismaketag,int maxlength,int minlength,boolean issearch)
	{
		this.ismaketag = ismaketag;
		this.maxlength = maxlength;
		this.minlength =  minlength;
		this.issearch = issearch;
	}
	private int minlength = 2;
	private boolean issearch = false;
	
	/**
	 * Holds whichever tokenizer createComponents built most recently; it stays null until
	 * tokenStream has been called at least once.
	 */
	NgramTokenizer toker;
	
	/**
	 * Prints the same inputs in search and non-search mode so the two can be compared side by
	 * side, once with lengths 4/2 and once with 5/1.
	 */
	public static void main(String args[]) throws IOException
	{
		ChepaiAnalyzer analyzer = new  ChepaiAnalyzer(true,4,2,true);
		printAnalysisResult(analyzer,"中华人民共和国");

		analyzer = new  ChepaiAnalyzer(true,4,2,false);
		printAnalysisResult(analyzer,"中华人民共和国");
		
		analyzer = new  ChepaiAnalyzer(true,5,1,true);
		printAnalysisResult(analyzer,"123456");
		
		analyzer = new  ChepaiAnalyzer(true,5,1,false);
		printAnalysisResult(analyzer,"123456");
	}
	
    /**
     * Drives a bare Tokenizer without an Analyzer, so the caller's reader is set here, and reset
     * must follow setReader before incrementToken is called.
     */
    private static void printAnalysisResult(Tokenizer tokenizer, String keyWord, String word) throws IOException {
        System.out.println("当前使用的分词器：" + word + "\t" + tokenizer.getClass().getSimpleName() + ",keyWord:" + keyWord);
        tokenizer.addAttribute(CharTermAttribute.class);
        tokenizer.addAttribute(OffsetAttribute.class);
        // Runs exactly once, since the bound is 1.
        for (int i = 0; i < 1; i++) {
        	tokenizer.setReader(new StringReader(keyWord));
        	tokenizer.reset();
            while (tokenizer.incrementToken()) {
                CharTermAttribute charTermAttribute = tokenizer.getAttribute(CharTermAttribute.class);
                OffsetAttribute offsetAttribute = tokenizer.getAttribute(OffsetAttribute.class);
                System.out.println("result:"+offsetAttribute.startOffset() + "," + offsetAttribute.endOffset() + ">"+ new String(charTermAttribute.buffer(), 0, charTermAttribute.length()));
            }
            tokenizer.reset();
        }
    }

	/**
	 * Goes through Analyzer.tokenStream, so createComponents fills toker as a side effect; only
	 * the term text is printed, not the offsets.
	 */
	private  static void printAnalysisResult(ChepaiAnalyzer analyzer, String keyWord) throws IOException {
		System.out.println("当前使用的分词器："
				+ analyzer.getClass().getSimpleName() +",forsearch:"+analyzer.issearch+ ",keyWord:" + keyWord);
		for (int i = 0; i < 1; i++) {
			System.out.println("###################");
			TokenStream tokenStream = analyzer.tokenStream("content",
					new StringReader(keyWord));
			tokenStream.addAttribute(CharTermAttribute.class);
			tokenStream.addAttribute(OffsetAttribute.class);
			tokenStream.reset();
			while (tokenStream.incrementToken()) {
				CharTermAttribute charTermAttribute = tokenStream
						.getAttribute(CharTermAttribute.class);
				OffsetAttribute offsetAttribute = tokenStream.getAttribute(OffsetAttribute.class);
				System.out.println(new String(charTermAttribute.buffer(), 0,
								charTermAttribute.length()));
			}
			tokenStream.close();
		}
	}
	
	public NgramTokenizer getToker(){
		return toker;
	}
	
	@Override
	public String toString() {
		return "ChepaiAnalyzer [maxlength=" + maxlength + ", minlength="
				+ minlength + ", issearch=" + issearch + "]";
	}
	
	/**
	 * The field name is ignored; every field gets the same tokenizer settings.
	 */
	@Override
	protected TokenStreamComponents createComponents(String s) {
		toker = new NgramTokenizer(ismaketag,maxlength,minlength,issearch);
		return new TokenStreamComponents(toker);
	}
	
	/**
	 * Example: maxlength 4 with lines giving counts 3, 0 and 6 leaves maxl at min(4, 3) = 3. The 0
	 * is skipped because of the c>0 test, and 6 cannot raise the value above 4.
	 */
	@Override
	public Analyzer ajust(String[] batchContent){
		int maxl = maxlength;
		for (String line : batchContent) {
			// A fresh analyzer per line gives each line its own tokenizer, so getToker below
			// refers to this line's tokenizer only; search mode is forced to true whatever
			// issearch is.
			ChepaiAnalyzer analyzer = new ChepaiAnalyzer(ismaketag,maxlength,minlength,true);
			TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(line));
			tokenStream.addAttribute(CharTermAttribute.class);
			try {
				tokenStream.reset();
				// The stream is read to the end, discarding terms, before countTokens is asked.
				while (tokenStream.incrementToken()) {
					CharTermAttribute charTermAttribute = tokenStream.getAttribute(CharTermAttribute.class);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			int c = analyzer.getToker().countTokens();
			if(c>0)
				maxl = Math.min(maxl, c);
			// A failure while closing is only logged, so one bad close does not abort the batch;
			// read errors above, by contrast, are rethrown unchecked.
			try {
				tokenStream.close();
			} catch (Throwable ex) {
				LOG.error("tokenStream.close", ex);
			}
		}
		// The returned analyzer is always in search mode, keeping ismaketag and minlength and
		// using the reduced maximum.
		ChepaiAnalyzer analyzer = new ChepaiAnalyzer(ismaketag,maxl,minlength,true);
		LOG.info("ajust" + analyzer.toString());
		return analyzer;
	}
	/**
	 * Uses the original maxlength and issearch, not any value produced by ajust.
	 */
	@Override
	public Tokenizer highlight() {
		NgramTokenizer tker =  new NgramTokenizer(ismaketag,maxlength,minlength,issearch);
		tker.markInputEnded();
		return tker;
	}
}
