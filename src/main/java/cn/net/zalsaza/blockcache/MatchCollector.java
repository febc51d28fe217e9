/*
 * Callback that judges the merger's current doc from each enum's position.
 */
package cn.net.zalsaza.blockcache;

public interface MatchCollector {
    boolean accept(int[] currentDocs, int currentDoc, int[] docFreqs);
}
