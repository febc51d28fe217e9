package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.blockcache.SparkHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Process and host resources for the monitor page: file descriptors, threads, tasks killed on
 * timeout, shell command output and the disks of Spark's block manager.
 */
public class OSUtils {
	public static Logger LOG = LoggerFactory.getLogger("OSUtils");

	/**
	 * Counts for the whole process and is never reset.
	 */
	private static final AtomicLong killed = new AtomicLong(0);
	/**
	 * The key is the command text. The value is {time the run started in ms as Long, output
	 * String}.
	 */
	private static final ConcurrentHashMap<String, Object[]> cmdCache = new ConcurrentHashMap<String, Object[]>();

	/**
	 * Counts one task cancelled on timeout.
	 */
	public static void inckill() {
		killed.incrementAndGet();
	}

	/**
	 * [open file descriptors, max file descriptors, live threads, peak threads, tasks killed]; the
	 * descriptor counts are -1 where the JVM does not report them.
	 */
	public static long[] getStat() {
		// These stay -1 unless the OS bean is the Unix one.
		long openFd = -1;
		long maxFd = -1;
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof UnixOperatingSystemMXBean) {
			openFd = ((UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount();
			maxFd = ((UnixOperatingSystemMXBean) os).getMaxFileDescriptorCount();
		}
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		return new long[] { openFd, maxFd, threads.getThreadCount(), threads.getPeakThreadCount(), killed.get() };
	}

	/**
	 * Expects the five-element array that getStat() returns.
	 */
	public static String PrintStat(long[] st) {
		return "fd:" + st[0] + "/" + st[1] + ",thread:" + st[2] + "/" + st[3] + ",kill:" + st[4];
	}

	public static void getStat(Map<String, String> out) {
		long[] st = getStat();
		out.put("os_fd_open_lyn", String.valueOf(st[0]));
		out.put("os_fd_max_lyn", String.valueOf(st[1]));
		out.put("os_thread_lyn", String.valueOf(st[2]));
		out.put("os_thread_peak_lyn", String.valueOf(st[3]));
		out.put("os_kill_lyn", String.valueOf(st[4]));
	}

	/**
	 * The trimmed output (stdout and stderr) of shellCmd run by bash, e.g. "ulimit -n". A result is
	 * reused for cacheMs ms; a failure gives "" and is cached the same way.
	 */
	public static String getCmdInfo(String shellCmd, long cacheMs) {
		long now = System.currentTimeMillis();
		Object[] cached = cmdCache.get(shellCmd);
		// A cacheMs of zero or less never hits the cache, so the command runs on every call. Two
		// threads that miss at the same time both run it, and the last put wins.
		if (cached != null && now - (Long) cached[0] < cacheMs) {
			return (String) cached[1];
		}
		String rtn = "";
		try {
			// Stderr is merged into stdout, so one read loop drains both. The output is read to
			// the end before waitFor, so the child cannot block on a full pipe.
			Process p = new ProcessBuilder("bash", "-c", shellCmd).redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			in.close();
			p.waitFor();
			rtn = out.toString("UTF-8").trim();
		} catch (Throwable e) {
			LOG.error("getCmdInfo " + shellCmd, e);
		}
		// The entry keeps the start time, so a slow command uses up part of its own cacheMs. A
		// failure caches "" the same way.
		cmdCache.put(shellCmd, new Object[] { now, rtn });
		return rtn;
	}

	/**
	 * Free and total space, in MB, of the disk under each Spark block manager directory, e.g.
	 * "/tmp/blockmgr-1=20480/51200".
	 */
	public static String getBlockManager() {
		// Bytes per MB (1024 * 1024). Sizes are rounded down, e.g. 53687091200 bytes gives 51200.
		final long m = 1048576L;
		StringBuilder sb = new StringBuilder();
		for (String dir : SparkHelper.getBlockManagerDirs()) {
			File f = new File(dir);
			// The comma goes only between entries, so no directories gives "".
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(dir).append("=").append(f.getUsableSpace() / m).append("/").append(f.getTotalSpace() / m);
		}
		return sb.toString();
	}
}
