package cn.net.zalsaza.ydb.server;

import cn.net.zalsaza.blockcache.IndexPaths;
import cn.net.zalsaza.blockcache.RealTimeDirectory;
import cn.net.zalsaza.blockcache.SchemaPaths;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.RawDataReader;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.YdbParseItem;
import cn.net.zalsaza.ydb.server.reader.YdbRawDataReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;

/**
 * The ingest driver of one reader source: builds the reader and parser named by
 * ydb.reader.read.class / ydb.reader.parser.class (plus suffix), turns parsed rows into documents
 * of the partition's real-time index, and keeps the write-ahead log of readers that commit
 * offsets.
 */
public class YdbImport {
	private static final Log LOG = LogFactory.getLog(YdbImport.class.getName());

	/**
	 * Masking off the sign bit keeps the prefix non-negative, so it prints without the
	 * two's-complement form of a negative long.
	 */
	private static final String SEG_PREFIX = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
	private static final AtomicLong SEG_COUNTER = new AtomicLong(0);

	/**
	 * A process-wide unique id: a random prefix chosen at class load plus a running counter.
	 */
	public static String seg_uuid() {
		// incrementAndGet makes the first id end in _1. Ids are unique within this class load;
		// across processes only the random prefix keeps them apart.
		return SEG_PREFIX + "_" + SEG_COUNTER.incrementAndGet();
	}

	private static LogRate logIntervel = LogRatePool.get();
	private static LogRate logIntervelInvalid = LogRatePool.get();

	final String suffix;
	final int readerIndex;
	RawDataReader reader;
	Parser parser;

	/**
	 * Directories that took ahead-log writes since the last commitAllDirectoryLog.
	 */
	private final ConcurrentHashMap<String, RealTimeDirectory> uncommitted = new ConcurrentHashMap<String, RealTimeDirectory>();

	@SneakyThrows
	public YdbImport(String suffix, ConfigKVget conf, int readerIndex, int readerCount) {
		this.suffix = suffix;
		this.readerIndex = readerIndex;
		// A missing key becomes the text "null" through String.valueOf, so Class.forName fails and
		// the constructor throws.
		String readerClass = String.valueOf(conf.get(UniqConfig.YDB_READER_CLASS_KEY + suffix)).trim();
		String parserClass = String.valueOf(conf.get(UniqConfig.YDB_PARSER_CLASS_KEY + suffix)).trim();
		LOG.info("YdbImport " + suffix + "," + readerIndex + "@" + readerCount + ",reader:" + readerClass + ",parser:" + parserClass);
		// The parser is created and initialised before the reader, because the reader is handed
		// the ready parser below.
		this.parser = (Parser) Class.forName(parserClass).newInstance();
		this.parser.init(suffix, conf, readerIndex, readerCount);
		this.reader = (RawDataReader) Class.forName(readerClass).newInstance();
		// The Kafka readers start consuming inside init, so parser and import are set first.
		this.reader.setParser(this.parser);
		if (this.reader instanceof YdbRawDataReader) {
			((YdbRawDataReader) this.reader).setImport(this);
		}
		this.reader.init(suffix, conf, readerIndex, readerCount);
	}

	/**
	 * Reads one batch from the reader and adds its rows to the real-time indexes. Readers that
	 * keep an ahead log hand over results already logged, which only go to memory here; raw lines
	 * are parsed and added with their log entry.
	 */
	public void nextTuple() {
		List<Object> list = reader.read();
		if (list == null || list.isEmpty()) {
			return;
		}
		// Directories are looked up once per path within a batch; the map lives only for this
		// call.
		HashMap<String, RealTimeDirectory> dirs = new HashMap<String, RealTimeDirectory>();
		for (Object raw : list) {
			// Items that are already parse results skip the parser, so a row is never parsed
			// twice.
			YdbParse data = (raw instanceof YdbParse) ? (YdbParse) raw : parser.parse(raw);
			if (data == null || !data.isvalidate()) {
				if (logIntervelInvalid.allowlog()) {
					LOG.info("skip invalid " + suffix + ":" + raw);
				}
				continue;
			}
			for (YdbParseItem item : data.getData()) {
				try {
					RealTimeDirectory dir = directory(dirs, item);
					// Rows that failed in proceeAheadlog have no logged document, so they take the
					// addDocument branch and are logged here.
					if (data.isWriteAheadLog() && item.getDoclog() != null) {
						dir.addDocumentToMemory(item.getDoclog(), false);
					} else {
						dir.addDocument(toDocument(item));
					}
				} catch (Throwable t) {
					if (logIntervel.allowlog()) {
						LOG.error("addDocument " + suffix + ":" + item, t);
					}
					HeartBeatRunTimeExceptions.reportException("YdbImport", t);
				}
			}
		}
	}

	/**
	 * Writes every row of the parse result to its partition's ahead log only, keeps the logged
	 * document on the row and marks the result as logged. Returns the largest per-directory count
	 * of log entries since that directory's last commit.
	 */
	public long proceeAheadlog(YdbParse data) {
		long max = 0;
		if (data == null || !data.isvalidate()) {
			return max;
		}
		HashMap<String, RealTimeDirectory> dirs = new HashMap<String, RealTimeDirectory>();
		for (YdbParseItem item : data.getData()) {
			try {
				String path = pathOf(item);
				RealTimeDirectory dir = directory(dirs, item);
				YdbInputDocument doc = toDocument(item);
				// Keeps the largest count over the directories; counts 3 and 7 give 7.
				max = Math.max(max, dir.addDocumentWithTxid(doc));
				// The logged document is kept so nextTuple adds it to memory without logging it
				// again.
				item.setDoclog(doc);
				// A directory is registered only after its write succeeded; a row that throws adds
				// nothing here.
				uncommitted.put(path, dir);
			} catch (Throwable t) {
				if (logIntervel.allowlog()) {
					LOG.error("proceeAheadlog " + suffix + ":" + item, t);
				}
				HeartBeatRunTimeExceptions.reportException("YdbImport", t);
			}
		}
		// Set even when some rows failed; those rows keep no logged document.
		data.setWriteAheadLog(true);
		return max;
	}

	/**
	 * Syncs the ahead log of every directory written since the last call; the readers commit
	 * their offsets only after this returns.
	 */
	public void commitAllDirectoryLog(String info) {
		int count = 0;
		for (Map.Entry<String, RealTimeDirectory> e : uncommitted.entrySet()) {
			// The entry is removed before its log is synced, so a write that arrives during the
			// sync registers the directory again for the next commit.
			if (uncommitted.remove(e.getKey(), e.getValue())) {
				e.getValue().resetAndSyncLog();
				count++;
			}
		}
		LOG.info("commitAllDirectoryLog " + suffix + "," + count + "," + info);
	}

	private String pathOf(YdbParseItem item) {
		// The reader index is part of the path, so each reader writes its own directory for a
		// table partition.
		return IndexPaths.partPath(item.getTableName(), item.getPartion(), readerIndex);
	}

	private RealTimeDirectory directory(HashMap<String, RealTimeDirectory> dirs, YdbParseItem item) {
		String path = pathOf(item);
		RealTimeDirectory dir = dirs.get(path);
		if (dir == null) {
			IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(item.getTableName()));
			dir = SolrCoreCache.INSTANCE().getRealTime(path, schema, OPENTYPE.forwrite);
			dirs.put(path, dir);
		}
		return dir;
	}

	private static YdbInputDocument toDocument(YdbParseItem item) {
		// Two slots more than the row's fields, for the two fields added below.
		YdbInputDocument doc = new YdbInputDocument(item.getDoc().size() + 2);
		for (Map.Entry<String, ?> e : item.getDoc().entrySet()) {
			doc.setField(e.getKey(), e.getValue());
		}
		// Every document gets a fresh id, even when the same row is imported twice.
		doc.setField("y_seg_uuid_sny", seg_uuid());
		doc.setField("ydbsz_lyn", item.getDatasize());
		return doc;
	}
}
