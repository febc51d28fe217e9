/*
 * Lucene query over a list of terms and a percentage, evaluated by LookalikeWeight, which requires
 * a doc to contain that share of the terms. percent and the term array take part in equals and
 * hashCode, so the same terms in a different order give unequal queries.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookalikeQuery extends Query {

    public static Logger log = LoggerFactory.getLogger("LookalikeQuery");

    Term[] terms;
    int percent;

    public LookalikeQuery(Term[] ts, int percent) {
        this.terms = ts;
        this.percent = percent;
    }

    @Override
    public String toString(String field) {
        // The field argument is ignored; the text is the same for any field.
        return "LookalikeQuery [termlist=" + Arrays.toString(terms) + ", percent=" + percent + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + percent;
        result = prime * result + Arrays.hashCode(terms);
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
        LookalikeQuery other = (LookalikeQuery) obj;
        if (percent != other.percent)
            return false;
        if (!Arrays.equals(terms, other.terms))
            return false;
        return true;
    }



    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
        // needsScores is ignored: the weight only yields a bit set of matches.
        return new LookalikeWeight(this,this);
    }

}
