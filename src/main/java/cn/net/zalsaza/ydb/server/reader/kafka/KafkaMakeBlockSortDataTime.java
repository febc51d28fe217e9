/*
 * Writes a Hadoop file of random test rows, each a past timestamp and an int from 0 to 999. main
 * takes the row count from args[0], defaulting to 100, and the path from args[1], so both
 * arguments must be given. Each line is UTF-8 and ends with a newline, and the stream is closed
 * after the last row. The random helpers build card numbers, weighted value lists and random
 * picks.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.ArrayList;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class KafkaMakeBlockSortDataTime {
	
	
	
	public static int randomCard() {
		int v = (int) (Math.random() * 9999);
		if (v < 1000) {
			return 1000 + v;
		} else {
			return v;
		}
	}
	
	public static String[] makeRage(String[] s) {
		ArrayList<String> x = new ArrayList<String>();
		for (String line : s) {
			String[] temp = line.split(",");
			int num = 1;
			if (temp.length > 1) {
				num = Integer.parseInt(temp[1]);
			}
			for (int i = 0; i < num; i++) {
				x.add(temp[0]);
			}
		}
		return x.toArray(new String[x.size()]);
	}
	
	/**
	 * Repeats each entry's first comma field a random 0 to dis-1 times, so an entry can vanish; a
	 * dis of zero or less yields an empty array.
	 */
	public static String[] makeRage(int dis, String[] s) {
		ArrayList<String> x = new ArrayList<String>();
		for (String line : s) {
			String[] temp = line.split(",");
			int num = (int) (Math.random() * dis);
			for (int i = 0; i < num; i++) {
				x.add(temp[0].replace(',', ' '));
			}
		}
		return x.toArray(new String[x.size()]);
	}
	
	public static String randomGet(String[] c) {
		// Picks a uniformly random element; an empty array throws ArrayIndexOutOfBoundsException.
		int v = (int) (Math.random() * c.length);
		return c[v];
	}
	
	public static void main(String[] args) {
		try {
			
			Configuration conf = new Configuration();
			
			FileSystem fs = FileSystem.get(conf);
			Path p = new Path(args[1]);
			fs.mkdirs(p.getParent());
			FSDataOutputStream ot = fs.create(p);
			int datacount = 100;
			if (args.length > 0) {
				datacount = Integer.parseInt(args[0]);
			}
			for (int i = 0; i < datacount; i++) {
				// The offset before now is up to 10^13 ms, about 317 years.
				String rowkey = DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis() - (long) (Math.random() * 10000000000000L)));
				StringBuffer b = new StringBuffer();
				
				b.append("").append(rowkey);
				b.append(",").append((int) (Math.random() * 1000));
				ot.write((b.toString() + "\n").getBytes("utf-8"));
				
			}
			
			ot.close();
			
		} catch (Throwable e) {
			// Checked failures such as IOException leave main as they are, without being wrapped.
			throw sneakyThrow(e);
		}
	}
	
	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
