/*
 * Runs the same merge walk as DocMerger, but over Lucene Scorers. advance3 moves the lagging
 * scorers, and currentDoc becomes the smallest position held. collectMatches passes the positions,
 * thresholds and per-scorer weights to a ScorerMatchCollectorFn. Integer.MAX_VALUE, the iterator
 * end value, marks a finished or null scorer, and once every scorer is finished the merger stays
 * exhausted.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.search.Scorer;

public class ScorerMerger  {
	private Scorer[] scorers;
	private int[] weights;
	private int[] docs;
    public ScorerMerger(Scorer[] tenums2, int minScore, int minCount, int[] weights) {
    	
    	this.minCount = minCount;
        this.minScore = minScore;
        scorers = tenums2;
        // Positions start at 0, equal to currentDoc, so the first non-skipping advance3 calls
        // nextDoc on every scorer.
        docs = new int[tenums2.length];
        this.weights = weights;
    }

    
    private int currentDoc = 0;
    private boolean exhausted = false;
   
    private int minCount;
    private int minScore;

    public boolean collectMatches(ScorerMatchCollectorFn fn) {
        if (currentDoc != Integer.MAX_VALUE) {
            return fn.accept(docs, currentDoc, minScore, minCount, weights);
        }
        return false;
    }
    public int nthMinDoc(){
        int[] docs2 = new int[scorers.length];
        for (int i = 0; i < scorers.length; i++) {
            if (docs[i] != Integer.MAX_VALUE) {
            	docs2[i] = docs[i];
            } else {
            	docs2[i] = Integer.MAX_VALUE;
            }
        }
        Arrays.sort(docs2);

        // minScore here is the rank used for skipping and must be from 1 to the scorer count; e.g.
        // positions [9,2,4] with rank 2 give 4.
        int nthMin = docs2[minScore -1];
        return (nthMin == Integer.MAX_VALUE) ? nthMin : nthMin;

    }
    // Moves every scorer that lags behind to its next doc; with skipToNth the scorers jump to the minScore-th smallest current doc.
    public boolean advance3(boolean skipToNth) throws IOException {
        if (exhausted) {
            return !exhausted;
        }
        int minimumDoc;
        if(skipToNth){
            minimumDoc = nthMinDoc();
        } else
        {
            minimumDoc = 0;
        }

        if (minimumDoc == Integer.MAX_VALUE) {
            exhausted = true;
            return !exhausted;
        }
         // When the rank-th doc is already currentDoc no scorer lies below it, so a nextDoc pass
         // replaces a step that would move nothing.
         if(minimumDoc == this.currentDoc){
             minimumDoc = 0;
             skipToNth = false;
        }

        int lastDoc = this.currentDoc;
        exhausted = true;

        int toDoc = Integer.MAX_VALUE;
        for (int i = 0; i < scorers.length; i++) {
            if (docs[i] == Integer.MAX_VALUE) {
                continue;
            }
            if (skipToNth ? (docs[i] < minimumDoc) : (docs[i] <= lastDoc)) {
                if (scorers[i] == null) {
                	docs[i] = Integer.MAX_VALUE;
                    continue;
                }

                // Skipping advances to minimumDoc; otherwise nextDoc moves one doc past the old
                // currentDoc.
                int newDoc = (minimumDoc > 0)  ? scorers[i].advance(minimumDoc) : scorers[i].nextDoc();

                if (newDoc != Integer.MAX_VALUE) {
                    toDoc = Math.min(toDoc, newDoc);
                    docs[i] = newDoc;
                    exhausted = false;
                } else {
                	docs[i] = Integer.MAX_VALUE;
                    continue;
                }
            } else {
                toDoc = Math.min(toDoc, docs[i]);
                exhausted = false;
            }
        }
        this.currentDoc = toDoc;
        return !exhausted;
    }




}
