/*
 * Selects documents by walking the buckets of a trie-encoded long field, largest values first or
 * smallest first when reversed, until enough matching documents are collected. sortTerms finds the
 * coarsest shift at which the field's min and max fall in separate buckets and lists that shift's
 * bucket values. visitBucket scans each bucket through NumericDocsScanner and, when one holds more
 * matches than the sample size, refines it at finer shifts and recurses. A single TermsEnum and
 * the result and scratch bitsets pass through every call; shifts stay ints while term values are
 * longs.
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

public class LongRangeSorter {
  public static Logger logger = LoggerFactory.getLogger("NumericSort_LongSort");
  final NumericSortChecker config;
  final NumericDocsScanner docsScanner;

  public LongRangeSorter(NumericSortChecker config) {
    super();
    this.config = config;
    this.docsScanner = new NumericDocsScanner(this.config);
  }

  public  FixedBitSet sortTerms(Terms terms, LeafReader atomicReader, final int field, final BitDocSet matchDocSet) throws IOException {

    final int maxDoc = atomicReader.maxDoc();
    final long min = NumericUtils.getMinLong(terms);
    final long max = NumericUtils.getMaxLong(terms);

    ArrayList<Integer> shiftList = new ArrayList<Integer>();
    // The shifts the trie terms are indexed at: multiples of the field's precision step (field),
    // e.g. 0, 8, 16 and so on up to 56 for step 8; a field without trie terms has 0 only.
    for (int i = 0; i < Long.SIZE; i += field) {
      shiftList.add(i);
    }

    // Scans shifts from the coarsest down and stops at the first at which min and max land in
    // different buckets. Shift 0 is never compared, so idx is 1 when every higher shift agrees,
    // and 0 only when the list holds shift 0 alone. Example, step 16, min 5, max 70000: shifts 48
    // and 32 agree on 0, and shift 16 gives 0 versus 65536, so idx is 1.
    int idx = 0;
    for (int i = shiftList.size() - 1; i > 0; i--) {
      idx = i;
      int valShift = shiftList.get(idx);
      BytesRef ft = encodeLong(min, valShift);
      long nShift = prefixToLong(ft);
      ft = encodeLong(max, valShift);
      long mShift = prefixToLong(ft);
      if (nShift != mShift) {
        break;
      }
    }

    ArrayList<Long> ranges;
    TermsEnum termsEnum = terms.iterator();

    // Retries at finer shifts while only one bucket term lies between the start of min's bucket
    // and the start of the bucket after max's; in the example, shift 16 bounds the list below
    // 131072.
    for (; ; ) {
      int valShift = shiftList.get(idx);
      BytesRef bl = encodeLong(min, valShift);
      BytesRef ft = encodeLong(max, valShift);
      ranges = collectTermList(termsEnum, min, max, prefixToLong(bl), decodeLong(ft), valShift);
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
   * Walks terms from the encoded lower bound, adding each decoded value at valShift to the list,
   * until a term reaches the exclusive upper bound or has another shift, or 65536 values are
   * taken. The value pair serves only the log.
   */
  public ArrayList<Long> collectTermList(TermsEnum termsEnum, long minValue, long maxValue, long minBound, long maxBound, int valShift) throws IOException {
    BytesRef ft = null;
    BytesRef bl = encodeLong(minBound, valShift);
    BytesRef ml = encodeLong(maxBound, valShift);
    StringBuffer s = new StringBuffer();

    if (termsEnum.seekCeil(bl) == TermsEnum.SeekStatus.END) {
      s.append("end").append(" ");
      termsEnum = null;
    } else {
      ft = termsEnum.term();
    }
    ArrayList<Long> termValues = new ArrayList<Long>();
    int count = 0;
    while (ft != null) {
      count++;
      if (count > 65536 || ft.compareTo(ml) >= 0 || NumericUtils.getPrefixCodedLongShift(ft) != valShift) {
        s.append("break ").append(NumericUtils.getPrefixCodedLongShift(ft)).append("@").append(NumericUtils.prefixCodedToLong(ft)).append(" ");
        break;
      } else {
        termValues.add(NumericUtils.prefixCodedToLong(ft));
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
                          int maxDoc, ArrayList<Long> valueList, FixedBitSet resultBits, FixedBitSet tempBits, TermsEnum termsEnum) throws IOException {

    // Reverse order visits the bucket values ascending and the default order descending; the first
    // visit that returns true ends the loop.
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
                             int maxDoc, ArrayList<Long> valueList, FixedBitSet resultBits, FixedBitSet tempBits, TermsEnum termsEnum) throws IOException {
    tempBits.clear(0, maxDoc);
    long valueLong = valueList.get(idx);
    BytesRef scanTerm = encodeLong(valueLong, valShift);
    // A bucket whose filtered matches stay within the sample size is merged into resultBits, and
    // the visit ends the walk only when the merged count passes maxCount.
    if (docsScanner.scanTermDocs(resultBits, tempBits, termsEnum, scanTerm, valShift, String.valueOf(valueLong), matchDocSet)) {
      resultBits.or(tempBits);
      int size = resultBits.cardinality();
      if (size > config.getMaxCount()) {
        return  true;
      }
    } else {
      // The overfull bucket spans minLong up to maxLong, exclusive. Finer shifts are tried from
      // lastIdx down, skipping those that show one term, and the first with several terms, or
      // shift 0, is walked recursively before returning true.
      long minLong = prefixToLong(encodeLong(valueLong, valShift));
      long maxLong = decodeLong(encodeLong(valueLong, valShift));
      if (lastIdx > 0) {
        int high = 0;
        for (; ; ) {
          high = shiftList.get(--lastIdx);
          ArrayList<Long> subValueList = collectTermList(termsEnum, valueLong, valueLong, minLong, maxLong, high);
          if (subValueList.size() > 1 || lastIdx <= 0) {
            visitBucket(shiftList, lastIdx, matchDocSet, maxDoc, subValueList, resultBits, tempBits, termsEnum);
            break;
          } else {
            logger.info("SkipSingle:" + high + "," + "[" + minLong + "<" + valueLong + "<=" + valueLong + "<" + maxLong + "] " + subValueList.size());
          }
        }
        return true;
      } else {
        // At the finest shift the partial sample in tempBits is merged as it is, and the walk
        // ends.
        resultBits.or(tempBits);
        return true;
      }
    }
    return false;
  }

  /**
   * Decodes a prefix-coded long term to the first value past its bucket: the bucket number is
   * rebuilt from 7-bit bytes after the shift byte, incremented, shifted back and sign-flipped, so
   * 70000 at shift 16 yields 131072. A byte with its top bit set raises NumberFormatException.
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

  public static long prefixToLong(final BytesRef term) {

    return NumericUtils.prefixCodedToLong(term);
  }

  /**
   * Encodes value at shift as a trie term; decoding it with prefixToLong gives the value with its
   * low shift bits cleared, which is the bucket start.
   */
  public static BytesRef encodeLong(final long value, final int shift) {

    BytesRefBuilder bytesRefBuilder = new BytesRefBuilder();
    NumericUtils.longToPrefixCoded(value, shift, bytesRefBuilder);
    return bytesRefBuilder.get();
  }

}
