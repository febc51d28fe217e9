/*
 * Contract for objects that create a CommitState and report its name and id.
 */
package cn.net.zalsaza.blockcache;

public interface NamedWriter {
    String getDirName();

    CommitState createWriter(BlockCacheManager factory, CacheScope priority);

    String getId();
}
