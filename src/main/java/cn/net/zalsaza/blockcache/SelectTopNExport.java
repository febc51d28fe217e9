/*
 * Counts the matches in each segment of one shard, records the counts as an immediate result and
 * then starts the real export in the background. The count entry carries an empty list.
 * ExportSegmentTask later repeats each search and join to write the rows. Its result is the
 * per-segment count string built here.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTopNExport {
  public static Logger logger = LoggerFactory.getLogger("SelectTopNExport_IncludeYDBhive");

  public static void countAndExport(long startTimeMs, String line, PartitionSource part,
      YdbLeafReader[] eachSubResult, int maxReturn, SolrParams params, IndexSchema schema,
      QueryList queryList, ArrayList<HashMap<String, Object>> merger) throws IOException {
    String outputName = part.shardId;
    String reqTag = part.path;
    RecordCount countor = new RecordCount();
    StringBuffer eachCountoo = new StringBuffer();
    long total = 0;
    // The document total over all segments is used to split maxReturn between them.
    for (YdbLeafReader segment : eachSubResult) {
      total += segment.contex.reader().numDocs();
    }
    final long totalCount = total;
    int maxReturnSegment = 0;
    for (YdbLeafReader subSeg : eachSubResult) {
      int index = subSeg.contex.reader().numDocs();
      maxReturnSegment = (int) Math.max(maxReturn * (1.0 * index / (totalCount + 1)), 1000);
      logger.info("maxReturn number:" + maxReturnSegment + ",total:" + totalCount + ",num:" + index
          + ",length:" + eachSubResult.length);
      DocSet set =
          ParamsUitls.Search(params, schema,
              maxReturnSegment, subSeg.parent, queryList, subSeg,
              subSeg.contex.reader());
      // Counts are taken after the join, with the same per-segment cap the export uses.
      int iSize = JoinUtil.join(subSeg.parent, set, subSeg.contex.reader(), schema, params).size();
      // Each segment appends "[matches,segmentIndex]", for example "[42,3]".
      eachCountoo.append("[" + iSize + "," + subSeg.index + "]");
      countor.addCount(iSize);
    }
    HashMap<String, Object> result = new HashMap<String, Object>();
    result.put("count", countor.toArray());
    result.put("list", new Object[0]);
    merger.add(result);
    // The async job is keyed by the request's global id and described by the line, partition and
    // shard.
    Long asyncBaseId = params.getLong(SqlQueryParser.globalIdKey, 0);
    AsyncResultHolder.executeAsync(asyncBaseId, line + ":" + part.partition + ":" + part.shard,
        new ExportSegmentTask(params, eachSubResult, maxReturn, totalCount, schema,
            queryList, outputName, reqTag, startTimeMs, eachCountoo));

  }
}
