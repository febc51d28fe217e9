/*
 * Searches one segment for its parent ShardGroupTask and turns the joined matches into a cross
 * group-by result, reading the query, schema, group field and timing from the parent.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.Callable;

import org.apache.solr.search.DocSet;

class SegmentGroupTask implements Callable<Object> {
  final int maxReturn;
  final YdbLeafReader eachResult;
  final long totalCount;
  final ShardGroupTask parent;

  SegmentGroupTask(ShardGroupTask parent, int maxReturn, final YdbLeafReader eachResult,
      final long totalCount) {
    this.parent = parent;
    this.maxReturn = maxReturn;
    this.eachResult = eachResult;
    this.totalCount = totalCount;
  }

  @Override
  public Object call() throws Exception {
    try {
      // The cap follows the segment's share of the shard. Example: maxReturn 50000 with 10000 of
      // 40000 docs gives 12499.7, cast to 12499; any value below 1000 is raised to 1000.
      int maxReturnSegment =
          (int) Math.max(
              maxReturn * (1.0 * eachResult.contex.reader().numDocs() / (totalCount + 1)), 1000);
      DocSet set =
          ParamsUitls.Search(parent.params, parent.schema,
              maxReturnSegment,
              eachResult.parent, parent.queryList, eachResult,
              eachResult.contex.reader());
      set = JoinUtil.join(eachResult.parent, set, eachResult.contex.reader(), parent.schema, parent.params);
      if (set != null) {
        Object obj =
            ResultAggregator.groupByCross(eachResult,
                parent.params, parent.schema, set, parent.groupField, Utils.getDebugIp() + ","
                    + parent.shardName,
                new long[] {parent.startTime, System.currentTimeMillis()});
        return obj;
      } else {
        // A null docset yields a null result, which the parent drops before merging.
        GroupbyTopNShard.logger.info("stage_2_result docset is null" + parent.shardName + "@"
            + eachResult.toString());
      }
    } catch (Throwable e) {
      // Any failure is put on the parent's shared errorQueue before it is rethrown wrapped.
      parent.errorQueue.offer(e);
      GroupbyTopNShard.logger.error("exception", e);
      throw new Exception(e);
    }
    return null;
  }
}
