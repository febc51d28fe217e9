/*
 * Presents ordinal-based values through an owner and a NamedWeight table: formatting and key
 * lookups pass the number and the entries to the owner, and loadValues returns the owner's
 * ordinals for a slot.
 */
package cn.net.zalsaza.blockcache;

public final class MappedValueSource extends MultiValueDocValues {
  final NamedWeight[] entries;

  final YdbDocValues2 owner;
  @Override
  public boolean isMultiValued() {
    return  false;
  }
  public MappedValueSource(YdbDocValues2 owner, NamedWeight[] entries) {
    this.owner = owner;
    this.entries = entries;
  }

  @Override
  public Number getValue(){
    return YdbDocValues.intOne;
  }
  @Override
  public final String formatValue(Number value) {
    // Absent values format as NULL_STRING here, while formatValueWith uses the text the caller
    // supplies.
    return owner.lookupStringOr(value, YdbDocValues.NULL_STRING, entries);
  }

  @Override
  public final String formatValueWith(Number value, String altText) {
    return owner.lookupStringOr(value, altText, entries);
  }
  @Override
  public Object toKey(Number i) {
    return owner.lookupString(i, entries);
  }

  @Override
  public Number[] loadValues(int slot) {
    return owner.readOrds(slot);
  }
}
