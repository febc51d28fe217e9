/*
 * Collects edit-log ops in a double buffer and pushes them to one Hadoop file. The constructor
 * calls create, which replaces any existing file, writes an int header and flushes it. Callers
 * then write ops, call setReadyToFlush, and call flush(txid), which hands the ready data to the
 * stream and syncs it. close releases the buffer and the stream, after which flush and close both
 * throw.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog.write;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditlogUtils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.buffer.EditsDoubleBuffer;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.FSEditLogOp;
import org.apache.hadoop.io.IOUtils;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Syncable;

public class EditLogFileOutputStream implements Closeable {
	private static Log LOG = LogFactory.getLog(EditLogFileOutputStream.class);

	public final static int MIN_PREALLOCATION_LENGTH = 1024 * 1024; // 1MB

	private Path file;

	private OutputStream fp;

	private EditsDoubleBuffer doubleBuf;

	/**
	 * Read once per instance; true makes flush call hsync, false makes it call hflush.
	 */
	private boolean isHsync = UniqConfig.INSTANCE().BinlogIshsync();

	/**
	 * SneakyThrows lets an IOException, including the aborted-stream one, escape without being
	 * declared.
	 */
	@SneakyThrows
	public void flush(long txid) {
		if (fp == null) {
			throw new IOException("Trying to use aborted output stream");
		}

		// With nothing pending, it returns before any stream flush or sync.
		if (doubleBuf.isFlushed()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Nothing to flush");
			}
			return;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("flush " + txid + "," + String.valueOf(file));
		}

		// The size is read before flushTo and is used only in debug logs.
		long size = doubleBuf.getReadyBuf().getLength();

		doubleBuf.flushTo(fp);

		fp.flush();

		// Streams that are not Syncable get only fp.flush().
		if (fp instanceof Syncable) {
			Syncable os = (Syncable) fp;

			if (isHsync) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("commitAllDirectoryLog  hsync sz:" + size + "," + txid + "," + String.valueOf(file));
				}
				os.hsync();
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("commitAllDirectoryLog  hflush sz:" + size + "," + txid + "," + String.valueOf(file));

				}
				os.hflush();
			}
		}

	}

	public EditLogFileOutputStream(Path name) {
		file = name;
		create();
	}

	public void write(FSEditLogOp op) throws IOException {
		doubleBuf.writeOp(op);
	}


	@SneakyThrows
	private void create() {
		if (fp != null) {
			fp.close();
		}

		try {
			if (doubleBuf != null) {
				doubleBuf.close();
				doubleBuf = null;
			}
		} catch (Throwable e1) {
			LOG.error("create", e1);
			doubleBuf = null;
		}

		doubleBuf = new EditsDoubleBuffer(10240);

		FileSystem fs = EditlogUtils.getFs();
		// The old file is deleted first, so the log restarts with only the new header.
		if (fs.exists(file)) {
			fs.delete(file, false);
		}

		EditlogUtils.mkdirs(Utils.pathToString(file.getParent()));
		try {
			fp = fs.create(file, true);

		} catch (IOException e) {
			LOG.error("create error" + file, e);
			throw e;
		} catch (NullPointerException e) {
			LOG.error("create error" + file, e);
			throw e;
		}
		// The header is marked ready and flushed at once; -1 only shows up in the debug log.
		writeHeader(doubleBuf.getCurrentBuf());

		setReadyToFlush();
		flush(-1);


	}

	public static void writeHeader(DataOutputStream out) throws IOException {
		out.writeInt(1);
	}


	@Override
	public void close() throws IOException {
		if (fp == null) {
			throw new IOException("Trying to use aborted output stream");
		}

		try {
			if (doubleBuf != null) {
				doubleBuf.close();
				doubleBuf = null;
			}

			fp.close();
			fp = null;
		} finally {
			// If fp.close threw, fp is still set here, and cleanup closes it quietly, logging to
			// LOG.
			IOUtils.cleanup(LOG, fp);
			doubleBuf = null;
			fp = null;
		}
		fp = null;
	}

	public void setReadyToFlush() {
		doubleBuf.setReadyToFlush();
	}


	@Override // java.lang.Object
	public String toString() {
		return "EditLogFileOutputStream(" + file + ")";
	}
}
