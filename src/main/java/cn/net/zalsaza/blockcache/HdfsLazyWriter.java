/*
 * Writes rows as delimited UTF-8 text lines to a file on the Hadoop file system. open runs only
 * while no writer exists: it creates the parent directory and a buffered writer. write formats
 * each row into a reused buffer and pushes its bytes. close closes the writer, drops it and logs
 * the elapsed time. All three are synchronized on the instance, so callers share one stream, and
 * write needs open to have run first.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.solr.common.params.SolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsLazyWriter extends LazyWriter {
	public static Logger log = LoggerFactory.getLogger("LazyWriterHdfs");
	BufferedHdfsWriter writer = null;
	SolrParams params;

	public HdfsLazyWriter(SolrParams params) {
		this.params = params;
	}

	/**
	 * The timer starts when the object is built, not in open, so the logged interval covers the
	 * writer's whole life.
	 */
	long startTime = MillisecondClock.CLOCK.now();
	String path = "";

	@Override
	@SneakyThrows
	public synchronized void open(Path path) {
		if (this.writer == null) {
			this.path = Utils.pathToString(path);
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE()
					.getConfCache());
			fs.mkdirs(path.getParent());

			this.writer = new BufferedHdfsWriter(fs, path,
					UniqConfig.INSTANCE().BufferSizeWrite());
		}
	}

	/**
	 * Reused across calls and cleared at the start of each write, which relies on all use
	 * happening under the object lock.
	 */
	final StringBuffer buff = new StringBuffer();

	@Override
	@SneakyThrows
	public synchronized void write(Object[] doc, String rowSeperator,
			String nullString) {
		buff.setLength(0);
		String tt = "";
		for (Object value : doc) {
			// Values are joined by rowSeperator with none before the first, and a null value
			// becomes nullString. For example, a row of "a", null, 3 with "," and "\N" gives
			// a,\N,3 followed by CRLF.
			buff.append(tt).append(value == null ? nullString : value);
			tt = rowSeperator;
		}
		buff.append("\r\n");
		byte[] bytes = buff.toString().getBytes("utf-8");
		this.writer.writeBytes(bytes, bytes.length);
	}

	@Override
	@SneakyThrows
	public synchronized void close() {
		if (this.writer != null) {
			this.writer.close();
			// Clearing the field makes a second close do nothing and lets a later open build a
			// fresh writer.
			this.writer = null;
			long interval = MillisecondClock.CLOCK.now() - startTime;
			log.info("close LazyWriterHdfs " + interval + "\t" + path + "\t"
					+ params.toString());
		}
	}
}
