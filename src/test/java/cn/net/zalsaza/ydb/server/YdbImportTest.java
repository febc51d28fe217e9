/*
 * Drives the import loop end to end against local stores. Each test writes a table schema, names a
 * reader class and `JsonPtynParser` under a source suffix in the shared config, then builds
 * `YdbImport` and calls `nextTuple` until the expected result shows or a deadline passes. Results
 * are read back by counting Lucene term-query hits across the real-time directory of each
 * partition. The Kafka test starts an embedded ZooKeeper and a single two-partition broker and
 * checks committed offsets. The text test lays out split and whole-file queue files in the
 * raw-data folder and waits for their finish markers.
 */
package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.blockcache.CreateTableServlet;
import cn.net.zalsaza.blockcache.IndexPaths;
import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.RealTimeDirectory;
import cn.net.zalsaza.blockcache.SchemaPaths;
import cn.net.zalsaza.ydb.server.reader.HdfsTxtDataReader;
import cn.net.zalsaza.ydb.server.reader.JsonPtynParser;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaDataReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.FileJournalManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Ingest as the reader thread drives it: a reader source named in the settings, read through
 * YdbImport.nextTuple into the real-time indexes of its partitions.
 */
public class YdbImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerCnxnFactory zk;
	private KafkaServerStartable broker;
	private ConfigKVget conf;

	@Before
	public void setUp() throws Exception {
		// Settings go into the config object returned by `UniqConfig`, the same object each test
		// later passes to `YdbImport`; the paths point at fresh temp folders for every test.
		conf = UniqConfig.INSTANCE().getStormconf();
		conf.set("ydb.hdfs.path", tmp.newFolder("ydb").getPath());
		conf.set(UniqConfig.YDB_PARSER_CLASS_PATH, tmp.newFolder("rawdata").getPath());
		// With the binlog on, the Kafka test later expects an edits directory under the partition
		// path.
		conf.set("ydb.realtime.binlog.usebinlog", "true");
		conf.set("ydb.realtime.kafka.timeout.sync.ms", "500");
	}

	@After
	public void tearDown() {
		// Only the Kafka test starts the broker and ZooKeeper, so both may be null here. The
		// broker is stopped and awaited before ZooKeeper is shut down.
		if (broker != null) {
			broker.shutdown();
			broker.awaitShutdown();
		}
		if (zk != null) {
			zk.shutdown();
		}
	}

	/**
	 * Binds an ephemeral loopback port, reads its number and closes the socket, so the number can
	 * be handed to a server that binds it itself.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * `buildSchemaXml` fills the buffer with the schema XML and returns the table name. The file
	 * is written under that table's schema path, with parent directories created first, and is
	 * then loaded back as an `IndexSchema`.
	 */
	private static IndexSchema createTable(String sql) throws Exception {
		StringBuffer sb = new StringBuffer();
		String table = CreateTableServlet.buildSchemaXml(sql, sb);
		File file = new File(SchemaPaths.schemaConfPath(table));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sb.toString().getBytes("UTF-8"));
		return IndexSchema.INSTANCE(SchemaPaths.pathPairFor(table));
	}

	private static RealTimeDirectory partition(IndexSchema schema, String table, String part) {
		// Opens the partition's real-time directory through the shared core cache in write mode,
		// and is used only by `count`.
		return SolrCoreCache.INSTANCE().getRealTime(IndexPaths.partPath(table, part, 0), schema, OPENTYPE.forwrite);
	}

	private static int count(IndexSchema schema, String table, String part, String field, String value) throws Exception {
		RealTimeDirectory dir = partition(schema, table, part);
		// `forceSync` runs before searching so the count includes documents the importer has
		// written to the directory.
		dir.forceSync();
		int n = 0;
		// Hits are summed over every searcher handle the directory returns, so documents spread
		// over several readers are all counted.
		for (IndexSearcherHandle handle : dir.getForSearch(true)) {
			n += new IndexSearcher(handle.openReader(false).getReader()).count(new TermQuery(new Term(field, value)));
		}
		return n;
	}

	/**
	 * Reads the group's committed offsets for partitions 0 and 1 and sums them, with a partition
	 * that has no commit counting as 0; ten records per partition make 20 once everything is
	 * committed.
	 */
	private static long committed(String bootstrap, String group, String topic) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", bootstrap);
		p.put("group.id", group);
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		KafkaConsumer<String, String> c = new KafkaConsumer<String, String>(p);
		try {
			long sum = 0;
			for (int i = 0; i < 2; i++) {
				OffsetAndMetadata om = c.committed(new TopicPartition(topic, i));
				sum += om == null ? 0 : om.offset();
			}
			return sum;
		} finally {
			c.close();
		}
	}

	@Test
	public void kafkaRecordsOfTwoPartitionsReachTheirIndexesAndOffsetsAreCommittedAfterTheLog() throws Exception {
		int zkPort = freePort();
		int kafkaPort = freePort();
		// The ZooKeeper port is fixed before startup because the broker's zookeeper.connect
		// setting needs it; 64 is the connection cap.
		zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 64);
		zk.startup(new ZooKeeperServer(tmp.newFolder("zk"), tmp.newFolder("zklog"), 2000));
		Properties bp = new Properties();
		bp.put("broker.id", "0");
		bp.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
		bp.put("zookeeper.connect", "127.0.0.1:" + zkPort);
		bp.put("log.dirs", tmp.newFolder("kafka").getPath());
		// Two partitions match the two partition numbers the producer writes to; with a single
		// broker the offsets topic must have a replication factor of 1.
		bp.put("num.partitions", "2");
		bp.put("offsets.topic.replication.factor", "1");
		bp.put("offsets.topic.num.partitions", "1");
		broker = KafkaServerStartable.fromProps(bp);
		broker.startup();
		String bootstrap = "127.0.0.1:" + kafkaPort;

		IndexSchema schema = createTable("create table kfk_trade (id string, grp string)");
		String topic = "ydb_import_test";
		Properties pp = new Properties();
		pp.put("bootstrap.servers", bootstrap);
		pp.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		pp.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(pp);
		// `i % 2` chooses both the Kafka partition and the table partition: even messages go to
		// partition 0 and "20240101", odd ones to 1 and "20240102". Ten messages of three rows
		// each make 30 rows per table partition.
		for (int i = 0; i < 20; i++) {
			String part = i % 2 == 0 ? "20240101" : "20240102";
			JSONObject msg = new JSONObject();
			msg.put("tablename", "kfk_trade");
			msg.put("ydbpartion", part);
			JSONArray list = new JSONArray();
			for (int k = 0; k < 3; k++) {
				list.put(new JSONObject().put("id", i + "_" + k).put("grp", part));
			}
			msg.put("list", list);
			// Waiting on each send's future puts all 20 records on the broker before the importer
			// starts.
			producer.send(new ProducerRecord<String, String>(topic, i % 2, String.valueOf(i), msg.toString())).get();
		}
		producer.close();

		// Every key carries the ".kfk" suffix that is passed to `YdbImport` below, tying reader,
		// parser, topic, servers and group to that source.
		conf.set(UniqConfig.YDB_READER_CLASS_KEY + ".kfk", KafkaDataReader.class.getName());
		conf.set(UniqConfig.YDB_PARSER_CLASS_KEY + ".kfk", JsonPtynParser.class.getName());
		conf.set("kafka.topic.kfk", topic);
		conf.set("bootstrap.servers.kfk", bootstrap);
		conf.set("kafka.group.kfk", "ydb_import_test_group");
		YdbImport importer = new YdbImport(".kfk", conf, 0, 1);

		// The loop checks results at most every 2 s, since each check syncs two directories and
		// opens a consumer; it stops when both partitions hold 30 rows and 20 offsets are
		// committed, or after 120 s.
		long deadline = System.currentTimeMillis() + 120000;
		long nextCheck = 0;
		boolean done = false;
		while (!done && System.currentTimeMillis() < deadline) {
			importer.nextTuple();
			if (System.currentTimeMillis() > nextCheck) {
				nextCheck = System.currentTimeMillis() + 2000;
				done = count(schema, "kfk_trade", "20240101", "grp", "20240101") == 30
						&& count(schema, "kfk_trade", "20240102", "grp", "20240102") == 30
						&& committed(bootstrap, "ydb_import_test_group", topic) == 20;
			}
		}
		assertEquals(30, count(schema, "kfk_trade", "20240101", "grp", "20240101"));
		assertEquals(30, count(schema, "kfk_trade", "20240102", "grp", "20240102"));
		// No row of the odd partition landed in the even one.
		assertEquals(0, count(schema, "kfk_trade", "20240101", "grp", "20240102"));
		// The last message is i = 19, k = 2; 19 is odd, so id "19_2" must appear exactly once in
		// "20240102".
		assertEquals(1, count(schema, "kfk_trade", "20240102", "id", "19_2"));
		assertEquals(20, committed(bootstrap, "ydb_import_test_group", topic));
		// The edits directory under partition 0 shows the binlog was written.
		assertTrue(new File(IndexPaths.partPath("kfk_trade", "20240101", 0), FileJournalManager.EDITS_DIR_NAME).isDirectory());
	}

	@Test
	public void splitRangesCutAnywhereReadEachLineOnceAndWholeFilesTakeTheirTableFromTheLine() throws Exception {
		IndexSchema schema = createTable("create table txt_trade (id string, grp string)");
		StringBuilder rows = new StringBuilder();
		// `starts[i]` is the offset of line i. Every character in these lines is ASCII, so
		// character offsets equal the UTF-8 byte offsets that the split ranges use.
		int[] starts = new int[50];
		for (int i = 0; i < 50; i++) {
			starts[i] = rows.length();
			rows.append(new JSONObject().put("id", "s" + i).put("grp", "split")).append("\n");
		}
		File data = tmp.newFile("rows.json");
		Files.write(data.toPath(), rows.toString().getBytes("UTF-8"));
		// One cut falls inside line 17, the other exactly on the start of line 33.
		long[] cuts = { 0, starts[17] + 3, starts[33], data.length() };

		// The queue folder "0.txt" sits under the configured raw-data path, and the split and
		// whole-file inputs are placed in it.
		File queue = new File(String.valueOf(conf.get(UniqConfig.YDB_PARSER_CLASS_PATH)), "0.txt");
		queue.mkdirs();
		StringBuilder splits = new StringBuilder();
		// Each split line holds the path, start, length (next cut minus this cut), then
		// URL-encoded partition, table, "-", an empty field and "{}", ending in CRLF.
		for (int c = 0; c < 3; c++) {
			splits.append(data.getPath()).append(",").append(cuts[c]).append(",").append(cuts[c + 1] - cuts[c]).append(",")
					.append(URLEncoder.encode("p_split", "utf-8")).append(",").append(URLEncoder.encode("txt_trade", "utf-8"))
					.append(",").append(URLEncoder.encode("-", "utf-8")).append(",,").append(URLEncoder.encode("{}", "utf-8"))
					.append("\r\n");
		}
		File splitFile = new File(queue, "ydbsplit_0_1");
		Files.write(splitFile.toPath(), splits.toString().getBytes("UTF-8"));
		StringBuilder whole = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			// Whole-file lines carry their table and partition in the envelope around `data`,
			// rather than in a split line.
			whole.append(new JSONObject().put("tablename", "txt_trade").put("ydbpartion", "p_txt")
					.put("data", new JSONObject().put("id", "t" + i).put("grp", "whole"))).append("\n");
		}
		File txtFile = new File(queue, "ydbtxt_rows_1");
		Files.write(txtFile.toPath(), whole.toString().getBytes("UTF-8"));
		splitFile.setLastModified(System.currentTimeMillis() - 60000);

		conf.set(UniqConfig.YDB_READER_CLASS_KEY + ".txt", HdfsTxtDataReader.class.getName());
		conf.set(UniqConfig.YDB_PARSER_CLASS_KEY + ".txt", JsonPtynParser.class.getName());
		YdbImport importer = new YdbImport(".txt", conf, 0, 1);
		long deadline = System.currentTimeMillis() + 60000;
		// For each queue file it has finished, the importer creates a "ydbfinish_" file with the
		// queue file's name after the prefix; the loop runs until both exist or 60 s pass.
		while (System.currentTimeMillis() < deadline
				&& !(new File(queue, "ydbfinish_ydbsplit_0_1").exists() && new File(queue, "ydbfinish_ydbtxt_rows_1").exists())) {
			importer.nextTuple();
		}
		assertTrue(new File(queue, "ydbfinish_ydbtxt_rows_1").exists());

		assertEquals(50, count(schema, "txt_trade", "p_split", "grp", "split"));
		for (int i = 0; i < 50; i++) {
			assertEquals("s" + i, 1, count(schema, "txt_trade", "p_split", "id", "s" + i));
		}
		assertEquals(5, count(schema, "txt_trade", "p_txt", "grp", "whole"));
		// Whole-file rows went to "p_txt" as their lines say, and none of them went into the split
		// partition.
		assertEquals(0, count(schema, "txt_trade", "p_split", "grp", "whole"));
	}
}
