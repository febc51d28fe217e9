package cn.net.zalsaza.ydb.handle.more;

import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;

@SuppressWarnings("rawtypes")
public class YdbMoreTextOutputFormat$IgnoreKeyWriter<K extends WritableComparable, V extends Writable> implements RecordWriter<K, V> {

	private final RecordWriter<K, V> mWriter;

	public YdbMoreTextOutputFormat$IgnoreKeyWriter(RecordWriter<K, V> writer) {
		mWriter = writer;
	}

	@Override
	public synchronized void write(K key, V value) throws IOException {
		mWriter.write(null, value);
	}

	@Override
	public void close(Reporter reporter) throws IOException {
		mWriter.close(reporter);
	}
}
