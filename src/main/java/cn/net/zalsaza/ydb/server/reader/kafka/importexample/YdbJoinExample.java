/*
 * Writes a join test file to the HDFS path args[1]: 13 fixed key,code lines, then args[0] lines of
 * the form key,"d" plus two concatenated rInt(100) draws.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class YdbJoinExample {
	@SneakyThrows
	public static void main(String[] args) {

		FileSystem hdfs = FileSystem.get(new Configuration());

		Path out = new Path(args[1]);

		hdfs.mkdirs(out.getParent());
		FSDataOutputStream writer = hdfs.create(out);
		
		
		int counts = Integer.parseInt(args[0]);
		

		{
			String data = "1,c33\n2,c33\n3,c33\n1,c34\n2,c34\n3,c34\n1,c22\n2,c22\n1,c23\n2,c23\n1,c11\n2,c12\n3,c13\n";
			writer.write(data.getBytes("utf-8"));
		}

		for (int i = 0; i < counts; i++) {
			// The key cycles every 100,000 lines; for example i = 100,001 gives 10,001 again.
			int a = 10000 + (i%100000);

			{
				String data = a + ",d" + DemoUtils.rInt(100) + ""
						+ DemoUtils.rInt(100) + "\n";

				writer.write(data.getBytes("utf-8"));
			}

		}

		writer.close();
	}
}
