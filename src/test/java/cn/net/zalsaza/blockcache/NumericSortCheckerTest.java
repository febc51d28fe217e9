/*
 * Builds a 10000-document in-memory index in which the long column t and the int column n both
 * hold the multiples of 7 from 0 to 69993, added in shuffled order. It then runs the sort filter
 * on each column in both directions, with every document matching. Each kept document's value is
 * read from the insertion list by its doc id, and the values are sorted. They must equal the head
 * or tail of the fully sorted list of the same length.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.junit.Test;

/**
 * The block sort pre-filter: of the matching documents it keeps a run of the smallest (ascending)
 * or largest (descending) values of a long or int column, at least maxCount of them and far fewer
 * than all.
 */
public class NumericSortCheckerTest {

	@Test
	public void keepsTheSmallestOrLargestValues() throws Exception {
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("t tlong, n tint");
		RAMDirectory dir = new RAMDirectory();
		IndexWriterConfig config = new IndexWriterConfig(schema.getIndexAnalyzer());
		Ya100Codes.setCodes(config);
		IndexWriter writer = new IndexWriter(dir, config);
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < 10000; i++) {
			values.add(i * 7);
		}
		// A fixed seed makes the doc order random but repeatable, so a filter that kept leading
		// doc ids rather than extreme values would fail.
		Collections.shuffle(values, new Random(1));
		for (int v : values) {
			YdbInputDocument doc = new YdbInputDocument();
			doc.setField("t", (long) v);
			doc.setField("n", v);
			writer.addDocument(LuceneDocBuilder.buildDocument(doc, schema));
		}
		writer.close();
		LeafReader reader = SlowCompositeReaderWrapper.wrap(DirectoryReader.open(dir));
		FixedBitSet all = new FixedBitSet(reader.maxDoc());
		// The end bound is exclusive, so this marks every document from 0 to maxDoc-1 as matching.
		all.set(0, reader.maxDoc());
		List<Integer> sorted = new ArrayList<Integer>(values);
		Collections.sort(sorted);
		for (String field : new String[] { "t", "n" }) {
			for (boolean asc : new boolean[] { true, false }) {
				// Each of the four runs gets its own clone, so it starts from the full match set
				// whatever an earlier run did to its input.
				BitDocSet kept = new NumericSortChecker(asc, schema, field, 200, 100).filterDocs(reader, new BitDocSet(all.clone()));
				List<Integer> got = new ArrayList<Integer>();
				for (int doc = 0; doc < reader.maxDoc(); doc++) {
					if (kept.exists(doc)) {
						got.add(values.get(doc));
					}
				}
				Collections.sort(got);
				int k = got.size();
				// The message carries field, direction and kept count, so a failing run is
				// identified by its text.
				assertTrue(field + asc + k, k >= 100 && k <= 300);
				// With k kept values, ascending must give exactly the k smallest, for example
				// k=150 gives 0, 7, ..., 1043, and descending the k largest.
				assertEquals(field + asc, asc ? sorted.subList(0, k) : sorted.subList(sorted.size() - k, sorted.size()), got);
			}
		}
		reader.close();
	}
}
