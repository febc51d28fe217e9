/*
 * Appends each pair as key, colon, value and a space to a shared StringBuffer; each casts its
 * arguments to FieldKey and StatValue.
 */
package cn.net.zalsaza.blockcache;

final class EntryAppender implements PairVisitor {
  final StringBuffer buffer;

  EntryAppender(StringBuffer buffer) {
    this.buffer = buffer;
  }

  public void appendEntry(FieldKey key, StatValue value) {
    buffer.append(key).append(":").append(String.valueOf(value)).append(" ");
  }

  @Override
  public void each(Object key, Object value) {
    appendEntry((FieldKey)key,(StatValue)value);
  }
}
