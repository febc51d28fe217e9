/*
 * Bandwidth limiter named diskmerger, built with 262144 and the writer speed-limit settings from
 * UniqConfig.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

public class DiskMerger extends BandwidthLimiter {
  public DiskMerger() {
    super(262144L, "diskmerger", UniqConfig.INSTANCE().ydbSpeedLimitKbForWrite(), UniqConfig.INSTANCE().ydbSpeedLimitForWriter());
  }
}
