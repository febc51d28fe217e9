package cn.net.zalsaza.ydb.ydbDirectory.editlog.read;

import cn.net.zalsaza.ydb.ydbDirectory.editlog.AddOp;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditlogUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Reads the ops of one edit-log segment file in order. The file is opened, and its header
 * checked, on the first readOp.
 */
public class EditLogFileInputStream implements Closeable {
	private final Path file;
	private final long firstTxId;
	private final long lastTxId;
	private final boolean isInProgress;
	private DataInputStream in = null;

	public EditLogFileInputStream(Path file, long firstTxId, long lastTxId, boolean isInProgress) {
		this.file = file;
		this.firstTxId = firstTxId;
		this.lastTxId = lastTxId;
		this.isInProgress = isInProgress;
	}

	public long getFirstTxId() {
		return firstTxId;
	}

	public long getLastTxId() {
		return lastTxId;
	}

	public boolean isInProgress() {
		return isInProgress;
	}

	public String getName() {
		return file.toString();
	}

	private void init() throws IOException {
		in = new DataInputStream(new BufferedInputStream(EditlogUtils.getFs().open(file)));
		int version = in.readInt();
		// in is set before this check, so close() still releases the file when the header is
		// wrong.
		if (version != 1) {
			throw new IOException("unexpected edit log header " + version + " in " + file);
		}
	}

	/**
	 * Returns the next op, or null at the end of the file; every op of this log is an AddOp.
	 */
	public FSEditLogOp readOp() throws IOException {
		// Opening lazily means creating streams for many segments opens no files.
		if (in == null) {
			init();
		}
		AddOp op = new AddOp();
		// A torn last record throws rather than returning null.
		if (!FSEditLogOp.readRecord(in, op)) {
			return null;
		}
		return op;
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	@Override
	public String toString() {
		return "EditLogFileInputStream(" + file + "," + firstTxId + "-" + lastTxId + (isInProgress ? ",inprogress" : "") + ")";
	}
}
