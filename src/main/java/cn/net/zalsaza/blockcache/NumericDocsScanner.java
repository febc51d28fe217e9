/*
 * Collects, for one trie term, the matching documents not yet in the result, and stops early once
 * the count passes the configured sample size. The boolean result tells the range sorters whether
 * the bucket fit. The DocsEnum field is passed back for reuse on each call that reaches a term.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericDocsScanner {
  public static Logger logger = LoggerFactory.getLogger("NumericSort_DocsScan");
  private NumericSortChecker config;
  private DocsEnum docsEnum; //reuse docsEnum.

  public NumericDocsScanner(NumericSortChecker config) {
    super();
    this.config = config;
  }

  public boolean scanTermDocs(FixedBitSet resultBits, FixedBitSet tempBits, TermsEnum termsEnum, BytesRef scanTerm, int valueShift, String valueString, BitDocSet matchDocSet) throws IOException {
      BytesRef ft = null;
      // The enum lands on the first term at or after scanTerm; when there is no such term, the
      // call reports success and leaves tempBits untouched.
      if (termsEnum.seekCeil(scanTerm) == TermsEnum.SeekStatus.END) {
        termsEnum = null;
      } else {
        ft = termsEnum.term();
      }
      if (ft == null) {
        return true;
      }
      // The filter is a copy of the match set minus the documents already selected, so the match
      // set itself is not modified and no document is counted twice.
      FixedBitSet filter = matchDocSet.getBits().clone();
      filter.andNot(resultBits);
      int filterDocCount = termsEnum.docFreq();
      docsEnum = termsEnum.docs(filter, docsEnum, 0);

      int doc=-1;
      FilteredDocIterator ndoc = new FilteredDocIterator(filterDocCount, docsEnum,new BitDocSet(filter));

      int filterCount = 0;
      while ((doc = ndoc.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
        tempBits.set(doc);

        filterCount++;
        // Returning false at the first document past the sample size leaves sample size plus one
        // bits in tempBits, which callers may still merge.
        if (filterCount > config.getSampleSize()) {

          logger.info("Termskip:" + valueShift + ":" + valueString + "," + filterCount + "@" + config.getSampleSize() + ",df:" + filterDocCount + ",bits:" + filter.cardinality());
          return false;
        }
      }
     logger.info("Termsave:" + valueShift + ":" + valueString + "," + filterCount + "@" + config.getSampleSize() + ",df:" + filterDocCount + ",bits:" + filter.cardinality());
      return true;
  }
}
