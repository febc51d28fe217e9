/*
 * Lucene query that combines sub-queries and matches a doc when at least minCount of them hit it
 * and the weights of those hitting sum to at least minScore; LookalikeListWeight does the
 * evaluation. weights is read by position alongside queries, so it needs at least as many entries.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookalikeQueryList extends Query {

    public static Logger log = LoggerFactory.getLogger("LookalikeQueryList");

	Query[] queries;
    int minScore;
    int minCount;
    int[] weights;



    @Override
    public String toString(String field) {
        return "LookalikeQueryList [querylist=" + Arrays.toString(queries) + ", minscore=" + minScore + ", mincount=" + minCount
                + ", weigth=" + Arrays.toString(weights) + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + minCount;
        result = prime * result + minScore;
        result = prime * result + Arrays.hashCode(queries);
        result = prime * result + Arrays.hashCode(weights);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (! super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        LookalikeQueryList other = (LookalikeQueryList) obj;
        if (minCount != other.minCount)
            return false;
        if (minScore != other.minScore)
            return false;
        if (!Arrays.equals(queries, other.queries))
            return false;
        if (!Arrays.equals(weights, other.weights))
            return false;
        return true;
    }

    /**
     * Example: weights [2,1,5], minCount 2, minScore 6: a doc hit by sub-queries 0 and 2 has count
     * 2 and weight 7 and matches; one hit by 0 and 1 has weight 3 and does not.
     */
    public LookalikeQueryList(Query[] queries, int minCount,int minScore, int[] weights) {
        this.queries = queries;
        this.minScore = minScore;
        this.weights = weights;
        this.minCount = minCount;
    }
    

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
        // needsScores is ignored, since only the set of matching docs is produced.
        return new LookalikeListWeight(this,this);
    }

}
