package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.blockcache.AscModTimeFileComparator;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.LineReader;

/**
 * Reads the raw text queued under <ydb.reader.rawdata.hdfs.path>/<index><suffix>: whole files
 * moved there by /insert (ydbtxt_*) and split lists written by /insertdir (ydbsplit_*), each line
 * naming a byte range of a file with its table, partition and column layout. Lines go out in
 * batches of one range at a time, after the range's meta was handed to the parser. A file that is
 * done is renamed to ydbfinish_*.
 */
public class HdfsTxtDataReader implements RawDataReader {
	private static final Log LOG = LogFactory.getLog(HdfsTxtDataReader.class.getName());

	public static class PATH_Split {
		public String path;
		public long offset;
		public long len;
		public String partion;
		public String tablename;
		public String splitInfo;
		public String cols;
		public String exta;

		public PATH_Split(String path, long offset, long len, String partion, String tablename, String splitInfo, String cols,
				String exta) {
			this.path = path;
			this.offset = offset;
			this.len = len;
			this.partion = partion;
			this.tablename = tablename;
			this.splitInfo = splitInfo;
			this.cols = cols;
			this.exta = exta;
		}

		@Override
		public String toString() {
			return "PATH_Split [path=" + path + ", offset=" + offset + ", len=" + len + ", partion=" + partion + ", tablename="
					+ tablename + ", splitInfo=" + splitInfo + ", cols=" + cols + ", exta=" + exta + "]";
		}
	}

	/**
	 * A batch never spans two ranges: read stops at the end of the current range.
	 */
	private static final int BATCH_LINES = 1024;

	private FileSystem fs;
	private Path base;
	private Parser parser;

	private LinkedList<FileStatus> pendingFiles = new LinkedList<FileStatus>();
	private Path currentFile = null;
	private LinkedList<PATH_Split> pendingSplits = new LinkedList<PATH_Split>();

	private FSDataInputStream in = null;
	private LineReader lines = null;
	private long pos;
	private long end;
	private Text text = new Text();

	@Override
	public void init(String suffix, ConfigKVget cfg, int readerIndex, int readerCount) {
		this.fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		// readerIndex 2 with suffix "" gives <path>/2; each reader scans only its own directory.
		this.base = new Path(String.valueOf(cfg.get(UniqConfig.YDB_PARSER_CLASS_PATH)), readerIndex + suffix);
		LOG.info("HdfsTxtDataReader " + Utils.pathToString(base));
	}

	@Override
	public void setParser(Parser parser) {
		this.parser = parser;
	}

	@Override
	public List<Object> read() {
		ArrayList<Object> list = new ArrayList<Object>();
		try {
			// With nothing queued the caller gets an empty list after a second instead of a busy
			// loop.
			if (lines == null && !openNextSplit()) {
				Thread.sleep(1000);
				return list;
			}
			while (list.size() < BATCH_LINES) {
				String line = nextLine();
				if (line == null) {
					// The end of a range closes it; the next read opens the following range.
					closeSplit();
					break;
				}
				// Empty lines are dropped but have already moved pos on.
				if (!line.isEmpty()) {
					list.add(line);
				}
			}
		} catch (Throwable t) {
			// A range that cannot be read is given up, so one missing file does not stop the rest.
			LOG.error("read " + currentFile, t);
			HeartBeatRunTimeExceptions.reportException("HdfsTxtDataReader", t);
			closeSplit();
		}
		return list;
	}

	@Override
	public void close() {
		closeSplit();
	}

	/**
	 * Opens the next byte range, moving on to the next queued file (oldest first) when the
	 * current one has none left; false when nothing is queued.
	 */
	private boolean openNextSplit() throws IOException {
		// A loop, since a split list may hold no valid lines; such a file is renamed as finished
		// and the next one is taken.
		while (pendingSplits.isEmpty()) {
			if (currentFile != null) {
				Path done = new Path(currentFile.getParent(), "ydbfinish_" + currentFile.getName());
				// If the rename fails the file keeps its name, so a later scan queues it and reads
				// it again.
				if (fs.rename(currentFile, done)) {
					LOG.info("finish " + Utils.pathToString(currentFile));
				} else {
					LOG.error("finish rename failed " + Utils.pathToString(currentFile));
				}
				currentFile = null;
			}
			if (pendingFiles.isEmpty()) {
				// The directory is scanned only when the queue is empty, so new files wait until
				// all earlier ones are done.
				scan();
				if (pendingFiles.isEmpty()) {
					return false;
				}
			}
			FileStatus fst = pendingFiles.removeFirst();
			currentFile = fst.getPath();
			String name = currentFile.getName();
			if (name.startsWith("ydbtxt_")) {
				// A whole file carries no table or partition: the parser takes them from each line.
				pendingSplits.add(new PATH_Split(Utils.pathToString(currentFile), 0, fst.getLen(), null, null, null, "", "{}"));
			} else {
				pendingSplits.addAll(readSplitList(currentFile));
			}
			LOG.info("open " + Utils.pathToString(currentFile) + "," + pendingSplits.size());
		}
		PATH_Split split = pendingSplits.removeFirst();
		// The meta goes to the parser before any line of the range, so lines are read with this
		// range's table and layout.
		parser.setReaderMeta(split);
		in = fs.open(new Path(split.path));
		pos = split.offset;
		// Offset 100 and length 50 give end 150.
		end = split.offset + split.len;
		in.seek(pos);
		lines = new LineReader(in, UniqConfig.INSTANCE().ydbBuffer());
		// A range not at the start of its file skips its first line; the range before it reads
		// through the line that crosses the boundary.
		if (pos != 0) {
			pos += lines.readLine(text);
		}
		return true;
	}

	private String nextLine() throws IOException {
		// A line starting exactly at end still belongs to this range; the next range, whose offset
		// is that end, skips it as its first line.
		if (pos > end) {
			return null;
		}
		int size = lines.readLine(text);
		// LineReader returns 0 at the end of the file, which also ends a range that runs past it.
		if (size <= 0) {
			return null;
		}
		pos += size;
		return text.toString();
	}

	private void closeSplit() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Throwable t) {
			LOG.error("close " + currentFile, t);
		}
		in = null;
		lines = null;
	}

	private void scan() throws IOException {
		if (!fs.exists(base)) {
			return;
		}
		ArrayList<FileStatus> found = new ArrayList<FileStatus>();
		for (FileStatus fst : fs.listStatus(base)) {
			String name = fst.getPath().getName();
			// Finished files, renamed to ydbfinish_*, never match here and are not read again.
			if (fst.isFile() && (name.startsWith("ydbtxt_") || name.startsWith("ydbsplit_"))) {
				found.add(fst);
			}
		}
		FileStatus[] sorted = found.toArray(new FileStatus[found.size()]);
		// Oldest modification time first, so files are imported in arrival order.
		Arrays.sort(sorted, new AscModTimeFileComparator());
		pendingFiles.addAll(Arrays.asList(sorted));
	}

	/**
	 * Lines of path,offset,len,partion,tablename,splitInfo,cols,exta as InsertDirServlet writes
	 * them; the last five are URL-encoded.
	 */
	private List<PATH_Split> readSplitList(Path file) throws IOException {
		ArrayList<PATH_Split> splits = new ArrayList<PATH_Split>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// Limit -1 keeps trailing empty fields, so a line with an empty last column still
				// has eight.
				String[] cols = line.split(",", -1);
				// Columns beyond the eighth are ignored.
				if (cols.length < 8) {
					LOG.error("skip split line " + line);
					continue;
				}
				// A non-numeric offset or length throws out of openNextSplit; read catches it, and
				// the next call finds no splits and renames the list file as finished.
				splits.add(new PATH_Split(cols[0], Long.parseLong(cols[1]), Long.parseLong(cols[2]), decode(cols[3]),
						decode(cols[4]), decode(cols[5]), decode(cols[6]), decode(cols[7])));
			}
		} finally {
			reader.close();
		}
		return splits;
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "utf-8");
	}
}
