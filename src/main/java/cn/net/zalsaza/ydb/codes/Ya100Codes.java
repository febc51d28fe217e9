package cn.net.zalsaza.ydb.codes;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * The codec every index writer of the project uses, so all segments are written alike.
 */
public class Ya100Codes {

	public static void setCodes(IndexWriterConfig config) {
		// Codec.forName finds the codec by name through Lucene's service loader. It throws if that
		// codec is not on the classpath.
		config.setCodec(Codec.forName("Lucene54"));
	}
}
