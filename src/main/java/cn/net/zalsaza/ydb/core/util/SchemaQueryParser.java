package cn.net.zalsaza.ydb.core.util;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.YdbMultiTermQueryConstantScoreWrapper;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.parser.QueryParser;
import org.apache.solr.request.SolrQueryRequestBase;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SyntaxError;

/**
 * Solr's standard query parser over a table's schema alone, with no SolrCore behind it: the
 * parser reads only the schema and its query analyzer from the request. Multi-term queries get
 * the rewrite held in YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD.
 */
public class SchemaQueryParser extends QueryParser {

	public SchemaQueryParser(String defaultField, IndexSchema schema) {
		// The match version comes from the schema. The QParser gives Solr's parser the schema
		// through its request, with no core.
		super(schema.getDefaultLuceneMatchVersion(), defaultField, new SchemaQParser(schema));
	}

	/**
	 * Only the default constant-score rewrite is replaced; a docValues rewrite that the field
	 * type chose stays.
	 */
	private Query ydbRewrite(Query q) {
		if (q instanceof MultiTermQuery) {
			MultiTermQuery mq = (MultiTermQuery) q;
			// If this is null, no replacement is set and the query keeps its own rewrite.
			MultiTermQuery.RewriteMethod method = YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD.get();
			// This is an identity check, so any rewrite other than the shared default, such as one
			// the field type chose, is left as it is.
			if (method != null && mq.getRewriteMethod() == MultiTermQuery.CONSTANT_SCORE_REWRITE) {
				mq.setRewriteMethod(method);
			}
		}
		return q;
	}

	@Override
	protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
			boolean endInclusive) throws SyntaxError {
		// Range queries that are not MultiTermQuery, for example on point fields, come back
		// unchanged.
		return ydbRewrite(super.getRangeQuery(field, part1, part2, startInclusive, endInclusive));
	}

	@Override
	protected Query newPrefixQuery(Term prefix) {
		return ydbRewrite(super.newPrefixQuery(prefix));
	}

	@Override
	protected Query newWildcardQuery(Term t) {
		return ydbRewrite(super.newWildcardQuery(t));
	}

	@Override
	protected Query newRegexpQuery(Term regexp) {
		return ydbRewrite(super.newRegexpQuery(regexp));
	}

	/**
	 * The request handed to Solr's parser: it carries the table schema and empty parameters.
	 */
	static class SchemaRequest extends SolrQueryRequestBase {
		SchemaRequest(IndexSchema schema) {
			// There is no core, so the schema is set on the field directly instead of being read
			// from a core.
			super(null, new ModifiableSolrParams());
			this.schema = schema;
		}
	}

	static class SchemaQParser extends QParser {
		SchemaQParser(IndexSchema schema) {
			// The query string and local params are null, and the params are empty.
			super(null, null, new ModifiableSolrParams(), new SchemaRequest(schema));
		}

		@Override
		public Query parse() throws SyntaxError {
			return QueryList.getQuery(getString(), getReq().getSchema());
		}
	}
}
