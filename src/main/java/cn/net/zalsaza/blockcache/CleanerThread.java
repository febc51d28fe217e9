/*
 * Runnable that loops forever, sleeping for the given interval and then running one cleanup pass
 * on the cache. Failures, including interruption of the sleep, are logged and the loop goes on.
 */
package cn.net.zalsaza.blockcache;

class CleanerThread implements Runnable {
  final ExpiringCache owner;
  final long interval;
  CleanerThread(ExpiringCache cache, long timeout) {
    owner = cache;
    interval = timeout;
  }
  @Override
  public void run() {
		while (true) {
		      ExpiringCache.logger.info("_cleaner start");
		      try {
		        Thread.currentThread();
				Thread.sleep(interval);
				  owner.cleanup();
		      } catch (Throwable t) {
		        ExpiringCache.logger.error("_cleaner",t);
		      }
		}
  
  }
}
