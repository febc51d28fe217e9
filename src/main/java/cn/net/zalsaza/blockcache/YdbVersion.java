/*
 * The versions SqlServlet can be built for; ydb1_0 switches its execute flag.
 */
package cn.net.zalsaza.blockcache;

public enum YdbVersion {
	ydb2_0, 
	ydb1_0;
}
