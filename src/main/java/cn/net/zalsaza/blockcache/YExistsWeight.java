/*
 * Collects, for one segment, every doc matched by any row of a YExistsQuery and returns them as a
 * bit set. Template mode fills one query per row and searches them in batches of SHOULD clauses.
 * Term mode builds TermQuerys for short lists or, past a configured size, one regex query driven
 * by a map of indexed values. Every search feeds the same DocSetCollector, so the result is the
 * union of all batches, in leaf-local doc ids.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.sandbox.queries.regex.RegexQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.FieldType;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSetCollector;
import org.apache.solr.search.SyntaxError;

class YExistsWeight extends RandomAccessWeight {
    final YExistsQuery query;

    YExistsWeight(YExistsQuery query, Query originalQuery) {

        super(originalQuery);
        this.query = query;
    }


    @Override
    protected Bits getMatchingDocs(LeafReaderContext context) throws IOException {
        LeafReader leafReader = context.reader();
        // The searcher wraps only this leaf, so collected ids fit the maxDoc-sized bit set built
        // at the end.
        IndexSearcher indexSearcher = new IndexSearcher(leafReader);
        int maxDoc2 = leafReader.maxDoc();
        DocSetCollector collector = new DocSetCollector(ParamsUitls.maxSmallSizeFix(maxDoc2), maxDoc2);
        int cnt = 0;
        long max = UniqConfig.INSTANCE().BroadCastConditionBatchMaxLoop();
        if (!query.cmdType.equals("term")) {

            BooleanQuery bb = new BooleanQuery();

            int querySize = 0;
            int partQuerySize = UniqConfig.INSTANCE().BroadCastConditionQueryBatch();

            // replaceAll treats the configured placeholder as a regular expression; each match
            // becomes %s for fillIndex.
            String template = query.condition.replaceAll(UniqConfig.INSTANCE().YbroadCastParams(), "%s");
            String chooseIndex = query.chooseIndex;
            String[] chooseIndexStr = chooseIndex.split(",");
            int[] indexs = new int[chooseIndexStr.length];

            for (int i = 0; i < indexs.length; i++) {
                // A non-numeric entry in chooseIndex throws NumberFormatException here.
                indexs[i] = Integer.parseInt(chooseIndexStr[i]);
            }
            Object[] vals = new Object[indexs.length];
            int printcount = 0;
            for (Object[] row : query.conditions) {
                querySize++;
                String mes = StringUtils.fillIndex(row, indexs, vals, template);
                printcount++;
                if (printcount < 3) {
                    YExistsQuery.log.info("fillIndex:" + mes);
                }
                Query ys;
                try {
                    ys = QueryList.getQuery(mes, query.schema);
                    bb.add(ys, BooleanClause.Occur.SHOULD);
                } catch (SyntaxError e) {
                }
                // A batch is searched once it exceeds partQuerySize rows; e.g. with 100 the first
                // search runs after the 101st row.
                if (querySize > partQuerySize) {
                    cnt++;
                    querySize = 0;

                    indexSearcher.search(bb, collector);
                    bb = new BooleanQuery();

                    // Once more than max batches have run the loop stops; bb was just replaced, so
                    // the tail search below finds no clauses and the remaining rows are never
                    // searched.
                    if (cnt > max) {
                        break;
                    }
                }


            }
            // Searches the last partial batch when the loop ended without a flush.
            if (bb.getClauses().length > 0) {
                cnt++;
                indexSearcher.search(bb, collector);
                bb = new BooleanQuery();

            }
        } else {

            BooleanQuery bb = new BooleanQuery();

            int querySize = 0;
            String paramField = query.condition;
            FieldType pft = query.schema.getFieldType(paramField);
            int pidx = Integer.parseInt(query.chooseIndex);
            int partQuerySize2 = UniqConfig.INSTANCE().BroadCastConditionBatch();
            // Lists shorter than BroadCastConditionBatch become one query of SHOULD term clauses,
            // searched once.
            if (query.conditions.size() < partQuerySize2) {
                for (Object[] row : query.conditions) {
                    querySize++;
                    // String.valueOf turns a null cell into the text "null", which is then
                    // converted like any value.
                    String value = String.valueOf(row[pidx]);
                    Query ys = new TermQuery(new Term(paramField, pft.readableToIndexed(value)));
                    bb.add(ys, BooleanClause.Occur.SHOULD);


                }
                if (bb.getClauses().length > 0) {
                    cnt++;
                    indexSearcher.search(bb, collector);
                    bb = new BooleanQuery();
                }
            } else {

                // Large value lists are matched through a hash lookup on the indexed terms instead of one clause per value.
                final AtomicLong currentMaxentry = new AtomicLong(0);
                long comeTime = MillisecondClock.CLOCK.now();
                // Keys are indexed forms of the values, so duplicate values collapse and hm.size()
                // can be below the row count.
                final HashMap<BytesRef, Object> hm = new HashMap<BytesRef, Object>(query.conditions.size());
                final Object present = new Object();
                for (Object[] row : query.conditions) {
                    String value = String.valueOf(row[pidx]);
                    value = pft.readableToIndexed(value);
                    final BytesRef bytesRef = new BytesRef(value);
                    hm.put(bytesRef, present);
                }
                final CountingRegexMatcher matcher = new CountingRegexMatcher(this, currentMaxentry, hm);
                // The regex text is empty; matching is decided by the capabilities object built
                // around the matcher, which holds the value map and the counter logged below.
                RegexQuery regq = new RegexQuery(new Term(paramField, ""));
                regq.setRegexImplementation(new MatcherRegexCapabilities(this, matcher));
                // readyTime is the setup cost; readyTime2 adds the search, both measured from
                // comeTime.
                long readyTime = MillisecondClock.CLOCK.now() - comeTime;
                indexSearcher.search(regq, collector);
                long readyTime2 = MillisecondClock.CLOCK.now() - comeTime;
                YExistsQuery.log.info("regquery:" + readyTime + "@" + readyTime2 + "," + "size:" + hm.size() + "@" + currentMaxentry.get());
            }

        }
        // Copies the collected docs into a fresh bit set of the leaf's size; cnt counts the
        // searches run in both modes except the regex one.
        BitDocSet docset = new BitDocSet(new FixedBitSet(maxDoc2));
        collector.getDocSet().addAllTo(docset);
        YExistsQuery.log.info("cnt:" + cnt);
        return docset.getBits();

    }

    @Override
    public String toString() {
        return "weight(" + query + ")";
    }
}
