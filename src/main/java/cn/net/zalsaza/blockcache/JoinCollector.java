/*
 * For one indexed term, counts the documents yielded by a SkippingPostingsIterator built over the
 * term's postings and a doc set. It adds the term's parsed value, weighted by that count, into one
 * stats column of a GroupStat. It returns the count together with the iterator's scan and skip
 * counts.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.index.PostingsEnum;
import org.apache.solr.search.DocSet;

final class JoinCollector implements PostingsStatsCollector {
  final DocSet docs;
  final boolean dens;
  final DocValues2 dv;
  final GroupStat ss;
  final int i;
  JoinCollector(DocSet docs, boolean dens, DocValues2 dv, GroupStat ss, int i) {
    this.docs = docs;
    this.dens = dens;
    this.dv = dv;
    this.ss = ss;
    this.i = i;
  }

  @Override
  public long[] collectStats(String key, PostingsEnum pe, int doc, int freq) {
    SkippingPostingsIterator spe = new SkippingPostingsIterator(pe, docs, doc, dens);
    int d = 0;
    int bc = 0;
    while ((d = spe.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
      bc += 1;
    }
    // A term with no hits adds nothing and skips parsing its key.
    if (bc > 0) {
      Number value = dv.parseValue(key);
      NumberArrayUtil.addValues(ss.stats, i, value, bc);          
    }
    return new long[] {bc, spe.getScanCount(), spe.getSkipCount()};
  }
}
