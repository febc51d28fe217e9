/*
 * Lazily created singleton that holds one disk limiter and one RAM limiter. TimeConstants charges
 * each scheduled block to one of them.
 */
package cn.net.zalsaza.blockcache;

public class MergerRegistry {
  public DiskMerger diskMerger = new DiskMerger();
  public RamMerger ramMerger = new RamMerger();

  private static Object LOCK = new Object();

  private static MergerRegistry instance = null;

  public static MergerRegistry getInstance() {
    synchronized (LOCK) {
      if (instance == null) {
        instance = new MergerRegistry();
      }
      return instance;
    }
  }

}
