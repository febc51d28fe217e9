/*
 * Callback that judges a doc from scorer positions, thresholds and weights.
 */
package cn.net.zalsaza.blockcache;

public interface ScorerMatchCollectorFn {
    boolean accept(int[] docs, int doc,int minScore, int minCount,  int[] tweights2);
}
