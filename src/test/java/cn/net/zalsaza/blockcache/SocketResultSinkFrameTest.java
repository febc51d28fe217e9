package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * A batch the socket sink sends is read back whole by MultiLineReader, also when it is larger than
 * the reader's 8 MiB buffer.
 */
public class SocketResultSinkFrameTest {

	@Test(timeout = 20000)
	public void batchLargerThanReaderBufferArrivesWhole() throws Exception {
		PipedOutputStream toReader = new PipedOutputStream();
		PipedInputStream readerIn = new PipedInputStream(toReader, 1 << 16);
		PipedOutputStream toSink = new PipedOutputStream();
		PipedInputStream sinkIn = new PipedInputStream(toSink, 1 << 16);
		final SocketResultSink sink = new SocketResultSink(new Object(), new DataInputStream(sinkIn),
				new DataOutputStream(toReader));
		MultiLineReader reader = new MultiLineReader(new DataOutputStream(toSink), new DataInputStream(readerIn));

		char[] big = new char[9 * 1024 * 1024];
		Arrays.fill(big, 'x');
		final String value = new String(big);
		Thread sender = new Thread() {
			@Override
			public void run() {
				sink.write(new Object[] { value, 7 }, "\u0001", "\\N");
				sink.flush();
			}
		};
		sender.start();

		ObjectArrayHolder holder = new ObjectArrayHolder();
		assertTrue(reader.readBatch(holder));
		assertEquals(value, holder.values[0]);
		assertEquals(7, holder.values[1]);
		sender.join();
	}
}
