package cn.net.zalsaza.ydb.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.net.zalsaza.blockcache.SqlQueryParser;

import org.apache.lucene.search.GeoPointDistanceQuery;
import org.junit.Test;

/**
 * A YGeo@ condition leaves SqlQueryParser as an encoded ydb_custom_s: filter and is turned back
 * into a geo query when the filter is parsed.
 */
public class QueryListCustomFilterTest {

	@Test
	public void encodedGeoFilterBecomesGeoQuery() throws Exception {
		SqlQueryParser parser = new SqlQueryParser(true);
		parser.parseSql("select a from t1 where geo like 'YGeo@lon=120.1&lat=30.2&radius=1000&fl=geo'", 1);
		String custom = null;
		// Only the last fq with the custom-field prefix is kept; at least one must exist.
		for (String fq : parser.toSolrParams().getParams("fq")) {
			if (fq.startsWith(QueryCustomParser.CUSTOM_FIELD + ":")) {
				custom = fq;
			}
		}
		assertNotNull(custom);
		// The numbers go in as the filter gives them: 120.1, then 30.2, then the radius 1000.
		assertEquals(new GeoPointDistanceQuery("geo", 120.1, 30.2, 1000), QueryList.getQuery(custom, null));
	}
}
