/*
 * Groups the splits of a wrapped FileInputFormat into fewer combined splits sized to the cluster.
 * getSplits reads executor, core, partition and parallelism counts from SplitPlanner and sets min
 * and max split sizes, derived from the total input size, on a copy of the job config. It then
 * asks the wrapped format for splits, sorts them by length and deals them round-robin into
 * YdbCombineInputSplit buckets. getRecordReader rebuilds the wrapped format from the same config
 * key and reads a combined split through YdbCombineRecordReader.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.handle.combine.YdbCombineInputSplit;
import cn.net.zalsaza.ydb.handle.combine.YdbCombineRecordReader;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.SplitPlanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class YdbCombineInputFormat<K extends WritableComparable, V extends Writable>
		implements InputFormat<K, V> {
	private static Logger LOG = Logger.getLogger("YdbCombineInputFormat");
	/**
	 * Config key holding the class name of the wrapped input format; getInputformat falls back to
	 * TextInputFormat when it is unset.
	 */
	public static String RAW_INPUT_FORMAT = "ydb.combine.input.format.raw.format";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public FileInputFormat<K, V> getInputformat(JobConf conf) {
		try {
			String className = conf.get(RAW_INPUT_FORMAT,
					TextInputFormat.class.getName());
			if (className != null) {
				try {
					FileInputFormat ret = (FileInputFormat) Class
							.forName(className).newInstance();
					// Only TextInputFormat gets configure with the job config. Any other class is
					// used as newly constructed.
					if (ret instanceof TextInputFormat) {
						((TextInputFormat) ret).configure(conf);
					}
					return ret;
				} catch (Throwable e) {
					throw new IOException(e);
				}
			} else {

				throw new IOException(RAW_INPUT_FORMAT + " has not set ");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public InputSplit[] getSplits(JobConf conf, int numSplits) {
		try {
			SplitPlanner.configureJobConf(conf);
			int executor = SplitPlanner.getExecutorNum(conf);
			// The core count is capped by the configured executor-core maximum before it feeds the
			// split arithmetic.
			int cores = Math.min(SplitPlanner.getCoreNum(conf), UniqConfig
					.INSTANCE().Ya100ExecutorCoresMax());
			int parition = SplitPlanner.getPartitionNum(conf);
			int every = SplitPlanner.getIndexParallelism(conf);
			int every_real = every;
			// Size settings go on this copy, so the caller's JobConf keeps its own split sizes.
			JobConf nconf = new JobConf(conf);
			// In fixed-number mode the target is eight times the product. For 4 executors, 2 cores
			// and parallelism 3 that is 192 instead of 24.
			if (SplitPlanner.isMustFixnum(conf)) {
				numSplits = executor * cores * every_real * 8;
			} else {
				numSplits = executor * cores * every_real;
				every_real = every;
			}
			long totalsize = 0;
			long persize = 0;
			if (numSplits > 0) {

			} else {
				// A zero or negative product, from any zero count, stops planning before the
				// division by numSplits below.
				throw new IOException("split<=0");
			}
			Path[] paths = FileInputFormat.getInputPaths(conf);
			FileSystem fs = FileSystem.get(conf);
			for (Path p : paths) {
				totalsize += HadoopUtil.duSize(fs, p);
			}
			long min = 500L * 1024L;
			// min is 512000 bytes, so each split targets at least 1536000 bytes. For 240000000
			// bytes over 24 splits, persize is 10000000.
			persize = Math.max(totalsize / numSplits,  3L * min);
			// With persize 10000000, the max split size becomes 11024000 and the min sizes
			// 10512000, so the wrapped format yields splits near the target.
			nconf.setLong("mapred.max.split.size", persize + min * 2);
			nconf.setLong(
					"mapreduce.input.fileinputformat.split.maxsize",
					persize + min * 2);
			nconf.setLong("mapred.min.split.size", persize + min);
			nconf.setLong(
					"mapreduce.input.fileinputformat.split.minsize",
					persize + min);
			nconf.setLong(
					"mapreduce.input.fileinputformat.split.minsize",
					persize + min);
			nconf.setLong(
					"mapreduce.input.fileinputformat.split.minsize.per.node",
					persize + min);
			nconf.setLong(
					"mapreduce.input.fileinputformat.split.minsize.per.rack",
					persize + min);
			nconf.setLong(
					"mapred.min.split.size.per.node",
					persize + min);
			nconf.setLong(
					"mapred.min.split.size.per.rack",
					persize + min);
			
			int total_core = executor * cores * every_real;
			// The partition count divides the total core count, and one is added when there is a
			// remainder. For 24 cores and 5 partitions that gives 4, then 5.
			Integer max_core = Math.max(total_core / parition, 1);
			if (total_core % parition != 0) {
				max_core++;
			}
			FileInputFormat<K, V> inputFormat = getInputformat(conf);
			InputSplit[] allsplits = inputFormat.getSplits(nconf, numSplits);
			// Splits are ordered smallest first. A split whose length cannot be read sorts as 0.
			Arrays.sort(allsplits, new Comparator<InputSplit>() {
				@Override
				public int compare(InputSplit o1, InputSplit o2) {
					long l1 = 0;
					try {
						l1 = o1.getLength();
					} catch (IOException e) {
					}

					long l2 = 0;
					try {
						l2 = o2.getLength();
					} catch (IOException e) {
					}

					return l1 > l2 ? 1 : l1 < l2 ? -1 : 0;
				}
			});
			// There are never more buckets than wrapped splits. When the wrapped format returns no
			// splits, no buckets are made and an empty array is returned.
			YdbCombineInputSplit[] splits = new YdbCombineInputSplit[Math.min(
					max_core, allsplits.length)];
			for (int i = 0; i < splits.length; i++) {
				splits[i] = new YdbCombineInputSplit();
			}

			int spid = 0;
			// Round-robin dealing in ascending size order spreads large and small splits. With 7
			// splits and 3 buckets, bucket 0 gets the 1st, 4th and 7th.
			for (InputSplit s : allsplits) {
				splits[spid].add(s);
				spid += 1;
				if (spid >= splits.length) {
					spid = 0;
				}
			}
			// Bucket lengths are gathered only for the log line.
			List<Long> ll = new ArrayList<Long>();
			for (YdbCombineInputSplit sp : splits) {
				ll.add(sp.getLength());
			}

			LOG.info("ya100 combine  split:" + numSplits + "@" + max_core + "@"
					+ total_core + "," + "persize:" + persize + ",totalsize:"
					+ totalsize + "," + splits.length + "@" + allsplits.length
					+ "," + inputFormat.getClass().getName() + ",len:" + ll.toString());
			return splits;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public RecordReader<K, V> getRecordReader(InputSplit split, JobConf conf,
                                              Reporter reporter) {
		// Only splits made by getSplits above can be passed here; any other split type fails the
		// cast.
		YdbCombineInputSplit cs = (YdbCombineInputSplit) split;
		return new YdbCombineRecordReader<K, V>(conf, cs, reporter,
				getInputformat(conf));
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
