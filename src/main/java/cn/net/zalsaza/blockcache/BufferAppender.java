/*
 * Appends each visited task status's text, followed by an HTML line break, to a shared
 * StringBuffer, ignoring the key.
 */
package cn.net.zalsaza.blockcache;

final class BufferAppender implements PairVisitor {

	final StringBuffer sb;

	BufferAppender(StringBuffer sb) {
		this.sb = sb;

	}

	public void appendStatus(String id, DeleteTaskStatus s) {
		sb.append(s.toString()).append("<br>");
	}

	@Override
	public void each(Object key, Object v) {
		appendStatus((String) key, (DeleteTaskStatus) v);
	}
}
