/*
 * Holds a list of Lucene queries plus one optional negated query, and turns filter strings into
 * queries. ydb_custom_s filters are tried first; everything else goes through the schema's query
 * parser.
 */
package cn.net.zalsaza.ydb.core.util;

import java.util.ArrayList;

import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.QueryParsing;
import org.apache.solr.search.SyntaxError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryList {
	public static Logger LOG = LoggerFactory.getLogger(QueryList.class.getSimpleName());
	private ArrayList<Query> qlist = new ArrayList<Query>();
	private Query qlistNot = null;
	public Query getQlistNot() {
		return qlistNot;
	}
	public void setQlistNot(Query qlistNot) {
		this.qlistNot = qlistNot;
	}
	
	public ArrayList<Query> getQlist() {
		return qlist;
	}
	
	@Override
	public String toString() {
		return "QueryList [qlist=" + qlist + ", qlistNot=" + qlistNot + "]";
	}

	/**
	 * Synchronized on the class, so every call from every thread runs one at a time. The fallback
	 * parser uses the schema's default search field and its configured default operator.
	 */
	public static synchronized Query getQuery(String fq, IndexSchema schema) throws SyntaxError {
		// ydb_custom_s:<urlencoded> filters (Ylike@, YGeo@, YTermlike@, ...) are built by
		// QueryCustomParser; one it cannot build is parsed as a plain term below.
		if (fq.startsWith(QueryCustomParser.CUSTOM_FIELD + ":")) {
			Query custom = QueryCustomParser.custom(fq.substring(QueryCustomParser.CUSTOM_FIELD.length() + 1), schema);
			if (custom != null) {
				return custom;
			}
		}
        String defaultField = schema.getDefaultSearchFieldName();
        SchemaQueryParser parser = new SchemaQueryParser( defaultField, schema);
        parser.setDefaultOperator(QueryParsing
				.getQueryParserDefaultOperator(schema, null));

		Query query = parser.parse(fq);
        return query;
	}

	public void add(Query query, SolrParams solrParams, IndexSchema schema){
		qlist.add(query);
	}

}
