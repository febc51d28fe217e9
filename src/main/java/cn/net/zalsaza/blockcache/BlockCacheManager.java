package cn.net.zalsaza.blockcache;

/**
 * Told of every block read or written under a cache scope; ScheduleJob is the implementation.
 */
public abstract class BlockCacheManager {

  public abstract void submit(CacheScope scope);

  /**
   * ScheduleJob runs its work on the submitting thread, so threads is not used.
   */
  public static BlockCacheManager create(int threads) {
    // Every call builds a new ScheduleJob; no instance is shared.
    return new ScheduleJob();
  }
}
