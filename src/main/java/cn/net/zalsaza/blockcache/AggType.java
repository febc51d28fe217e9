/*
 * Names the seven aggregate kinds that the evaluator and both buffers branch on.
 */
package cn.net.zalsaza.blockcache;

public enum AggType {
	sum,max,min,avg,count,maxString,minString
}
