/*
 * Writes comma-separated pass lines of the form plate,KKBH,JGSJ,JGSK,address for pairs of vehicles
 * that share each checkpoint and time. With arguments, args[0] sets the number of rounds and
 * args[1] names the HDFS output file. With no arguments it runs one round and prints to standard
 * output. The number of lines produced is printed at the end.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import cn.net.zalsaza.ydb.server.reader.kafka.demo.DemoUtils;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class YdbJiaotong {
	static long	yearMillis	= 365 * 24 * 3600 * 1000L;

	public static void main(String[] args) {
		try {

			DemoUtils rand = new DemoUtils();
			FSDataOutputStream writer = null;
			int times = 1;

			// When any argument is given, args[1] must also be present.
			if (args.length > 0) {
				times = Integer.parseInt(args[0]);
				Path out = new Path(args[1]);
				FileSystem hdfs = FileSystem.get(new Configuration());
				hdfs.mkdirs(out.getParent());
				writer = hdfs.create(out);
			}

			int total = 0;

			for (int i = 0; i < times; i++) {

				long time = (long) (System.currentTimeMillis() - Math.random() * yearMillis);

				String hphm1 = rand.getPlateNo();
				String hphm2 = rand.getPlateNo();
				int jksbbh = 100;
				// The value 100 doubles as a budget: each round emits at most 100 line pairs, so
				// at most 200 lines.
				int remainCounts = jksbbh;
				for (int src = 0; src < jksbbh; src++) {
					int kkbh = DemoUtils.rInt(100000);

					long offset = (long) (Math.random() * 1000 * 3600 * 24);

					String jgsj = DateFormat.get_yyyyMMddHHmm().format(new Date(time - offset));
					// JGSK holds only the hour of the same instant used for JGSJ.
					String jgsk = DateFormat.get_HH().format(new Date(time - offset));

					String addr1 = rand.xiaoqu();
					String addr2 = rand.xiaoqu();

					// about one in ten records gets a larger batch of repeated lines
					int counts = 2;
					if (Math.random() * 100 < 10)
						counts = 32;

					// The minimum is taken in double and then truncated. With counts = 2,
					// random*2+1 lies in [1,3), giving 1 or 2. With 32 it gives 1 to 32. Either
					// value is capped by the remaining budget, so the budget never goes below
					// zero.
					counts = (int) Math.min(Math.random() * counts + 1,
							remainCounts);
					remainCounts -= counts;

					for (int des = 0; des < counts; des++) {
						{

							StringBuffer buf = new StringBuffer();
							buf.append(hphm1);
							buf.append(",").append(kkbh);
							buf.append(",").append(jgsj);
							buf.append(",").append(jgsk);
							buf.append(",").append(addr1);

							total++;
							if (writer != null) {
								buf.append("\n");
								writer.write(buf.toString().getBytes("utf-8"));
							} else {
								System.out.println(buf.toString());
							}
						}

						{
							StringBuffer buf = new StringBuffer();
							buf.append(hphm2);
							buf.append(",").append(kkbh);
							buf.append(",").append(jgsj);
							buf.append(",").append(jgsk);
							buf.append(",").append(addr2);
							total++;
							if (writer != null) {
								buf.append("\n");
								writer.write(buf.toString().getBytes("utf-8"));
							} else {
								System.out.println(buf.toString());
							}
						}
					}
					// The round ends once the budget is used up, even before src reaches 100.
					if (remainCounts <= 0)
						break;
				}

			}
			// The total counts both lines of each pair.
			System.out.println(total);
			if (writer != null)
				writer.close();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
