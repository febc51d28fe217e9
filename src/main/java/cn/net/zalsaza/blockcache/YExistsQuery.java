/*
 * Lucene query that matches docs against a list of condition rows, evaluated by YExistsWeight.
 * With cmdType "term", condition names a schema field and chooseIndex one column whose values are
 * looked up as terms. Otherwise condition is a query template and chooseIndex a comma-separated
 * list of columns filled into it per row. schema is used to parse or convert values but is left
 * out of hashCode and equals, so queries differing only in schema compare equal.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YExistsQuery extends Query {

    public static Logger log = LoggerFactory.getLogger("YExistsQuery");
    ArrayList<Object[]> conditions;
    String cmdType;
    String condition;
    String chooseIndex;
    IndexSchema schema;

    public static void printComparison(String[] args) {
        // Prints a positive number, since "b" sorts after "a"; it reads no field of the query.
        System.out.println("b".compareTo("a"));
    }

    public YExistsQuery(String cmdType, String condition, String chooseIndex, ArrayList<Object[]> conditions, IndexSchema schema) {
        this.cmdType = cmdType;
        this.condition = condition;
        this.chooseIndex = chooseIndex;
        this.conditions = conditions;
        this.schema = schema;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
        return new YExistsWeight(this, this);
    }

    @Override
    public String toString(String field) {
        // field is printed as given; conditions pass through Utils.cutForLog before printing.
        return "YExistsQuery " + field + "[b=" + Utils.cutForLog(conditions) + ", strcmdType=" + cmdType + ", strcondition=" + condition + ", strchooseIndex="
            + chooseIndex + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Null fields add 0, matching the null handling in equals.
        result = prime * result + ((conditions == null) ? 0 : conditions.hashCode());
        result = prime * result + ((chooseIndex == null) ? 0 : chooseIndex.hashCode());
        result = prime * result + ((cmdType == null) ? 0 : cmdType.hashCode());
        result = prime * result + ((condition == null) ? 0 : condition.hashCode());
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
        YExistsQuery other = (YExistsQuery) obj;
        // Rows are arrays, which compare by identity, so two condition lists are equal only if
        // they hold the same array objects in the same order.
        if (conditions == null) {
            if (other.conditions != null)
                return false;
        } else if (!conditions.equals(other.conditions))
            return false;
        if (chooseIndex == null) {
            if (other.chooseIndex != null)
                return false;
        } else if (!chooseIndex.equals(other.chooseIndex))
            return false;
        if (cmdType == null) {
            if (other.cmdType != null)
                return false;
        } else if (!cmdType.equals(other.cmdType))
            return false;
        if (condition == null) {
            if (other.condition != null)
                return false;
        } else if (!condition.equals(other.condition))
            return false;
        return true;
    }

}
