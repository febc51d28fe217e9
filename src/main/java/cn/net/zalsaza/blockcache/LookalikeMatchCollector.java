/*
 * Marks a doc in the shared bit set when at least minCount enums sit on it.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.util.FixedBitSet;

class LookalikeMatchCollector implements MatchCollector {
    final int minCount;
    final FixedBitSet bits;
    final LookalikeWeight weight;
    LookalikeMatchCollector(LookalikeWeight lookalikeWeight,int minCount, FixedBitSet bits) {
        this.weight=lookalikeWeight;
        this.minCount = minCount;
        this.bits = bits;
    }

    @Override
    public boolean accept(int[] currentDocs, int currentDoc, int[] docFreqs) {

        // Counts enum positions equal to currentDoc; returning false never asks the caller to
        // reset its step count.
        int cnt = 0;
        for (int x : currentDocs) {
            if (x == currentDoc) {
                cnt++;
            }
        }

        if (cnt >= minCount) {
            bits.set(currentDoc);
        }
        return false;
    }
}
