/*
 * Pool task that runs one cleanup pass of an ExpiringCache and logs any throwable instead of
 * letting it escape.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.PoolTask;

class CleanerTask extends PoolTask {
  final ExpiringCache owner;
  CleanerTask(ExpiringCache cache) {
    owner = cache;
  }
  @Override
  public void execute() {
    try{
      owner.cleanup();
    }catch (Throwable t) {
      ExpiringCache.logger.error("_cleaner",t);
    }
  
  }
}
