/*
 * Wraps a Hadoop FileSystem directory listing so that callers always get an array to iterate and
 * never null.
 */
package cn.net.zalsaza.ydb.ydbDirectory.editlog.util;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	public static Logger LOG = LoggerFactory.getLogger(FileUtil.class.getSimpleName());

	public static FileStatus[] listFiles(FileSystem fs, Path path) throws IOException {
		FileStatus[] fileStatuses = fs.listStatus(path);
		// A null listing is logged as an error and replaced by an empty array instead of being
		// thrown.
		if (fileStatuses == null) {
			LOG.error("Invalid directory or I/O error occurred for dir: " + path.toString());
			return new FileStatus[0];
		} else {
			return fileStatuses;
		}
	}
}
