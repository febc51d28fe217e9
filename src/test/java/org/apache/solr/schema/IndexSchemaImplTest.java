/*
 * Loads a schema from a column string, indexes two rows into an in-memory Lucene index using that
 * schema's analyzer and the project's codec settings, and counts matches for queries parsed by
 * QueryList. A second test checks that a query naming an absent column fails with a SolrException.
 */
package org.apache.solr.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.zalsaza.blockcache.LuceneDocBuilder;
import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.solr.common.SolrException;
import org.junit.Test;

/**
 * A CREATE TABLE's schema.xml, loaded through IndexSchema, indexes rows as the writers do and
 * finds them again through the project's query parsing.
 */
public class IndexSchemaImplTest {

	@Test
	public void createTableSchemaIndexesAndFindsRows() throws Exception {
		// Columns keep the order given: title is at index 0 and price at index 2.
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("title y_simpletext_is, city string, price tlong");
		assertEquals("title", schema.getFieldNamelist().get(0));
		assertEquals("price", schema.getFieldNamelist().get(2));

		RAMDirectory dir = new RAMDirectory();
		IndexWriterConfig config = new IndexWriterConfig(schema.getIndexAnalyzer());
		// The codecs are set on the config before the writer is built from it.
		Ya100Codes.setCodes(config);
		IndexWriter writer = new IndexWriter(dir, config);
		Object[][] rows = { { "中华人民共和国 hello", "杭州", 42L }, { "其他 world", "北京", 7L } };
		for (Object[] row : rows) {
			YdbInputDocument doc = new YdbInputDocument();
			doc.setField("title", row[0]);
			doc.setField("city", row[1]);
			doc.setField("price", row[2]);
			writer.addDocument(LuceneDocBuilder.buildDocument(doc, schema));
		}
		// Closing the writer commits both rows, so the reader opened next sees them.
		writer.close();

		IndexSearcher searcher = new IndexSearcher(DirectoryReader.open(dir));
		// 人民 occurs as adjacent characters in the first title only, so exactly one hit is
		// expected.
		TopDocs hits = searcher.search(QueryList.getQuery("title:人民", schema), 10);
		assertEquals(1, hits.totalHits);
		assertEquals("中华人民共和国 hello", searcher.doc(hits.scoreDocs[0].doc).get("title"));
		// 人 and 中 both occur in the first title but never in that adjacent order, and the query
		// must match nothing.
		assertEquals(0, searcher.count(QueryList.getQuery("title:人中", schema)));
		assertEquals(1, searcher.count(QueryList.getQuery("city:北京", schema)));
		// Range bounds are inclusive: 42 falls in [40 TO 50] but not in [43 TO 50], and the open
		// lower bound in [* TO 100] takes in both 42 and 7.
		assertEquals(1, searcher.count(QueryList.getQuery("price:[40 TO 50]", schema)));
		assertEquals(0, searcher.count(QueryList.getQuery("price:[43 TO 50]", schema)));
		assertEquals(2, searcher.count(QueryList.getQuery("price:[* TO 100]", schema)));
	}

	@Test
	public void unknownColumnIsRejected() throws Exception {
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("city string");
		try {
			QueryList.getQuery("nosuch:1", schema);
			fail("query on a column the table lacks");
		} catch (SolrException e) {
			// The message is passed as the failure text, so a different message shows up in the
			// test report.
			assertTrue(e.getMessage(), e.getMessage().contains("undefined field nosuch"));
		}
	}
}
