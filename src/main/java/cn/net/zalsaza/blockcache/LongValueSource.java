/*
 * Declares a single-valued LONG doc-values source whose getValues returns a new NullValues
 * instance on each call.
 */
package cn.net.zalsaza.blockcache;

public class LongValueSource extends YdbDocValues {
  @Override
  public boolean isMultiValued() {
    return false;
  }

  public SingleValueDocValues newLongValues() {
    return new NullValues();
  }

  @Override
  public DocValuesType getType2() {
    return DocValuesType.LONG;
  }

  @Override
  public DocValues2 getValues() {
    return newLongValues();
  }
}
