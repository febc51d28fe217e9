/*
 * Counts documents by summing term-query hits over every searcher handle of a partition, so RAM
 * and disk segments are counted together. On disk, the test counts directories that carry the
 * segment prefix. The second test builds a flush wait over a hand-made pending map and checks that
 * it returns once the older entry has aged out.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.schema.IndexSchema;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One partition driven as the worker drives it: documents in, committed to disk, deleted by query,
 * closed, and opened again from the same path with the binlog replayed.
 */
public class RealTimeDirectoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static YdbInputDocument doc(int id, String grp) {
		YdbInputDocument d = new YdbInputDocument();
		d.setField("id", String.valueOf(id));
		d.setField("grp", grp);
		return d;
	}

	private static int count(RealTimeDirectory dir, String field, String value) throws IOException {
		int n = 0;
		// A document visible through two handles would be counted twice, so these totals also
		// check that no document appears in more than one handle.
		for (IndexSearcherHandle handle : dir.getForSearch(true)) {
			n += new IndexSearcher(handle.openReader(false).getReader()).count(new TermQuery(new Term(field, value)));
		}
		return n;
	}

	/**
	 * Only directories with the segment prefix are counted; the binlog directory and plain files
	 * are ignored.
	 */
	private static int segmentDirs(String path) {
		int n = 0;
		for (File f : new File(path).listFiles()) {
			if (f.isDirectory() && f.getName().startsWith(DiskDirectory.segmentDirPrefix)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void committedDataSurvivesReopenAndUncommittedDataIsReplayed() throws Exception {
		// With the binlog on, adds that were never written as a segment can be replayed when the
		// directory is reopened.
		UniqConfig.INSTANCE().getStormconf().set("ydb.realtime.binlog.usebinlog", "true");
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("id string, grp string");
		String path = Utils.pathToString(new Path(tmp.getRoot().getPath(), "t1/index/ydb_default_partion/part-00000"));

		RealTimeDirectory dir = new RealTimeDirectory(path, schema, StoreType.ydb);
		// Documents are added only after waitInit returns.
		dir.waitInit();
		for (int i = 0; i < 10; i++) {
			dir.addDocument(doc(i, "a"));
		}
		dir.flushBuffer();
		// After flushBuffer the ten documents sit in one segment directory on disk.
		assertEquals(1, segmentDirs(path));
		assertEquals(10, count(dir, "grp", "a"));

		QueryList delete = new QueryList();
		delete.add(new TermQuery(new Term("id", "3")), null, schema);
		dir.deleteByQuery(delete);
		// The delete takes effect at once: id 3 is gone and 9 of group a remain.
		assertEquals(0, count(dir, "id", "3"));
		assertEquals(9, count(dir, "grp", "a"));

		// Searchable from RAM only; on disk they exist just in the binlog.
		for (int i = 10; i < 15; i++) {
			dir.addDocument(doc(i, "b"));
		}
		dir.forceSync();
		assertEquals(5, count(dir, "grp", "b"));
		// forceSync leaves the segment count at one, so the five b documents are not yet a
		// segment.
		assertEquals(1, segmentDirs(path));
		dir.close();
		// Left by a segment write that never committed: dropped on open.
		File unfinished = new File(path, DiskDirectory.segmentDirPrefix + "1_1");
		// Both calls must return true, which confirms that the directory and its file were newly
		// made.
		assertTrue(unfinished.mkdirs() && new File(unfinished, "_0.cfs").createNewFile());

		RealTimeDirectory again = new RealTimeDirectory(path, schema, StoreType.ydb);
		again.waitInit();
		// After reopening, the delete of id 3 has persisted and the b documents come back from the
		// binlog replay.
		assertEquals(9, count(again, "grp", "a"));
		assertEquals(0, count(again, "id", "3"));
		assertEquals(5, count(again, "grp", "b"));
		assertEquals(1, count(again, "id", "12"));
		// The unfinished segment directory is removed on open, leaving only the committed one.
		assertFalse(unfinished.exists());
		assertEquals(1, segmentDirs(path));
		assertTrue(new File(path, "binlog").isDirectory());
		again.close();
	}

	@Test(timeout = 10000)
	public void flushWaitEndsWhenAnEarlierEntryTimesOut() {
		ConcurrentHashMap<Long, Long> pending = new ConcurrentHashMap<Long, Long>();
		// an earlier flush that never unregisters, 1199 s old: it times out a second after the wait begins
		pending.put(1L, MillisecondClock.CLOCK.now() - 1199 * 1000L);
		// The map holds the pending flushes by id with their start times; the wait is given this
		// map, a counter starting at 1 and a lock object.
		RealtimeDirWaitIndex wait = new RealtimeDirWaitIndex(pending, new AtomicLong(1), new Object());
		// Registering adds this wait's own entry; the test passes only if the aged entry 1 is
		// removed, and the timeout catches a wait that never ends.
		wait.register();
		wait.waitForFinish();
		assertFalse(pending.containsKey(1L));
	}
}
