/*
 * Exposes the same n-gram tokenizer to Lucene's factory mechanism. It reads its settings from the
 * argument map and creates one NgramTokenizer per create call, using the AttributeFactory it is
 * given. ajust and highlight behave like those in ChepaiAnalyzer.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.zalsaza.blockcache.AnalyzerProvider;
import cn.net.zalsaza.blockcache.NgramTokenizer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class ChepaiFactory  extends TokenizerFactory implements AnalyzerProvider{
	
	/**
	 * Defaults when a key is absent: maxTokenLength 4, minTokenLength 2, isforsearch false,
	 * ismaketag false. These assignments run after the field initializers declared below, so they
	 * win.
	 */
	public ChepaiFactory(Map<String, String> args) {
		super(args);
		maxlength = getInt(args, "maxTokenLength", 4);
		minlength = getInt(args, "minTokenLength", 2);
		issearch =  getBoolean(args, "isforsearch", false);
		ismaketag =  getBoolean(args, "ismaketag", false);
	}
	private int maxlength = 4;
	private int minlength = 2;
	private boolean issearch = false;
	private boolean ismaketag = false;
	
	@Override
	public Tokenizer create(AttributeFactory factory) {
		return new NgramTokenizer(ismaketag,factory,maxlength,minlength,issearch);
	}

	/**
	 * Hands the batch to a ChepaiAnalyzer with these settings; that analyzer's ajust forces search
	 * mode on the result, so isforsearch has no effect here.
	 */
	@Override
	public Analyzer ajust(String[] batchContent) {
		return new ChepaiAnalyzer(ismaketag,maxlength,minlength,issearch).ajust(batchContent);
	}

	@Override
	public Tokenizer highlight() {
		NgramTokenizer tokenizer = new NgramTokenizer(ismaketag,maxlength,minlength,issearch);
		tokenizer.markInputEnded();
		return  tokenizer;
	}
}
