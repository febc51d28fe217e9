package cn.net.zalsaza.ydb.handle.combine;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A split made of several splits of the raw input format (YdbCombineInputFormat), read one after
 * another by YdbCombineRecordReader. Each inner split is written with its class name.
 */
@SuppressWarnings("deprecation")
public class YdbCombineInputSplit implements InputSplit {

	/**
	 * The order matters: the reader reads the splits in this order, and write and readFields keep
	 * it.
	 */
	public ArrayList<InputSplit> splits = new ArrayList<InputSplit>();

	public YdbCombineInputSplit() {
	}

	public void add(InputSplit split) {
		splits.add(split);
	}

	@Override
	public long getLength() throws IOException {
		long length = 0;
		for (InputSplit split : splits) {
			// An empty split has length 0.
			length += split.getLength();
		}
		return length;
	}

	/**
	 * The hosts of all inner splits, in order, each once.
	 */
	@Override
	public String[] getLocations() throws IOException {
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		for (InputSplit split : splits) {
			for (String host : split.getLocations()) {
				hosts.add(host);
			}
		}
		// LinkedHashSet keeps first-seen order and drops repeated hosts.
		return hosts.toArray(new String[hosts.size()]);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(splits.size());
		for (InputSplit split : splits) {
			// The class name comes before each split's data so readFields can create the right
			// class. That class needs a no-argument constructor and gets no configuration.
			Text.writeString(out, split.getClass().getName());
			split.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		int size = in.readInt();
		// The list is replaced, not appended to, so a reused instance holds only what was just
		// read.
		splits = new ArrayList<InputSplit>(size);
		for (int i = 0; i < size; i++) {
			String className = Text.readString(in);
			try {
				InputSplit split = (InputSplit) ReflectionUtils.newInstance(Class.forName(className), null);
				split.readFields(in);
				splits.add(split);
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public String toString() {
		return "YdbCombineInputSplit" + splits;
	}
}
