/*
 * The function takes one argument of any primitive type and returns its words as an array of
 * strings. initialize picks a converter to Java String. evaluate runs a fresh analyzer over each
 * row's text and copies out every token.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters.Converter;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * YAnalyzer(text): the terms Lucene's StandardAnalyzer makes of the text; null stays null.
 */
public class YAnalyzer extends GenericUDF {

	/**
	 * Set in initialize; transient, so Java serialization leaves it out.
	 */
	private transient Converter toText;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) {
		// Only the first argument is read; e.g. an int 12 becomes the text "12".
		toText = ObjectInspectorConverters.getConverter(arguments[0], PrimitiveObjectInspectorFactory.javaStringObjectInspector);
		return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	public String getDisplayString(String[] children) {
		return getStandardDisplayString("YAnalyzer", children);
	}

	@Override
	public List<String> evaluate(DeferredObject[] arguments) throws HiveException {
		String text = (String) toText.convert(arguments[0].get());
		if (text == null) {
			return null;
		}
		List<String> terms = new ArrayList<String>();
		// One analyzer per row, closed by try-with-resources, so no state passes between rows.
		try (StandardAnalyzer analyzer = new StandardAnalyzer();
				TokenStream stream = analyzer.tokenStream("", text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			// Lucene's token stream contract needs reset before incrementToken and end afterwards;
			// breaking the order makes the stream fail.
			stream.reset();
			while (stream.incrementToken()) {
				// The attribute is reused for every token, so toString copies each term; e.g.
				// "Hello World" gives [hello, world].
				terms.add(term.toString());
			}
			stream.end();
		} catch (IOException e) {
			// Wrapped so the failure fits evaluate's declared HiveException.
			throw new HiveException(e);
		}
		return terms;
	}
}
