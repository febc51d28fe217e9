/*
 * Writes a file of random comma-separated test rows to a Hadoop file system. main takes the row
 * count from args[0], defaulting to 100, and the output path from args[1], so both arguments must
 * be given. It creates the parent directories, then writes one UTF-8 line per row: a random
 * double, a random float, a past timestamp and a random int. The static helpers produce random
 * card numbers, weighted value lists and random picks from an array.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;

import java.util.ArrayList;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class KafkaMakeBlockSortData {
	
	
	
	/**
	 * Returns a value from 1000 to 9998: draws below 1000 are shifted up, e.g. 42 becomes 1042, so
	 * 1000 to 1999 is twice as likely as any other thousand.
	 */
	public static int randomCard() {
		int v = (int) (Math.random() * 9999);
		if (v < 1000) {
			return 1000 + v;
		} else {
			return v;
		}
	}
	
	/**
	 * Expands entries of the form value,count into count copies of value, one copy when the count
	 * is missing; for example {"a,3","b"} gives a, a, a, b, and a non-numeric count throws
	 * NumberFormatException.
	 */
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
				// The offset is up to 10^13 ms, about 317 years, so the timestamps spread far into
				// the past.
				String rowkey = DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis() - (long) (Math.random() * 10000000000000L)));
				StringBuffer b = new StringBuffer();
				
				b.append("").append(Math.random() * 1000000);
				b.append(",").append((float) (Math.random() * 100000));
				b.append(",").append(rowkey);
				b.append(",").append((int) (Math.random() * 1000000000));
				ot.write((b.toString() + "\n").getBytes("utf-8"));
				
			}
			
			ot.close();
			
		} catch (Throwable e) {
			// Failures such as IOException leave main as they are, without being wrapped.
			throw sneakyThrow(e);
		}
	}
	
	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
