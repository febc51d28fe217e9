/*
 * Builds small indexes keyed by the single string field "qq" and checks two joins against them:
 * JoinUtil.join driven by the join.in parameter, and JoinExample.joinDocIds between a left and a
 * right reader. The index helper writes plain Lucene documents, one per key, and serves both as
 * the on-disk other side of join.in and as the in-memory sides of the key@docid join. The first
 * test writes its main index through the schema and Ya100Codes so JoinUtil reads it as a table,
 * and removes its temp directories in finally.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;
import org.junit.Test;

/**
 * The term joins: a query's documents narrowed to those whose key is also a key of another index
 * (join.in), and JoinExample's key@docid join, which ends when either side runs out and keeps
 * every left document of a matched key.
 */
public class JoinTest {

	/**
	 * Writes one unstored, untokenized "qq" field per key, so docid i holds keys[i]; with no keys
	 * the index has no documents. Returning the same directory lets callers open or close it in
	 * one expression.
	 */
	static Directory index(Directory dir, String... keys) throws Exception {
		IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()));
		for (String key : keys) {
			Document doc = new Document();
			doc.add(new StringField("qq", key, Field.Store.NO));
			writer.addDocument(doc);
		}
		// Closing commits, so a reader opened later sees every added document.
		writer.close();
		return dir;
	}

	@Test
	public void joinInKeepsDocsWhoseKeyTheOtherIndexHas() throws Exception {
		File other = Files.createTempDirectory("JoinTest").toFile();
		// A second directory written with no documents checks that an empty other side keeps
		// nothing.
		File empty = Files.createTempDirectory("JoinTest").toFile();
		try {
			index(FSDirectory.open(other.toPath()), "b", "d", "x").close();
			index(FSDirectory.open(empty.toPath())).close();
			IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("qq string");
			RAMDirectory dir = new RAMDirectory();
			IndexWriterConfig config = new IndexWriterConfig(schema.getIndexAnalyzer());
			// The codec settings go on the config before the writer is built from it.
			Ya100Codes.setCodes(config);
			IndexWriter writer = new IndexWriter(dir, config);
			// Docids follow insertion order: a=0, b=1, c=2, d=3, and the duplicate b=4.
			for (String key : new String[] { "a", "b", "c", "d", "b" }) {
				YdbInputDocument doc = new YdbInputDocument();
				doc.setField("qq", key);
				writer.addDocument(LuceneDocBuilder.buildDocument(doc, schema));
			}
			writer.close();
			LeafReader reader = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(dir));
			FixedBitSet all = new FixedBitSet(reader.maxDoc());
			all.set(0, reader.maxDoc());
			// The base set is docs 0 to 3; clearing doc 4 drops the second b, so the result can
			// only hold docs already in the set.
			all.clear(4);
			ModifiableSolrParams params = new ModifiableSolrParams();
			params.set("join.in", "qq@" + other.getAbsolutePath());
			DocSet joined = JoinUtil.join(null, new BitDocSet(all), reader, schema, params);
			// Of a, b, c and d only b (doc 1) and d (doc 3) are keys of the other index; its x
			// matches nothing.
			assertEquals(2, joined.size());
			assertTrue(joined.exists(1) && joined.exists(3));
			// Without join.in the base set comes back whole: 4 docs.
			assertEquals(4, JoinUtil.join(null, new BitDocSet(all), reader, schema, new ModifiableSolrParams()).size());
			params.set("join.in", "qq@" + empty.getAbsolutePath());
			// Against the empty index no key matches, so nothing is kept.
			assertEquals(0, JoinUtil.join(null, new BitDocSet(all), reader, schema, params).size());
			reader.close();
		} finally {
			FileUtils.deleteQuietly(other);
			FileUtils.deleteQuietly(empty);
		}
	}

	@Test
	public void keyAtDocidJoinEndsWithEitherSide() throws Exception {
		// Left keys carry an "@docid" suffix while right keys are plain.
		LeafReader left = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(index(new RAMDirectory(), "001@0", "002@1", "003@2")));
		LeafReader right = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(index(new RAMDirectory(), "002", "003")));
		BitDocSet set = JoinExample.joinDocIds(left, right, "qq", "qq", "", "");
		// Key 001 has no right match, so doc 0 is out; 002 and 003 keep docs 1 and 2.
		assertEquals(2, set.size());
		assertFalse(set.exists(0));
		assertTrue(set.exists(1) && set.exists(2));
		LeafReader twice = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(index(new RAMDirectory(), "002@0", "002@1", "003@2")));
		// Both left docs of key 002 are kept, plus doc 2 for 003: 3 in all.
		assertEquals(3, JoinExample.joinDocIds(twice, right, "qq", "qq", "", "").size());
		LeafReader none = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(index(new RAMDirectory())));
		// With an empty right side nothing is kept even though the left side has keys.
		assertEquals(0, JoinExample.joinDocIds(left, none, "qq", "qq", "", "").size());
	}
}
