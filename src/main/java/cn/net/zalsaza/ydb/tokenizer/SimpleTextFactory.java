/*
 * Lets Lucene configuration create WordTokenizer instances from an argument map, passing the
 * supplied AttributeFactory on each create call. ajust delegates to SimpleTextAnalyzer with the
 * same settings, and highlight returns a tokenizer marked as input-ended.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.zalsaza.blockcache.AnalyzerProvider;
import cn.net.zalsaza.blockcache.WordTokenizer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class SimpleTextFactory extends TokenizerFactory implements AnalyzerProvider {

	/**
	 * Effective defaults when a key is missing are maxTokenLength 4, minTokenLength 2,
	 * maxWordLength 255, isforsearch false and ismaketag false. The 4 on the maxwordlength field
	 * is always replaced, because this body runs after the field initializers.
	 */
	public SimpleTextFactory(Map<String, String> args) {
		super(args);
		maxlength = getInt(args, "maxTokenLength", 4);
		minlength = getInt(args, "minTokenLength", 2);
		maxwordlength = getInt(args, "maxWordLength", 255);
		issearch =  getBoolean(args, "isforsearch", false);
		ismaketag =  getBoolean(args, "ismaketag", false);
	}
	private int maxlength = 4;
	private int minlength = 2;
	private int maxwordlength = 4;
	private boolean issearch = false;
	private boolean ismaketag = false;
	
	@Override
	public Tokenizer create(AttributeFactory factory) {
		// The word length goes before the token lengths here, matching the WordTokenizer parameter
		// order used elsewhere.
		return new WordTokenizer(ismaketag,factory,maxwordlength,maxlength,minlength,issearch);
	}

	@Override
	public Analyzer ajust(String[] batchContent) {
		return new SimpleTextAnalyzer(ismaketag,maxwordlength,maxlength,minlength,issearch).ajust(batchContent);
	}
	@Override
	public Tokenizer highlight() {
		WordTokenizer tokenizer = new WordTokenizer(ismaketag,maxwordlength,maxlength,minlength,issearch);
		tokenizer.markInputEnded();
		return  tokenizer;
	}
}
