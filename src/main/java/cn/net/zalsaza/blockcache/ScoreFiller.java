/*
 * Adds the per-field values of matching documents into a GroupStat. When the doc set is smaller
 * than splite, fillMatches reads each document's values directly. Otherwise, for each field it
 * tries to collect through postings with a JoinCollector, and falls back to per-document reads
 * when that returns false.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public final class ScoreFiller {
  /**
   * Adds each column's value at docId, as a double, into the stats slot with the same index.
   */
  public static final void fillScores(GroupStat ss, int docId, DocValues2[] cache) {
    for (int i = 0; i < cache.length; ++i) {
      NumberArrayUtil.addValue(ss.stats, i, cache[i].getValueAt(docId).doubleValue());
    }
  }

  
  public static void fillMatches(YdbLeafReader reader, IndexSchema schema, GroupStat ss, DocSet docs, DocValuesRow spk, int limit, int splite) {
    DocValues2[] cache = spk.values;
    if (docs.size() < splite) {
      DocIterator di = docs.iterator();
      while (di.hasNext()) {
        int docId = di.nextDoc();
        ScoreFiller.fillScores(ss, docId, cache);
      }
      return;
    }
    // This is true when the set size times skipFactor is below maxDoc. For example, 1000 docs with
    // a factor of 10 against a maxDoc of 50000 gives true.
    boolean dens = docs.size() * SkipConfig.skipFactor < reader.contex.reader().maxDoc();
    for (int i = 0; i < spk.fieldCount; ++i) {
      DocValues2 dv = cache[i];
      JoinCollector js = new JoinCollector(docs, dens, dv, ss, i);
      // A false result means the postings route did not collect this field, and the loop below
      // covers it.
      boolean r = SkipConfig.collectByPostings(schema, spk.fieldNames[i], reader.contex.reader(), reader.parent, js, docs, limit);
      if (!r) {
        // fall back to reading the value of every document
        DocIterator di = docs.iterator();
        while (di.hasNext()) {
          int docId = di.nextDoc();
          NumberArrayUtil.addValue(ss.stats, i, dv.getValueAt(docId).doubleValue());
        }          
      }
    }
  }
}
