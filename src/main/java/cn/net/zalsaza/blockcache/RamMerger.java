/*
 * Bandwidth limiter named ram_merger, built with 1024*1024 and the schedule speed-limit settings
 * from UniqConfig.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

public class RamMerger extends BandwidthLimiter {
  public RamMerger() {
    super(1024 * 1024l, "ram_merger", UniqConfig.INSTANCE().ydbSpeedLimitKbForSchedule(), UniqConfig.INSTANCE().ydbSpeedLimitForSchedule());
  }
}
