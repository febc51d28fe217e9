/*
 * The response formats CreateTableServlet can serve, one chosen per servlet instance.
 */
package cn.net.zalsaza.blockcache;

public enum SchemaType {
  ydb2_0, ydb1_0, ydbjson
}
