package cn.net.zalsaza.ydb.utils;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small Hadoop helpers: file system lookup, configuration loading and copying, sizes and cleanup
 * of old files.
 */
public class HadoopUtil {
	public static Logger LOG = LoggerFactory.getLogger("HadoopUtil");

	private static final String[] SITE_FILES = new String[] { "core-site.xml", "hdfs-site.xml", "mapred-site.xml",
			"yarn-site.xml" };

	/**
	 * FileSystem.get without a throws clause; an IOException reaches the caller unchanged.
	 */
	@SneakyThrows
	public static FileSystem getFs(Configuration conf) {
		// FileSystem.get returns a cached instance shared by every caller with the same scheme,
		// authority and user. Closing it closes it for all of them.
		return FileSystem.get(conf);
	}

	/**
	 * A copy of conf for files written with their own replication; 0 or less keeps the copied
	 * setting.
	 */
	public static Configuration CopyAndSetRep(Configuration conf, int replication) {
		Configuration rtn = new Configuration(conf);
		if (replication > 0) {
			// For example, 2 gives files two replicas; 0 keeps whatever conf holds.
			rtn.setInt("dfs.replication", replication);
		}
		return rtn;
	}

	/**
	 * Adds the Hadoop site files found in dirs to conf, later dirs overriding earlier ones. A null
	 * conf is left alone.
	 */
	public static void grabConfiguration(String[] dirs, Configuration conf) {
		if (conf == null) {
			return;
		}
		// Configuration lets resources added later override earlier ones for keys not marked
		// final, so later dirs win, and within a dir later site files win.
		for (String dir : dirs) {
			for (String name : SITE_FILES) {
				File f = new File(dir, name);
				// A site file that is absent from a dir is skipped without a message.
				if (f.isFile()) {
					LOG.info("grabConfiguration " + f.getAbsolutePath());
					// Made absolute, so a relative dir is resolved against the working directory
					// at this moment.
					conf.addResource(new Path(f.getAbsolutePath()));
				}
			}
		}
	}

	/**
	 * Bytes under f, counting every file below a directory.
	 */
	public static Long duSize(FileSystem fs, Path f) throws IOException {
		// getLength is the logical size; replicas are not counted.
		return fs.getContentSummary(f).getLength();
	}

	/**
	 * Deletes, recursively, the direct children of dir whose name matches regex and that were last
	 * modified more than ageMs milliseconds ago. A missing dir is left alone.
	 */
	public static void cleanHistoryFile(FileSystem fs, Path dir, long ageMs, String regex) throws IOException {
		if (!fs.exists(dir)) {
			return;
		}
		// With ageMs 86400000, only entries older than one day go. One modified exactly at the
		// deadline is kept.
		long deadline = System.currentTimeMillis() - ageMs;
		for (FileStatus fst : fs.listStatus(dir)) {
			Path p = fst.getPath();
			// matches() must match the whole name, not just a part of it.
			if (fst.getModificationTime() < deadline && p.getName().matches(regex)) {
				LOG.info("cleanHistoryFile " + p);
				fs.delete(p, true);
			}
		}
	}
}
