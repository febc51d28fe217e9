/*
 * A PairVisitor that appends each FieldKey's name, followed by a space, to a shared StringBuffer.
 */
package cn.net.zalsaza.blockcache;

final class NameAppender implements PairVisitor {
	final StringBuffer buffer;
	NameAppender(StringBuffer buffer){
		this.buffer=buffer;
	}
	
	public void appendName(FieldKey k, StatValue v) {
		
		buffer.append(k.name).append(" ");
	}

	/**
	 * Both arguments are cast, so a pair of any other types throws ClassCastException.
	 */
	@Override
	public void each(Object k, Object v) {
		appendName((FieldKey)k,(StatValue)v);
	}
	
}
