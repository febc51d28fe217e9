/*
 * Checks that a combined input split survives serialization and that the combining record reader
 * then reads its inner file splits in the order they were added. The test builds three
 * `FileSplit`s over temp files, one of them empty. It round-trips the combined split through
 * `write` and `readFields`, as a task would receive it. It then reads the received copy with a
 * reader built around a `TextInputFormat`. The assertions cover merged host locations, summed
 * length, the line sequence and the final progress.
 */
package cn.net.zalsaza.ydb.handle.combine;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A combined split of several text files, sent as a task would get it, reads every line of every
 * file in split order.
 */
public class YdbCombineRecordReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAllInnerSplitsInOrder() throws Exception {
		File a = tmp.newFile("a.txt");
		File b = tmp.newFile("b.txt");
		// The empty file gets a zero-length split between the two real ones, so the expected "[a1,
		// a2, b1]" shows that an inner split with no records does not end the read early.
		File empty = tmp.newFile("empty.txt");
		FileUtils.writeStringToFile(a, "a1\na2\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(b, "b1\n", StandardCharsets.UTF_8);
		JobConf conf = new JobConf();
		// Pointing the default file system at the local disk lets the file: URIs of the temp files
		// resolve without a cluster.
		conf.set("fs.defaultFS", "file:///");
		TextInputFormat format = new TextInputFormat();
		format.configure(conf);

		YdbCombineInputSplit split = new YdbCombineInputSplit();
		split.add(new FileSplit(new Path(a.toURI()), 0, a.length(), new String[] { "h1" }));
		split.add(new FileSplit(new Path(empty.toURI()), 0, 0, new String[] { "h2" }));
		split.add(new FileSplit(new Path(b.toURI()), 0, b.length(), new String[] { "h1" }));
		// The hosts given are h1, h2 and h1 again, yet the result is "[h1, h2]", so each host
		// appears only once in the combined locations.
		assertEquals("[h1, h2]", Arrays.toString(split.getLocations()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		split.write(new DataOutputStream(bytes));
		YdbCombineInputSplit received = new YdbCombineInputSplit();
		received.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The check runs on the received copy, so it also covers the length surviving
		// serialization: "a1\na2\n" is 6 bytes, "b1\n" is 3, the empty split adds 0, total 9.
		assertEquals(a.length() + b.length(), received.getLength());

		YdbCombineRecordReader<LongWritable, Text> reader = new YdbCombineRecordReader<LongWritable, Text>(conf,
				received, Reporter.NULL, format);
		LongWritable key = reader.createKey();
		Text value = reader.createValue();
		List<String> lines = new ArrayList<String>();
		while (reader.next(key, value)) {
			lines.add(value.toString());
		}
		reader.close();
		assertEquals("[a1, a2, b1]", lines.toString());
		// Once `next` has returned false, progress must be exactly 1.0 with zero tolerance, even
		// with a zero-length inner split in the list.
		assertEquals(1.0f, reader.getProgress(), 0.0f);
	}
}
