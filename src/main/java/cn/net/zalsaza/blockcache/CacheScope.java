package cn.net.zalsaza.blockcache;

/**
 * The cache priority that tags a directory's I/O; the BlockCacheManager counts and throttles each
 * read or write by it.
 */
public class CacheScope {

  /**
   * volatile so a priority set on one thread is seen by threads reading it.
   */
  private volatile long priority;

  public CacheScope(long priority) {
    this.priority = priority;
  }

  public long getTime() {
    return priority;
  }

  public void setPriority(long priority) {
    this.priority = priority;
  }
}
