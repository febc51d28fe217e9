/*
 * Walks a postings list limited to the set bits of a BitDocSet: the bitset gives the next
 * candidate doc, and the postings decide the returned doc, using advance across long gaps when
 * enabled and nextDoc otherwise.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BitSetIterator;
import org.apache.solr.search.BitDocSet;

public class FilteredDocIterator {
  private static int skipInterval = 2 * 64;
  boolean useAdvance = true;

  public FilteredDocIterator(int docFreq, PostingsEnum postings, BitDocSet docSet) {
    // Advance stays on for long lists (docFreq above 32768) or unknown counts (zero or less);
    // lists in between step only with nextDoc.
    this.useAdvance = docFreq > 32768 ? true : (docFreq <= 0 ? true : false);
    this.postings = postings;
    this.bitIterator = new BitSetIterator(docSet.getBits(), 0);
  }

  private PostingsEnum postings;
  private BitSetIterator bitIterator = null;
  int doc = -1;
  int currentDoc = -1;

  public final int nextDoc() throws IOException {
    doc = advanceBits(currentDoc + 1);
    //跳步
    if (doc == DocIdSetIterator.NO_MORE_DOCS) {
      return DocIdSetIterator.NO_MORE_DOCS;
    } else {
      // Example: currentDoc 10 and next set bit 200 give a gap of 190, above 128, so the postings
      // jump to 200; a gap of 50 steps by nextDoc.
      if (doc - currentDoc > skipInterval && useAdvance) {
        currentDoc = postings.advance(doc);
      } else {
        currentDoc = postings.nextDoc();
      }
    }
    return currentDoc;
  }

  public final int advanceBits(int target) {
    return bitIterator.advance(target);
  }

}
