/*
 * The reader keeps three pieces of state across calls: the open reader (current), the index of its
 * inner split, and the byte count of the splits finished so far (donePos). next advances all three
 * together. getPos and getProgress read them. close releases only the reader still open.
 */
package cn.net.zalsaza.ydb.handle.combine;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads the inner splits of a YdbCombineInputSplit one after another with the raw input format's
 * readers; each reader is opened when the previous one is used up and closed then.
 */
@SuppressWarnings({ "deprecation", "rawtypes" })
public class YdbCombineRecordReader<K extends WritableComparable, V extends Writable> implements RecordReader<K, V> {

	private final JobConf conf;
	private final YdbCombineInputSplit split;
	private final Reporter reporter;
	private final FileInputFormat<K, V> inputFormat;

	// current is null before the first open, between splits and after the last split; index then
	// points past the end.
	private RecordReader<K, V> current = null;
	private int index = 0;
	private long donePos = 0;

	public YdbCombineRecordReader(JobConf conf, YdbCombineInputSplit split, Reporter reporter,
			FileInputFormat<K, V> inputFormat) {
		this.conf = conf;
		this.split = split;
		this.reporter = reporter;
		this.inputFormat = inputFormat;
		// Opening the first reader here lets createKey and createValue return objects before the
		// first next; with no inner splits they return null.
		try {
			openCurrent();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// A new reader is opened only if none is open and a split remains; the result tells whether
	// one is ready.
	private boolean openCurrent() throws IOException {
		if (current == null && index < split.splits.size()) {
			current = inputFormat.getRecordReader(split.splits.get(index), conf, reporter);
		}
		return current != null;
	}

	@Override
	public boolean next(K key, V value) throws IOException {
		// An empty inner split is passed over in this loop: its reader gives no record, is closed,
		// and index moves on.
		while (openCurrent()) {
			if (current.next(key, value)) {
				return true;
			}
			current.close();
			current = null;
			// The whole length is added only when a split is read to its end, so getPos moves in
			// steps at split boundaries.
			donePos += split.splits.get(index).getLength();
			index++;
		}
		return false;
	}

	@Override
	public K createKey() {
		return current == null ? null : current.createKey();
	}

	@Override
	public V createValue() {
		return current == null ? null : current.createValue();
	}

	/** Bytes of the inner splits already read to the end. */
	@Override
	public long getPos() throws IOException {
		return donePos;
	}

	@Override
	public void close() throws IOException {
		// Readers of finished splits were already closed in next.
		if (current != null) {
			current.close();
			current = null;
		}
	}

	@Override
	public float getProgress() throws IOException {
		int size = split.splits.size();
		// With 4 splits, index 1 and the open reader at 0.5, progress is (1 + 0.5) / 4 = 0.375; no
		// splits counts as done.
		return size == 0 ? 1.0f : (index + (current == null ? 0 : current.getProgress())) / size;
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
