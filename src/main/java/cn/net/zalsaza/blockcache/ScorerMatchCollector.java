/*
 * Sets a doc's bit when enough scorers sit on it and their weights add up to enough.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.util.FixedBitSet;

class ScorerMatchCollector implements ScorerMatchCollectorFn {

    final FixedBitSet bits;
    final LookalikeListWeight wx;

    ScorerMatchCollector(LookalikeListWeight weight, FixedBitSet bits) {
        this.wx = weight;
        this.bits = bits;
    }

    @Override
    public boolean accept(int[] docs,int doc, int minScore, int minCount, int[] weigths2) {
        int cnt = 0;
        int countWeight = 0;
        for (int k = 0; k < docs.length; k++) {

            if (docs[k] == doc) {

                cnt++;
                countWeight += weigths2[k];


            }

        }
        // minScore bounds the count of matching scorers and minCount the weight sum; the result is
        // always false.
        if (cnt >= minScore && countWeight >= minCount) {
    	bits.set(doc);
    	
        }
        return false;
    }

}
