/*
 * Converts numbers to decimal-string keys and back for a DocIdValueSource: every key and formatted
 * value is String.valueOf of the number, and parseValue reverses it, so 42 becomes "42" and "42"
 * becomes 42.
 */
package cn.net.zalsaza.blockcache;

class DocIdValues extends SingleValueDocValues {
  final DocIdValueSource source;

  DocIdValues(DocIdValueSource source) {
    this.source = source;
  }

  @Override
  public boolean isMultiValued() {
    return false;
  }

  @Override
  public Object toKey(Number i) {
    String key = (String) getKey(i.intValue());
    return key;
  }

  @Override
  public String formatValueWith(Number value, String nullrep) {
    return (String) getKey(value.intValue());

  }

  @Override
  public String formatValue(Number value) {
    String key = (String) getKey(value.intValue());
    return key;
  }

  @Override
  public Object getKey(int slot) {
    return String.valueOf(slot);
  }

  @Override
  public Number parseValue(String value) {
    if (value == null) {
      // A null string maps to the shared NULL_VALUE, while non-numeric text makes Integer.parseInt
      // throw NumberFormatException.
      return YdbDocValues.NULL_VALUE;
    }
    return Integer.parseInt(value);
  }

  @Override
  public Number getValueAt(int doc) {
    // Ignores doc and returns the instanceId the owning source captured, so each document of this
    // instance reads the same number.
    return source.instanceId;
  }

  @Override
  public Number getValue(){
    return YdbDocValues.intOne;
  }
}
