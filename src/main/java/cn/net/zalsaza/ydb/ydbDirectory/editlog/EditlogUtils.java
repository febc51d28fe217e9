package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;

public class EditlogUtils {

	/**
	 * Checksum verification is turned off on the returned file system before any read. The local
	 * file system is given raw: its checksummed form writes no partial chunk on hflush, so a log
	 * would stay empty until closed.
	 */
	public static FileSystem getFs() {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		fs.setVerifyChecksum(false);
		return fs instanceof LocalFileSystem ? ((LocalFileSystem) fs).getRaw() : fs;
	}

	@SneakyThrows
	public static boolean rename(String src, String dest) {
		FileSystem fs = getFs();
		return fs.rename(new Path(src), new Path(dest));
	}

	@SneakyThrows
	public static boolean exists(String path) {
		FileSystem fs = getFs();
		return fs.exists(new Path(path));
	}

	/**
	 * A missing path counts as already deleted and returns true; delete is recursive.
	 */
	@SneakyThrows
	public static boolean delete(String path) {
		FileSystem fs = getFs();
		if (fs.exists(new Path(path))) {
			return fs.delete(new Path(path), true);
		} else {
			return true;
		}

	}

	@SneakyThrows
	public static boolean mkdirs(String path) {
		FileSystem fs = getFs();
		return fs.mkdirs(new Path(path));
	}

	@SneakyThrows
	public static long length(String path) {
		FileSystem fs = getFs();
		return fs.getFileStatus(new Path(path)).getLen();
	}



}
