/*
 * Base contract for row sinks: open a target path, write rows with a column separator and null
 * marker, then close. flush does nothing unless overridden.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;

public abstract class LazyWriter {
	private AtomicLong position = new AtomicLong(0);

	public AtomicLong getPosition() {
		return position;
	}

	public abstract void open(Path path);

	public synchronized void flush() {
	}

	public abstract void write(Object[] row, String rowSeperator,
			String nullString);

	public abstract void close();
}
