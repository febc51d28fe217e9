/*
 * Walks several Lucene posting enums in doc-id order to find documents that at least a given
 * number of them share. Each advance2 call moves the lagging enums forward and sets currentDoc to
 * the smallest doc any enum now sits on. collectMatches then hands the per-enum positions to a
 * MatchCollector. Integer.MAX_VALUE, Lucene's end-of-postings value, marks an enum that is
 * finished or null.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.DocsEnum;

public class DocMerger  {
    DocsEnum[] docEnums;
    int[] docFreqs;

    public DocMerger(String[] termvalues2, DocsEnum[] tenums2, int[] tfreqs2, int needMatch) {
        termValues = termvalues2;
        minCount = needMatch;
        docFreqs = tfreqs2;
        docEnums = tenums2;
        // All positions start at 0, equal to currentDoc, so the first advance2(false) calls
        // nextDoc on every enum.
        currentDocs = new int[tenums2.length];
    }

    String[] termValues;
    private int currentDoc = 0;
    private boolean exhausted = false;
    private int[] currentDocs;
    private int minCount;

    public boolean collectMatches(MatchCollector fn) {
        if (currentDoc != Integer.MAX_VALUE) {
            return fn.accept(currentDocs, currentDoc, docFreqs);
        }
        return false;
    }
    public int nthMinDoc(){
        int[] docs = new int[docEnums.length];
        for (int i = 0; i < docEnums.length; i++) {
            if (currentDocs[i] != Integer.MAX_VALUE) {
                docs[i] = currentDocs[i];
            } else {
                docs[i] = Integer.MAX_VALUE;
            }
        }
        Arrays.sort(docs);

        // Picks the minCount-th smallest position, which needs minCount from 1 to the number of
        // enums; e.g. positions [7,3,5] with minCount 2 sort to [3,5,7] and give 5.
        int nthMin = docs[minCount -1];
        return (nthMin == Integer.MAX_VALUE) ? nthMin : nthMin;

    }
    // Moves every enum that lags behind to its next doc; with skipToNth the enums jump to the minCount-th smallest current doc.
    public boolean advance2(boolean skipToNth) throws IOException {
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
         // If the n-th smallest position already equals currentDoc, no enum lies below it and
         // nothing would move, so this step falls back to a plain nextDoc pass.
         if(minimumDoc == this.currentDoc){
             minimumDoc = 0;
             skipToNth = false;
        }

        int lastDoc = this.currentDoc;
        // Stays true unless some enum still has a doc, which ends the walk for this and every
        // later call.
        exhausted = true;

        int toDoc = Integer.MAX_VALUE;
        for (int i = 0; i < docEnums.length; i++) {
            if (currentDocs[i] == Integer.MAX_VALUE) {
                continue;
            }
            if (skipToNth ? (currentDocs[i] < minimumDoc) : (currentDocs[i] <= lastDoc)) {
                if (docEnums[i] == null) {
                    currentDocs[i] = Integer.MAX_VALUE;
                    continue;
                }

                int newDoc = (minimumDoc > 0)  ? docEnums[i].advance(minimumDoc) : docEnums[i].nextDoc();

                if (newDoc != Integer.MAX_VALUE) {
                    toDoc = Math.min(toDoc, newDoc);
                    currentDocs[i] = newDoc;
                    exhausted = false;
                } else {
                    currentDocs[i] = Integer.MAX_VALUE;
                    continue;
                }
            } else {
                toDoc = Math.min(toDoc, currentDocs[i]);
                exhausted = false;
            }
        }
        this.currentDoc = toDoc;
        return !exhausted;
    }




}
