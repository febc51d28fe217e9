/*
 * Converts input documents and command strings to and from byte arrays with the shared Kryo
 * serializer; each decoding method reads back only what its matching encoding method wrote.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.blockcache.KryoSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOpBuffer {
	public static final Log LOG = LogFactory.getLog(AddOpBuffer.class.getName());

	public static byte[] ser(YdbInputDocument doc) {
		return (KryoSerializer.serialize(doc));
	}

	public static YdbInputDocument dec(byte[] b) {
		return KryoSerializer.deserialize(b, YdbInputDocument.class);
	}

	/**
	 * Commands use the same serializer as documents and are typed back as String.
	 */
	public static byte[] serCmd(String c) {
		return (KryoSerializer.serialize(c));
	}

	public static String decCmd(byte[] b) {
		return KryoSerializer.deserialize(b, String.class);
	}

}
