/*
 * Kinds of query that BlockCacheStats.onSearch counts separately.
 */
package cn.net.zalsaza.blockcache;

public enum QueryType {
    groupbySocket, selectTonNSocket, groupbylocal, selectTonNlocal;

}
