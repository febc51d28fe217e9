/*
 * Reads framed row batches from a socket-style data stream and hands rows to the caller one
 * Object[] at a time. readBatch loops on fillBatch, which takes from the shared RowIterator and,
 * once that returns null, calls readFrame to read and deserialize the next frame into it. A
 * stream-end marker makes readFrame return false, which ends the loop. Each data frame is answered
 * on the output stream before its payload is read.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class MultiLineReader implements Serializable {
	private static Logger logger = Logger.getLogger("MultLineYa100Reader");
	private static final long serialVersionUID = 1L;
	private DataInputStream input;
	private DataOutputStream output;
	
	public MultiLineReader(DataOutputStream _output, DataInputStream _in) {
		input = _in;
		output = _output;
	}
	
	static int maxBufferSize = 1024 * 1024 * 8;
	byte[] buffer = new byte[maxBufferSize];
	
	/**
	 * Keeps pulling until a non-empty row arrives, so zero-length rows are skipped; returns false
	 * only once the stream signals its end.
	 */
	public boolean readBatch(ObjectArrayHolder holder) throws IOException {
		while (fillBatch(holder)) {
			if (holder.values.length > 0) {
				return true;
			}
		}
		return false;
	}
	
	private RowIterator queue = new RowIterator();
	
	private boolean fillBatch(ObjectArrayHolder holder) throws IOException {
		while (!takeBatch(holder)) {
			if (!readFrame(queue)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean takeBatch(ObjectArrayHolder holder) {
		Object[] res = queue.next();
		if (res == null) {
			return false;
		}
		holder.values = res;
		return true;
	}
	
	private boolean readFrame(RowIterator rowlist) throws IOException {
		// The first int is either a control marker or the payload length; any other negative value
		// is rejected below.
		int cmd_or_len = input.readInt();
		if (SelectTopNExporter.STREAM_END == cmd_or_len) {
			// The end marker carries a trailing block of rlen bytes that is drained in 1024-byte
			// steps and discarded.
			int rlen = input.readInt();
			byte[] req_buffer = Storm_Utils.newbyte(rlen);
			for (int i = 0; i < req_buffer.length;) {
				int rs = Math.min(1024, req_buffer.length - i);
				input.readFully(req_buffer, i, rs);
				i += rs;
			}
			return false;
		} else if (SelectTopNExporter.STREAM_ERROR == cmd_or_len) {
			throw new IOException("server return exception ");
		}
		int length = cmd_or_len;
		if (length < 0) {
			throw new IOException("server return cmd_or_len=" + cmd_or_len);
		}
		
		// 马上ack确认吧
		output.writeInt(SelectTopNExporter.STREAM_ABORT);
		output.flush();
		byte[] _buffer = buffer;
		// Frames smaller than 8388608 bytes reuse the shared buffer; a frame of exactly 8388608
		// bytes or more gets its own array.
		if (length >= maxBufferSize) {
			_buffer = Storm_Utils.newbyte(length);
		}
		input.readFully(_buffer, 0, length);
		rowlist.setRows(SocketResultSink.deserialize(_buffer));
		return true;
	}
}
