/*
 * Builds an unfinished segment by hand, or leaves one behind with a real writer, then opens a
 * fresh RealTimeDirectoryEditlog on the same directory and checks what createEditLog and recover
 * do with it. In the first test the segment holds a header, three document ops, a document-less op
 * with a negative txid, and a few stray bytes. In the second test a writer syncs two documents and
 * is abandoned. Each test sets the binlog flag on the UniqConfig.INSTANCE() config before any
 * editlog is constructed.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.blockcache.RealTimeDirectoryParams;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.buffer.EditsDoubleBuffer;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.EditLogFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recovery of a segment a writer left unfinished: one ending in a torn op, and one on the local
 * file system whose writer died after a sync.
 */
public class RealTimeDirectoryEditlogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an AddOp carrying the given txid; with a null id the op gets no document, as for the
	 * -12346 op below.
	 */
	private static AddOp op(long txid, String id) {
		AddOp op = new AddOp();
		if (id != null) {
			YdbInputDocument doc = new YdbInputDocument();
			doc.setField("id", id);
			op.setDoc(doc);
		}
		op.setTransactionId(txid);
		return op;
	}

	@Test
	public void tornTailIsDroppedAndOnlyUnsavedOpsAreReplayed() throws Exception {
		UniqConfig.INSTANCE().getStormconf().set("ydb.realtime.binlog.usebinlog", "true");
		File dir = tmp.newFolder("binlog");
		EditsDoubleBuffer buf = new EditsDoubleBuffer(1024);
		// The header goes into the buffer before any op, so the file begins the way a writer's
		// segment does.
		EditLogFileOutputStream.writeHeader(buf.getCurrentBuf());
		buf.writeOp(op(101, "a"));
		buf.writeOp(op(102, "b"));
		// This op sits between 102 and 103; the replay list later shows it yields no callback and
		// does not stop 103 from being read.
		buf.writeOp(op(-12346, null));
		buf.writeOp(op(103, "c"));
		buf.setReadyToFlush();
		// The in-progress name carries the first txid padded to 19 digits, e.g. 100 gives
		// edits_inprogress_0000000000000000100.
		FileOutputStream out = new FileOutputStream(new File(dir, String.format("edits_inprogress_%019d", 100L)));
		buf.flushTo(out);
		// Seven bytes after the last whole op form the torn tail, too short to be a complete op.
		out.write(new byte[] { 0, 0, 0, 40, 0, 0, 0 });
		out.close();

		RealTimeDirectoryParams params = new RealTimeDirectoryParams();
		params.description = tmp.getRoot().getPath();
		RealTimeDirectoryEditlog editlog = new RealTimeDirectoryEditlog(params, new Path(dir.getPath()));
		editlog.createEditLog();
		// The finished name spans 100, taken from the in-progress name, to 103, the last whole op,
		// so the torn tail is not counted.
		assertTrue(new File(dir, String.format("edits_%019d-%019d", 100L, 103L)).exists());

		final List<String> replayed = new ArrayList<String>();
		// With 101 passed in, the op at 101 ("a") is not replayed, while 102 and 103 are; the
		// return value is the last replayed txid, 103.
		long last = editlog.recover(101, 101, new IRealTimeDirectoryEditlog.RecoverCall() {
			@Override
			public void callback(YdbInputDocument doc) {
				replayed.add(doc.getField("id") + "@" + doc.getTxid());
			}
		});
		assertEquals("[b@102, c@103]", replayed.toString());
		assertEquals(103, last);
		// After recovery, new ids start above every recovered txid.
		assertTrue(editlog.getLastWrittenTxId() > 103);
	}

	@Test
	public void syncedOpsOfAWriterThatDiedAreRecovered() throws Exception {
		UniqConfig.INSTANCE().getStormconf().set("ydb.realtime.binlog.usebinlog", "true");
		RealTimeDirectoryParams params = new RealTimeDirectoryParams();
		params.description = tmp.getRoot().getPath();
		Path dir = new Path(tmp.newFolder("live").getPath());
		final List<String> replayed = new ArrayList<String>();
		IRealTimeDirectoryEditlog.RecoverCall collect = new IRealTimeDirectoryEditlog.RecoverCall() {
			@Override
			public void callback(YdbInputDocument doc) {
				replayed.add(String.valueOf(doc.getField("id")));
			}
		};
		RealTimeDirectoryEditlog writer = new RealTimeDirectoryEditlog(params, dir);
		writer.createEditLog();
		// Recovering the still-empty directory adds nothing to the shared list, so the final
		// assertion counts only what the second editlog replays.
		writer.recover(-1, -1, collect);
		for (String id : new String[] { "a", "b" }) {
			YdbInputDocument doc = new YdbInputDocument();
			doc.setField("id", id);
			writer.writelog(doc);
		}
		// The sync is the only thing that puts a and b on disk before the second editlog reads the
		// directory.
		writer.synclogNoScroll();
		// the writer is never closed, as when the process is stopped
		RealTimeDirectoryEditlog next = new RealTimeDirectoryEditlog(params, dir);
		next.createEditLog();
		next.recover(-1, -1, collect);
		assertEquals("[a, b]", replayed.toString());
	}
}
