/*
 * Supplies single-valued, string-typed doc values: each getValues call builds a fresh DocIdValues
 * bound to this source, which reads the instanceId captured here at construction.
 */
package cn.net.zalsaza.blockcache;

public class DocIdValueSource extends YdbDocValues {
  final int instanceId = PartitionRegistry.getCurrent();

  @Override
  public boolean isMultiValued() {
    return false;
  }

  public SingleValueDocValues newValues() {
    return new DocIdValues(this);
  }

  @Override
  public DocValuesType getType2() {
    return DocValuesType.string;
  }

  @Override
  public DocValues2 getValues() {
    return newValues();
  }
}
