/*
 * Runs the export half of a select: for each segment it repeats the per-segment search and join,
 * then writes the matches through one lazy writer. It writes grouped output when facet.cross.fl is
 * set and top-N rows otherwise. SelectTopNExport.countAndExport builds it after counting and runs
 * it asynchronously. Its result is the count string that countAndExport already filled in, so
 * compute only reads eachCountoo.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;

final class ExportSegmentTask implements ResultSupplier {
  final SolrParams params;
  final YdbLeafReader[] eachSubResult;
  final int maxReturn;
  final long totalCount;
  final IndexSchema schema;
  final QueryList queryList;
  final String outputName;
  final String reqTag;
  final long startTimeMs;
  final StringBuffer eachCountoo;

  ExportSegmentTask(SolrParams params, YdbLeafReader[] eachSubResult, int maxReturn,
      long totalCount, IndexSchema schema, QueryList queryList, String outputName, String reqTag,
      long startTimeMs, StringBuffer eachCountoo) {
    this.params = params;
    this.eachSubResult = eachSubResult;
    this.maxReturn = maxReturn;
    this.totalCount = totalCount;
    this.schema = schema;
    this.queryList = queryList;
    this.outputName = outputName;
    this.reqTag = reqTag;
    this.startTimeMs = startTimeMs;
    this.eachCountoo = eachCountoo;
  }

  @Override
  public String compute() throws IOException {
    LazyWriter hdls = null;
    // export.type defaults to "txt"; only the exact value "index" selects the index writer, and
    // any other value writes text.
    if (params.get("export.type", "txt").equals("index")) {
      hdls = new HdfsIndexLazyWriter(params);
    } else {
      hdls = new HdfsLazyWriter(params);
    }
    for (YdbLeafReader subSeg : eachSubResult) {
      int index = subSeg.contex.reader().numDocs();
      // The per-segment cap is maxReturn scaled by the segment's share of all docs, with a floor
      // of 1000; the +1 keeps an empty table from dividing by zero. Example: maxReturn 100000,
      // totalCount 50000 and numDocs 20000 give 39999.2, cast to 39999; numDocs 100 gives about
      // 200, which is raised to 1000.
      int maxReturnSegment = (int) Math.max(maxReturn * (1.0 * index / (totalCount + 1)), 1000);
      SelectTopNExport.logger.info("maxReturn number:" + maxReturnSegment + ",total:" + totalCount
          + ",num:" + index + ",length:" + eachSubResult.length);
      DocSet set =
          ParamsUitls.Search(params, schema,
              maxReturnSegment, subSeg.parent, queryList, subSeg,
              subSeg.contex.reader());
      set =  JoinUtil.join(subSeg.parent, set, subSeg.contex.reader(), schema, params);
      if (set != null) {
        String groupFields[] = params.getParams("facet.cross.fl");
        if (groupFields != null && groupFields.length > 0) {
          // The output file name joins the Utils.getDebugIp() value with its dots turned into
          // dashes, the segment index and a fresh uuidLong, under export.path.
          hdls.open(new Path(params.get("export.path"), Utils.getDebugIp().replace('.', '-') + "_"
              + subSeg.index + "_" + StormUtils.uuidLong()));
          GroupbyExporter.runGroupby(hdls, subSeg, params,
              schema, set, outputName, Utils.getDebugIp() + "," + reqTag,
              new long[] {startTimeMs, System.currentTimeMillis()});
        } else
          ExportTopN.exportTopN(hdls, subSeg, params,
              schema, set, outputName, Utils.getDebugIp() + "," + reqTag,
              new long[] {startTimeMs, System.currentTimeMillis()});
      } else {
        SelectTopNExport.logger.info("export_result docset is null" + reqTag + "@"
            + subSeg.toString());
      }
    }
    // One writer serves every segment and is closed once, after the loop.
    hdls.close();
    return eachCountoo.toString();
  }
}
