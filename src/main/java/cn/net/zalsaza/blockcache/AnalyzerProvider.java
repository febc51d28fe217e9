/*
 * Declares two factories: a tokenizer named highlight and an analyzer built for given column
 * names.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

public interface AnalyzerProvider {

	Tokenizer highlight();

	Analyzer ajust(String[] columns);

}
