/*
 * Static helpers shared by real-time directories. They cover lazily created pools and timers,
 * segment merging with a timeout, document counting, building an empty one-document RAM index or
 * reader, and deleting a committed directory's files. Each lazy getter creates its object under a
 * lock on the first call and returns that same instance afterwards. The empty-index helpers each
 * write one empty document, built from the schema with the project codecs, into a fresh
 * RamDirectory.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.FileSystem;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDirectorUtils {
	private static Object singletonLock = new Object();
	private static RealTimeDirectoryPools pools = null;
	/**
	 * The pools are created only once, under singletonLock, so every real-time task shares them.
	 */
	public static RealTimeDirectoryPools getPools()
	{
		synchronized (singletonLock)
		{
			if (null == pools)
			{
				pools = new RealTimeDirectoryPools();
			}
			return pools;
		}
	}
	static public Logger logger = LoggerFactory
			.getLogger("RealTimeDirectorUtils");

	/**
	 * Merges the given committed segments into fsd through IndexMerger with a timeout, using a
	 * MergerWriterConfig for toStage. Any failure is reported to the heartbeat, logged, and
	 * rethrown wrapped in an IOException, so the end log line appears only on success.
	 */
	public static void mergeSegments(String defaultDirName, String fromStage,
			IndexSchema schema, ArrayList<CommitState> segments,
			NamedWriter fsd, MergeStage toStage) throws IOException {

		// These starting values only affect the end log line, which combines them with the single
		// merge result by sum and max.
		long maxTxid = -2;
		int docCount = 0;
		MergerWriterConfig callback = new MergerWriterConfig(schema, toStage,
				segments, fsd);
		try {
			logger.info("####merger start####" + segments.size());
			MergeResult resultMerge = IndexMerger.mergeWithTimeout(
					defaultDirName, fromStage, schema, segments, fsd, callback);
			docCount += resultMerge.docCount;
			maxTxid = Math.max(maxTxid, resultMerge.maxVersion);
		} catch (Throwable e) {
			HeartBeatRunTimeWarnExceptions.reportException(
					"LuncenIndexMergerWithTimeout", e);
			logger.error("####merger####", e);
			throw new IOException(e);
		}
		logger.info("####merger end####" + segments.size() + ","
				+ fsd.getDirName() + ",numberDoc:" + docCount + ",txid:"
				+ maxTxid);

	}

	static private TimerPools slowPool = null;
	static private TimerPools deletePool = null;
	static private TimerPools cleanPool = null;
	static private TimerPools hdfsPool = null;
	static private TimerPools quickPool = null;
	static private Object timerLock = new Object();

	/**
	 * Opens a reader only to count live documents; on any failure it reports the error and returns
	 * -1, so -1 means the count is unknown, not a count.
	 */
	public static int countDocs(Directory dir)
	{
		try
		{
			DirectoryReader tempReader = DirectoryReader.open(dir);
			int c = tempReader.numDocs();
			tempReader.close();
			return c;
		}
		catch (Throwable e)
		{
			HeartBeatRunTimeWarnExceptions.reportException("validate", e);
			return -1; 
		}
	}
	
	/**
	 * Returns a RAM index holding exactly one document, made by LuceneDocBuilder.emptyDocument
	 * from the schema, after closing its writer.
	 */
	public static RamDirectory createEmptyDirectory(IndexSchema schema) throws IOException {
		RamDirectory directory = null;
		IndexWriter defaultWriter = null;
		IndexWriterConfig defaultConfig = new IndexWriterConfig(
				schema.getIndexAnalyzer());
		Ya100Codes.setCodes(defaultConfig);
		directory = new RamDirectory(null, null);
		defaultWriter = new IndexWriter(directory, defaultConfig);
		defaultWriter.addDocument(LuceneDocBuilder.emptyDocument(schema));
		defaultWriter.close();
		defaultWriter = null;
		return directory;
	}

	/**
	 * Builds the same one-document index as createEmptyDirectory but returns an open reader on it,
	 * and it logs at error level on every call.
	 */
	public static IndexReader openEmptyReader(IndexSchema schema) throws IOException {
		logger.error("open empty reader");
		RamDirectory directory = null;
		IndexWriter defaultWriter = null;
		IndexWriterConfig defaultConfig = new IndexWriterConfig(
				schema.getIndexAnalyzer());
		Ya100Codes.setCodes(defaultConfig);
		directory = new RamDirectory(null, null);
		defaultWriter = new IndexWriter(directory, defaultConfig);
		defaultWriter.addDocument(LuceneDocBuilder.emptyDocument(schema));
		defaultWriter.close();
		defaultWriter = null;
		IndexReader defaultReader = DirectoryReader.open(directory);
		return defaultReader;
	}
	
	
	/**
	 * Logs the same error-level line as openEmptyReader, then builds the same one-document
	 * directory as createEmptyDirectory.
	 */
	public static RamDirectory createEmptyDirectoryQuiet(IndexSchema schema) throws IOException {
		RamDirectory directory = null;
		IndexWriter defaultWriter = null;
		logger.error("open empty reader");
		IndexWriterConfig defaultConfig = new IndexWriterConfig(
				schema.getIndexAnalyzer());
		Ya100Codes.setCodes(defaultConfig);
		directory = new RamDirectory(null, null);
		defaultWriter = new IndexWriter(directory, defaultConfig);
		defaultWriter.addDocument(LuceneDocBuilder.emptyDocument(schema));
		defaultWriter.close();
		defaultWriter = null;
		return directory;
	}
	
	/**
	 * Tries to open dir. On any failure it reports and logs the error, then falls back to a reader
	 * over a fresh one-document empty index, so the caller still gets a reader unless building
	 * that fallback throws.
	 */
	public static IndexReader openReader(IndexSchema schema,
			Directory dir, boolean hasDocInDir) throws IOException {
		IndexReader defaultReader = null;
		try {
			logger.info("open reader " + dir.toString());
			defaultReader = DirectoryReader.open(dir);
			return defaultReader;
		} catch (Throwable e) {
			HeartBeatRunTimeWarnExceptions.reportException("openReader", e);
			logger.error("open reader error:" + dir.toString(), e);
		}
		RamDirectory directory = null;
		IndexWriter defaultWriter = null;
		IndexWriterConfig defaultConfig = new IndexWriterConfig(
				schema.getIndexAnalyzer());
		Ya100Codes.setCodes(defaultConfig);
		directory = new RamDirectory(null, null);
		defaultWriter = new IndexWriter(directory, defaultConfig);
		defaultWriter.addDocument(LuceneDocBuilder.emptyDocument(schema));
		defaultWriter.close();
		defaultWriter = null;
		defaultReader = DirectoryReader.open(directory);
		return defaultReader;
	}
	
	
	/**
	 * All five timer getters share timerLock, and each creates its TimerPools once, on the first
	 * call.
	 */
	public static TimerPools getQuickPool()
	{
		synchronized (timerLock)
		{
			if (null == quickPool)
			{
				quickPool = new TimerPools("realtime_getQuick");
			}
			return quickPool;
		}
	}

	public static TimerPools getSlowPool()
	{
		synchronized (timerLock)
		{
			if (null == slowPool)
			{
				slowPool = new TimerPools("realtime_getSlow");
			}
			return slowPool;
		}
	}

	public static TimerPools getDeletePool()
	{
		synchronized (timerLock)
		{
			if (null == deletePool)
			{
				deletePool = new TimerPools("realtime_getfordel");
			}
			return deletePool;
		}
	}

	public static TimerPools getCleanPool()
	{
		synchronized (timerLock)
		{
			if (null == cleanPool)
			{
				cleanPool = new TimerPools("realtime_getclean");
			}
			return cleanPool;
		}
	}

	public static TimerPools getHdfsPool()
	{
		synchronized (timerLock)
		{
			if (null == hdfsPool)
			{
				hdfsPool = new TimerPools("realtime_gethdfs");
			}
			return hdfsPool;
		}
	}

	/**
	 * Deletes a committed directory in up to three independent steps. First it deletes every
	 * listed file through the Directory API. Then, for HDFS-backed or block-file directories, it
	 * removes the whole path on the configured FileSystem. Each step catches its own failure and
	 * logs it at info level, so one failed step never stops the later ones.
	 */
	public static void deleteDirectory(CommitState state) {
		logger.info("deleteDirector:" + state.getDirectory().toString());
		try {
			String all[] = state.getDirectory().listAll();
			// If listAll returns null, file-by-file deletion is skipped.
			if (null != all)
				for (String one : all) {
					state.getDirectory().deleteFile(one);
				}
		} catch (Throwable e) {
			logger.info("m1.getDirectory().deleteFile:"
					+ state.getDirectory().toString());
		}
		try {
			if (state.getDirectory() instanceof HdfsDirectory) {
				HdfsDirectory hdfsDir = (HdfsDirectory) state.getDirectory();
				FileSystem fs = HadoopUtil.getFs(
						UniqConfig.INSTANCE().getConfCache());
				// Checks that the path exists first; the delete is recursive, so nested files are
				// removed too.
				if (fs.exists(hdfsDir.getPath()))
					fs.delete(hdfsDir.getPath(), true);
			}
		} catch (Throwable e) {
			logger.info("HdfsDirectory del "
					+ state.getDirectory().toString());
		}
		try {
			if (state.getDirectory() instanceof BlockFileDirectory) {
				BlockFileDirectory hdfsDir = (BlockFileDirectory) state
						.getDirectory();
				FileSystem fs = HadoopUtil.getFs(
						UniqConfig.INSTANCE().getConfCache());
				// For block-file directories, the path of the underlying HDFS directory is the one
				// removed.
				if (fs.exists(hdfsDir.getHdfsDirectory().getPath()))
					fs.delete(hdfsDir.getHdfsDirectory().getPath(), true);
			}
		} catch (Throwable e) {
			logger.info("BlockFileDirectory del "
					+ state.getDirectory().toString());
		}
	}	
}
