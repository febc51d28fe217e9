package cn.net.zalsaza.blockcache;

/**
 * Visitor that writes each Integer key and its value as "key:value " into the given buffer.
 */
final class StringBufferVisitor implements PairVisitor {
  final StringBuffer buffer;

  StringBufferVisitor(StringBuffer buffer) {
    this.buffer = buffer;
  }

  public void appendEntry(Integer key, Object value) {
    // String.valueOf writes a null value as "null".
    buffer.append(key).append(":").append(String.valueOf(value)).append(" ");
  }

  @Override
  public void each(Object key, Object value) {
    // Keys must be Integers; any other key type throws ClassCastException here.
    appendEntry((Integer) key, value);
  }
}
