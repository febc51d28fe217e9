/*
 * Pairs a column index with the aggregate that produces that output column.
 */
package cn.net.zalsaza.blockcache;

public class AggregateSpec
{
  int column;
  AggregateType type;

  public AggregateSpec(int column, AggregateType type)
  {
    this.column = column;
    this.type = type;
  }
}
