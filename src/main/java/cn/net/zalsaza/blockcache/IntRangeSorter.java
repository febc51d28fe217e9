/*
 * Selects documents by walking the buckets of a trie-encoded int field from the largest values
 * down, or from the smallest up when reversed, until enough matching documents are gathered.
 * sortTerms picks the coarsest shift at which the field's min and max fall in different buckets,
 * lists that shift's bucket values with collectTermList and hands them to visitBucket. Each bucket
 * is scanned by NumericDocsScanner, and a bucket holding more matches than the sample size is
 * split by listing its terms at finer shifts and recursing. One TermsEnum and two bitsets pass
 * through every call, and resultBits accumulates the answer.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.NumericUtils;
import org.apache.solr.search.BitDocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntRangeSorter {
  public static Logger logger = LoggerFactory.getLogger("NumericSort_IntSort");
  final NumericSortChecker config;
  final NumericDocsScanner docsScanner;

  public IntRangeSorter(NumericSortChecker config) {
    super();
    this.config = config;
    this.docsScanner = new NumericDocsScanner(this.config);
  }

  public FixedBitSet sortTerms(Terms terms, LeafReader atomicReader, final int field, final BitDocSet matchDocSet) throws IOException {

    final int maxDoc = atomicReader.maxDoc();
    final int min = NumericUtils.getMinInt(terms);
    final int max = NumericUtils.getMaxInt(terms);

    ArrayList<Integer> shiftList = new ArrayList<Integer>();
    // The shifts the trie terms are indexed at: multiples of the field's precision step (field),
    // e.g. 0, 8, 16 and 24 for step 8; a field without trie terms (step Integer.MAX_VALUE) has 0 only.
    for (int i = 0; i < Integer.SIZE; i += field) {
      shiftList.add(i);
    }

    // Searches from the coarsest shift down for the first one at which min and max land in
    // different buckets. Shift 0 is never tested, so idx ends at 1 when all higher shifts agree.
    // Example, step 8, min 100, max 300: shifts 24 and 16 clear both to 0, and shift 8 gives 0
    // versus 256, so idx is 1.
    int idx = 0;
    for (int i = shiftList.size() - 1; i > 0; i--) {
      idx = i;
      int valShift = shiftList.get(idx);
      BytesRef ft = encodeInt(min, valShift);
      int nShift = prefixToInt(ft);
      ft = encodeInt(max, valShift);
      int mShift = prefixToInt(ft);
      if (nShift != mShift) {
        break;
      }
    }
    TermsEnum termsEnum = terms.iterator();
    ArrayList<Integer> ranges;

    // Lists the bucket starts from min's bucket up to, but not including, the bucket after max's.
    // A single bucket offers no choice, so the loop drops to the next finer shift until more than
    // one appears or shift 0 is reached. In the example, shift 8 lists 0 and 256 where those terms
    // exist, bounded below 512.
    for (; ; ) {
      int valShift = shiftList.get(idx);
      BytesRef bl = encodeInt(min, valShift);
      BytesRef ft = encodeInt(max, valShift);
      ranges = collectTermList(termsEnum, min, max, prefixToInt(bl), decodeInt(ft), valShift);
      if (ranges.size() > 1||idx<=0) {
        break;
      }
      //skip to next
      idx--;
    }
    FixedBitSet scanBits = new FixedBitSet(maxDoc);
    FixedBitSet resultBits = new FixedBitSet(maxDoc);
    visitBucket(shiftList, idx, matchDocSet, maxDoc, ranges, resultBits, scanBits, termsEnum);

    logger.info("finish:" + resultBits.cardinality() + "," + maxDoc);
    return resultBits;
  }



  /**
   * Seeks to the encoded lower bound and collects the decoded values of consecutive terms at
   * valShift. It stops at the exclusive upper bound, at the first term of another shift, or after
   * 65536 values; an END seek yields an empty list. minValue and maxValue only feed the log line.
   */
  public ArrayList<Integer> collectTermList(TermsEnum termsEnum, int minValue, int maxValue, int minBound, int maxBound, int valShift) throws IOException {
    BytesRef ft = null;
    BytesRef bl = encodeInt(minBound, valShift);
    BytesRef ml = encodeInt(maxBound, valShift);
    StringBuffer s = new StringBuffer();

    if (termsEnum.seekCeil(bl) == TermsEnum.SeekStatus.END) {
      s.append("end").append(" ");
      termsEnum = null;
    } else {
      ft = termsEnum.term();
    }
    ArrayList<Integer> termValues = new ArrayList<Integer>();
    int count = 0;
    while (ft != null) {
      count++;
      if (count > 65536||ft.compareTo(ml) >= 0 || NumericUtils.getPrefixCodedIntShift(ft) != valShift) {
        s.append("break ").append(NumericUtils.getPrefixCodedIntShift(ft)).append("@").append(NumericUtils.prefixCodedToInt(ft)).append(" ");
        break;
      } else {
        termValues.add(NumericUtils.prefixCodedToInt(ft));
      }
      ft = termsEnum.next();
    }

    logger.info("TermList:" + valShift + "[" + minBound + "<" + minValue + "<=" + maxValue + "<" + maxBound + "] " + count + "@" + termValues + " " + s.toString());
    return termValues;
  }

  /**
   * 二度抽样
   */
  public void visitBucket(ArrayList<Integer> shiftList, int lastIdx, BitDocSet matchDocSet,
                          int maxDoc, ArrayList<Integer> valueList, FixedBitSet resultBits, FixedBitSet tempBits, TermsEnum termsEnum) throws IOException {

    // Reverse order visits buckets from the smallest value up, and the default order from the
    // largest down; each loop ends as soon as a visit returns true.
    final int valShift = shiftList.get(lastIdx);
    if (config.isReverse()) {
      for (int i = 0; i < valueList.size(); i++) {
        if (visitBucket(valShift, i, shiftList, lastIdx, matchDocSet, maxDoc, valueList, resultBits, tempBits, termsEnum)) {
          break;
        }
      }
    } else {
      for (int i = valueList.size() - 1; i >= 0; i--) {
        if (visitBucket(valShift, i, shiftList, lastIdx, matchDocSet, maxDoc, valueList, resultBits, tempBits, termsEnum)) {
          break;
        }
      }
    }
  }

  /**
   * @param valShift
   * @param idx
   * @param shiftList
   * @param lastIdx
   * @param matchDocSet
   * @param maxDoc
   * @param valueList
   * @param resultBits
   * @param tempBits
   * @param termsEnum
   * @return 是否停止
   */
  public boolean visitBucket(final int valShift, final int idx, ArrayList<Integer> shiftList, int lastIdx, BitDocSet matchDocSet,
                             int maxDoc, ArrayList<Integer> valueList, FixedBitSet resultBits, FixedBitSet tempBits, TermsEnum termsEnum) throws IOException {
    // tempBits is cleared for each bucket because the scanner only ever sets bits in it.
    tempBits.clear(0, maxDoc);
    int valueInt = valueList.get(idx);
    BytesRef scanTerm = encodeInt(valueInt, valShift);
    // When a bucket's filtered matches fit within the sample size, they join the result, and the
    // walk stops only once the total passes maxCount; otherwise it goes on to the next bucket.
    if (docsScanner.scanTermDocs(resultBits, tempBits, termsEnum, scanTerm, valShift, String.valueOf(valueInt), matchDocSet)) {
      resultBits.or(tempBits);
      int size = resultBits.cardinality();
      if (size > config.getMaxCount()) {
        return  true;
      }
    } else {
      // The bucket has too many matches, so its own range, from its start up to the next bucket's
      // start, is listed again at finer shifts. Shifts that still show a single term are skipped,
      // and the first with several terms, or shift 0, is visited recursively; the caller's loop
      // then stops.
      int minInt = prefixToInt(encodeInt(valueInt, valShift));
      int maxInt = decodeInt(encodeInt(valueInt, valShift));
      if (lastIdx > 0) {
        int high = 0;
        for (; ; ) {
          high = shiftList.get(--lastIdx);
          ArrayList<Integer> subValueList = collectTermList(termsEnum, valueInt, valueInt, minInt, maxInt, high);
          if (subValueList.size() > 1 || lastIdx <= 0) {
            visitBucket(shiftList, lastIdx, matchDocSet, maxDoc, subValueList, resultBits, tempBits, termsEnum);
            break;
          } else {
            logger.info("SkipSingle:" + high + "," + "[" + minInt + "<" + valueInt + "<=" + valueInt + "<" + maxInt + "] " + subValueList.size());
          }
        }
        return true;
      } else {
        // At shift 0 the bucket cannot be split, so the sample already in tempBits, one more than
        // the sample size, is kept and the walk stops.
        resultBits.or(tempBits);
        return true;
      }
    }
    return false;
  }

  /**
   * Works like decodeInt for 64-bit terms, returning the start of the bucket after the term's
   * bucket.
   */
  public static long decodeLong(final BytesRef term) {
    long sortableBits = 0L;
    for (int i = term.offset + 1, limit = term.offset + term.length; i < limit; i++) {
      sortableBits <<= 7;
      final byte b = term.bytes[i];
      if (b < 0) {
        throw new NumberFormatException(
                "Invalid prefixCoded numerical value representation (byte " +
                        Integer.toHexString(b & 0xff) + " at position " + (i - term.offset) + " is invalid)"
        );
      }
      sortableBits |= b;
    }
    return (sortableBits + 1) << NumericUtils.getPrefixCodedLongShift(term) ^ 0x8000000000000000L;

  }

  /**
   * Decodes like NumericUtils.prefixCodedToInt but adds one to the bucket number before shifting
   * back, so it returns the first value of the following bucket, an exclusive upper bound: 300 at
   * shift 8 gives 512 rather than 256. The first byte holds the shift and is skipped, each later
   * byte adds 7 bits, and a byte with its top bit set raises NumberFormatException.
   */
  public static int decodeInt(final BytesRef term) {
    int sortableBits = 0;
    for (int i = term.offset + 1, limit = term.offset + term.length; i < limit; i++) {
      sortableBits <<= 7;
      final byte b = term.bytes[i];
      if (b < 0) {
        throw new NumberFormatException(
                "Invalid prefixCoded numerical value representation (byte " +
                        Integer.toHexString(b & 0xff) + " at position " + (i - term.offset) + " is invalid)"
        );
      }
      sortableBits |= b;
    }
    return (sortableBits + 1) << NumericUtils.getPrefixCodedIntShift(term) ^ 0x80000000;
  }

  public static int prefixToInt(final BytesRef term) {

    return NumericUtils.prefixCodedToInt(term);
  }

  /**
   * Builds the prefix-coded term for value at shift, which drops the value's low shift bits, so
   * decoding it with prefixToInt gives the bucket start.
   */
  public static BytesRef encodeInt(final int value, final int shift) {
    BytesRefBuilder bytesRefBuilder = new BytesRefBuilder();
    NumericUtils.intToPrefixCoded(value, shift, bytesRefBuilder);
    return bytesRefBuilder.get();
  }


}
