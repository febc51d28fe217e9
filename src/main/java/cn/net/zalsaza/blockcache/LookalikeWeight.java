/*
 * Finds the docs of a segment that contain at least a required number of the query's terms. Each
 * term is looked up in its own field, and each term found yields a posting enum over live docs.
 * DocMerger walks those enums together, and LookalikeMatchCollector sets a bit for each doc
 * reached by enough of them.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

class LookalikeWeight extends RandomAccessWeight {
    final LookalikeQuery query;

    LookalikeWeight(LookalikeQuery query, Query originalQuery) {
        super(originalQuery);
        this.query = query;
    }

    @Override
    protected Bits getMatchingDocs(LeafReaderContext context) throws IOException {
        LeafReader leafReader = context.reader();
        Bits liveDocs = leafReader.getLiveDocs();

        DocsEnum[] tenums = new DocsEnum[query.terms.length];
        int[] tfreqs = new int[query.terms.length];
        String[] vals = new String[query.terms.length];
        for (int i = 0; i < query.terms.length; i++) {
            Terms terms = leafReader.terms(query.terms[i].field());
            if (terms != null) {
                TermsEnum mytermsEnum = terms.iterator();
                if (mytermsEnum != null) {
                    // A missing field or term leaves a null enum and zero frequency; the merger
                    // counts that slot as exhausted.
                    if (mytermsEnum.seekExact(query.terms[i].bytes())) {

                        vals[i] = new String(mytermsEnum.term().utf8ToString());
                        tfreqs[i] = mytermsEnum.docFreq();
                        tenums[i] = mytermsEnum.docs(liveDocs, (DocsEnum) null);
                    }
                }

            }
        }


        // Required matches are percent of the term count, capped at that count and raised to at
        // least 2; e.g. 10 terms at 35% give 3, at 5% give 2, at 150% give 10.
        int needMatch = Math.max(Math.min((tenums.length * query.percent) / 100, tenums.length), 2);

        FixedBitSet bits = new FixedBitSet(leafReader.maxDoc());
        DocMerger m = new DocMerger(vals, tenums, tfreqs, needMatch);

        boolean next = false;
        int docCount = 0;
        while (m.advance2(next)) {
            docCount += 1;
            if (m.collectMatches(new LookalikeMatchCollector(this,needMatch, bits))) {
                docCount = 0;
            }

            next = docCount > 8 ? true : false;
        }

        return bits;
    }

    @Override
    public String toString() {
        return "weight(" + query + ")";
    }
}
