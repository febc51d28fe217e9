package cn.net.zalsaza.ydb.ydbDirectory.editlog.buffer;

import cn.net.zalsaza.ydb.ydbDirectory.editlog.read.FSEditLogOp;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.io.DataOutputBuffer;

/**
 * Two buffers for edit-log ops: writers fill the current one while the ready one is flushed;
 * setReadyToFlush swaps them.
 */
public class EditsDoubleBuffer {
	private DataOutputBuffer bufCurrent;
	private DataOutputBuffer bufReady;
	private final int initBufferSize;

	public EditsDoubleBuffer(int defaultBufferSize) {
		initBufferSize = defaultBufferSize;
		bufCurrent = new DataOutputBuffer(initBufferSize);
		bufReady = new DataOutputBuffer(initBufferSize);
	}

	public void writeOp(FSEditLogOp op) throws IOException {
		// writeRecord frames the op with its length and CRC. The caller must keep writeOp and
		// setReadyToFlush from running at the same time.
		op.writeRecord(bufCurrent);
	}

	/**
	 * The ready buffer must have been flushed before; otherwise its data would be lost in the swap.
	 */
	public void setReadyToFlush() {
		if (!isFlushed()) {
			throw new IllegalStateException("previous data not flushed yet");
		}
		DataOutputBuffer tmp = bufReady;
		bufReady = bufCurrent;
		// The swap moves pending ops to ready without copying, and the flushed, empty buffer takes
		// new writes.
		bufCurrent = tmp;
	}

	/**
	 * Writes the ready buffer to out and empties it.
	 */
	public void flushTo(OutputStream out) throws IOException {
		// If writeTo throws, reset is skipped: the data stays ready and isFlushed stays false, so
		// the next setReadyToFlush fails instead of losing it.
		bufReady.writeTo(out);
		// reset keeps the byte array, so grown capacity is reused next round.
		bufReady.reset();
	}

	public boolean isFlushed() {
		return bufReady.getLength() == 0;
	}

	public DataOutputBuffer getReadyBuf() {
		return bufReady;
	}

	public DataOutputBuffer getCurrentBuf() {
		return bufCurrent;
	}

	/**
	 * Refuses to close while ops are still buffered, so nothing is dropped silently.
	 */
	public void close() throws IOException {
		int bufSize = bufCurrent.getLength() + bufReady.getLength();
		if (bufSize != 0) {
			throw new IOException("edit stream has " + bufSize + " bytes still to be flushed and cannot be closed.");
		}
		bufCurrent.close();
		bufReady.close();
	}
}
