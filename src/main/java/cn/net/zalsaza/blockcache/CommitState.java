package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import com.alipay.bluewhale.core.utils.FinalizeThreads;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One index segment of a real-time directory (a doclist or buffer index, a RAM segment or a disk
 * segment directory) with the highest txid it holds as its version. commit() stores the version and
 * timestamp in the segment's own directory, so a disk segment reloads them.
 */
public class CommitState {
	public static Logger logger = LoggerFactory.getLogger("CommitState");
	/**
	 * Written last by commit(); a segment directory without it never finished.
	 */
	public static String COMMIT_FILE = "ydb_commit";
	private static AtomicLong instanceCounter = new AtomicLong(0);

	private final String description;
	private final String dirName;
	private final IndexSchema schema;
	private final Directory directory;
	/**
	 * Taken from a process-wide counter, so two objects for the same directory get different ids.
	 */
	private final long instanceId = instanceCounter.incrementAndGet();
	/**
	 * -1 until setVersion or readCommit sets it.
	 */
	private long version = -1;
	private IndexSearcherHandle readerHolder = null;
	private final AtomicBoolean deleted = new AtomicBoolean(false);

	/**
	 * Construction time until readCommit loads the stored one.
	 */
	public long timestamp = MillisecondClock.CLOCK.now();
	public StorageType storageType;
	public long priority;

	public CommitState(String description, String dirName, IndexSchema schema, Directory directory) {
		this.description = description;
		this.dirName = dirName;
		this.schema = schema;
		this.directory = directory;
	}

	public Directory getDirectory() {
		return directory;
	}

	public String getDirName() {
		return dirName;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	/**
	 * Bytes of all files in the directory, the commit file included.
	 */
	@SneakyThrows
	public long getSize() {
		// @SneakyThrows lets an IOException from listAll or fileLength escape unchecked.
		long total = 0;
		for (String name : directory.listAll()) {
			total += directory.fileLength(name);
		}
		return total;
	}

	public long fileLength() {
		return getSize();
	}

	/**
	 * Records version and timestamp in the commit file, replacing an older one.
	 */
	public void commit() throws IOException {
		// createOutput must not meet an existing file, so an older commit file is removed first.
		if (Arrays.asList(directory.listAll()).contains(COMMIT_FILE)) {
			directory.deleteFile(COMMIT_FILE);
		}
		IndexOutput out = directory.createOutput(COMMIT_FILE, IOContext.DEFAULT);
		try {
			// Sixteen bytes: version then timestamp, 8 bytes each; readCommit reads them in this
			// order.
			out.writeLong(version);
			out.writeLong(timestamp);
		} finally {
			out.close();
		}
	}

	/**
	 * Loads version and timestamp from the commit file; false when the segment was never committed.
	 */
	boolean readCommit() throws IOException {
		// Without the file, version and timestamp stay unchanged.
		if (!Arrays.asList(directory.listAll()).contains(COMMIT_FILE)) {
			return false;
		}
		IndexInput in = directory.openInput(COMMIT_FILE, IOContext.READONCE);
		try {
			version = in.readLong();
			timestamp = in.readLong();
		} finally {
			in.close();
		}
		return true;
	}

	/**
	 * One handle per segment; its key is unique to this object, so a segment loaded again never
	 * meets readers cached for an earlier copy.
	 */
	public synchronized IndexSearcherHandle getReaderHolder() {
		if (readerHolder == null) {
			// Example: description /a with dirName /a/ydbindex_1 keeps the dirName; dirName ram1
			// becomes /a/ram1.
			String key = dirName.startsWith(description) ? dirName : description + "/" + dirName;
			readerHolder = new IndexSearcherHandle(description, description, directory, key + "@" + instanceId, schema);
		}
		return readerHolder;
	}

	/**
	 * Drops the cached readers; a RAM directory is closed to give its memory back. Runs once, however
	 * often the delete queues call it; the files of a disk segment are removed by the caller.
	 */
	public void delete() {
		// compareAndSet lets exactly one caller through.
		if (!deleted.compareAndSet(false, true)) {
			return;
		}
		logger.info("delete " + describe());
		// Read under the same monitor getReaderHolder sets it under.
		synchronized (this) {
			if (readerHolder != null) {
				readerHolder.clean();
			}
		}
		if (directory instanceof RamDirectory) {
			((RamDirectory) directory).close();
		}
	}

	public String describe() {
		return dirName + "@" + storageType + ",v:" + version + ",ts:" + timestamp;
	}

	/**
	 * The cached readers of a segment nobody holds any more are dropped on the finalize pool.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		IndexSearcherHandle holder = readerHolder;
		// Skipped when delete already cleaned the holder; the cleanup runs on the FinalizeThreads
		// pool, not on the finalizer thread.
		if (holder != null && !deleted.get()) {
			FinalizeThreads.getPool().execute(new DirectoryFinalizeTask(this, holder));
		}
	}
}
