/*
 * Lists how an output column is filled: grouping key, counts, numeric aggregates, or string
 * extremes.
 */
package cn.net.zalsaza.blockcache;

public enum AggregateType
{
  groupby, countall, count, sum, max, avg, min, maxString, minString;
}
