/*
 * Starts an embedded ZooKeeper and a Kafka broker on local ports, creates four two-partition
 * topics, writes the reader settings into YdbServerFixture.siteExtra and starts the server, then
 * creates the table ingest_t over HTTP. Tests feed rows through Kafka producers, files and HTTP
 * calls, each into its own partition of the table, then poll countBy until the wanted counts
 * appear or a timeout passes. The static bootstrap address is set in start before reader() writes
 * it into the settings.
 */
package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.blockcache.GroupByTermValue;
import cn.net.zalsaza.blockcache.GroupbyTopNResult;
import cn.net.zalsaza.blockcache.ResultAggregator;
import cn.net.zalsaza.blockcache.SqlQueryParser;
import cn.net.zalsaza.blockcache.WorkerRequestHandler;
import cn.net.zalsaza.ydb.server.reader.FileSplitParser;
import cn.net.zalsaza.ydb.server.reader.HdfsTxtDataReader;
import cn.net.zalsaza.ydb.server.reader.JsonPtynParser;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaByteDataReader;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaDataReader;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaDataReaderBackUp;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kafka.admin.AdminUtils;
import kafka.server.KafkaServerStartable;
import kafka.utils.ZkUtils;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ingest jobs of the started program: Kafka readers named in ydb.reader.list, files handed over
 * by /insert and /insertdir, and the system log sent to its topic and read back into y_system_log.
 * The rows are counted by the engine's worker request path, which runs behind the licence gate.
 */
public class IngestJobsTest {
	static final String TABLE = "ingest_t";
	static String bootstrap;

	@BeforeClass
	public static void start() throws Exception {
		File kdir = Files.createTempDirectory("ingestkafka").toFile();
		// Port 0 lets ZooKeeper take a free port, read back by getLocalPort; 64 is the limit of
		// client connections.
		ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 64);
		zk.startup(new ZooKeeperServer(new File(kdir, "zk"), new File(kdir, "zk"), 2000));
		String zkConnect = "127.0.0.1:" + zk.getLocalPort();
		Properties bp = new Properties();
		// The broker port is chosen ahead of startup because the listeners setting has to name it.
		int kafkaPort = YdbServerFixture.freePort();
		bp.put("broker.id", "0");
		bp.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
		bp.put("zookeeper.connect", zkConnect);
		bp.put("log.dirs", new File(kdir, "logs").getPath());
		bp.put("num.partitions", "2");
		// A single broker can hold the group offsets topic only with replication factor 1.
		bp.put("offsets.topic.replication.factor", "1");
		bp.put("offsets.topic.num.partitions", "1");
		KafkaServerStartable.fromProps(bp).startup();
		bootstrap = "127.0.0.1:" + kafkaPort;
		ZkUtils zkUtils = ZkUtils.apply(zkConnect, 30000, 30000, false);
		for (String topic : new String[] { "ingest_json", "ingest_byte", "ingest_bak", "ingest_syslog" }) {
			// Every topic gets 2 partitions and 1 replica before any reader starts.
			AdminUtils.createTopic(zkUtils, topic, 2, 1, new Properties());
		}
		zkUtils.close();

		// The start delay is 0 seconds; ydb_syslog is not in the reader list but is switched on by
		// its own setting below.
		StringBuilder site = new StringBuilder("ydb.reader.rawdata.start.delay.secs: 0\nydb.reader.list: \"kjson,kbyte,kbak,txt,tjson\"\n");
		reader(site, "kjson", KafkaDataReader.class, JsonPtynParser.class, "ingest_json");
		reader(site, "kbyte", KafkaByteDataReader.class, JsonPtynParser.class, "ingest_byte");
		reader(site, "kbak", KafkaDataReaderBackUp.class, JsonPtynParser.class, "ingest_bak");
		// Only kbak gets a ZooKeeper address, as its ConsumerGroup connects through ZooKeeper; the
		// other Kafka readers use bootstrap.servers.
		site.append("kafka.zookeeper.kbak: \"" + zkConnect + "\"\n");
		// File readers get no topic; txt splits lines with FileSplitParser while tjson parses JSON
		// lines.
		reader(site, "txt", HdfsTxtDataReader.class, FileSplitParser.class, null);
		reader(site, "tjson", HdfsTxtDataReader.class, JsonPtynParser.class, null);
		site.append("ydb.reader.ydb_syslog: \"true\"\n");
		reader(site, "ydb_syslog", KafkaDataReader.class, JsonPtynParser.class, "ingest_syslog");
		// The extra settings must be in place before the fixture starts the server.
		YdbServerFixture.siteExtra = site.toString();
		YdbServerFixture.start();
		String made = YdbServerFixture.http("/createtable?sql="
				+ URLEncoder.encode("create table " + TABLE + " (id string, grp string)", "utf-8"));
		// The answer must name the created table.
		assertTrue(made, made.contains(TABLE));
	}

	/**
	 * Appends quoted "key.name: value" lines for the reader and parser classes and, for Kafka
	 * readers, topic, bootstrap servers and group ingest_<name>; bootstrap must already be set.
	 */
	static void reader(StringBuilder site, String name, Class<?> reader, Class<?> parser, String topic) {
		site.append("ydb.reader.read.class." + name + ": \"" + reader.getName() + "\"\n");
		site.append("ydb.reader.parser.class." + name + ": \"" + parser.getName() + "\"\n");
		if (topic != null) {
			site.append("kafka.topic." + name + ": \"" + topic + "\"\nbootstrap.servers." + name + ": \"" + bootstrap + "\"\n");
			site.append("kafka.group." + name + ": \"ingest_" + name + "\"\n");
		}
	}

	/** Counts of the table's rows per value of the field, by the worker request path of the engine. */
	@SuppressWarnings("unchecked")
	static Map<String, Long> countBy(String table, String partition, String field) {
		SqlQueryParser parser = new SqlQueryParser(true);
		// The limit of 0,100 lets up to 100 groups come back; 1L is passed with the statement.
		parser.parseSql("select " + field + ", count(*) from " + table + " where ydbpartion='" + partition + "' group by "
				+ field + " limit 0,100", 1L);
		ModifiableSolrParams params = parser.toSolrParams();
		// method, stage and a new random crc key on each call complete the worker parameters.
		params.set("method", "groupby");
		params.set("stage", "stage1");
		params.set("mdrill.crc.key.set", UUID.randomUUID().toString());
		// The parameter map is serialized, handled by the worker path with two null arguments, and
		// the answer deserialized into a map.
		Map<String, Object> answer = (Map<String, Object>) Utils.deserialize(WorkerRequestHandler.handleRequest(null, null,
				Utils.serialize(params.getMap())));
		// A code other than "0" fails with the error message shown.
		assertEquals(String.valueOf(answer.get("errormsg")), "0", String.valueOf(answer.get("code")));
		GroupbyTopNResult result = ResultAggregator.toResult((HashMap<String, Object>) answer.get("data"));
		Map<String, Long> counts = new HashMap<String, Long>();
		for (GroupByTermValue r : result.records) {
			// The first group value maps to its count.
			counts.put(r.getString(0), r.getCount());
		}
		return counts;
	}

	static Map<String, Long> awaitCount(String table, String partition, String field, String value, long want)
			throws Exception {
		Map<String, Long> counts = null;
		// Polls every 2 seconds for up to 150 seconds; the sleep is in the update step, so the
		// first check is immediate, and the last counts are returned even when the wanted count
		// never appears, so the caller's assertion shows them.
		for (long end = System.currentTimeMillis() + 150000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
			counts = countBy(table, partition, field);
			Long n = counts.get(value);
			// At least want, so extra rows from re-reads also end the wait.
			if (n != null && n >= want) {
				break;
			}
		}
		return counts;
	}

	/**
	 * Each record names the table and partition and lists two rows whose grp is the partition, so
	 * 10 records give 20 rows with ids such as kjson0_0 and kjson0_1.
	 */
	static void send(String topic, String partition, int records) throws Exception {
		Properties pp = new Properties();
		pp.put("bootstrap.servers", bootstrap);
		pp.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		pp.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(pp);
		for (int i = 0; i < records; i++) {
			JSONObject msg = new JSONObject().put("tablename", TABLE).put("ydbpartion", partition);
			JSONArray list = new JSONArray();
			for (int k = 0; k < 2; k++) {
				list.put(new JSONObject().put("id", partition + i + "_" + k).put("grp", partition));
			}
			msg.put("list", list);
			// i % 2 alternates partitions 0 and 1 so both partitions are read; get() waits for
			// each send.
			producer.send(new ProducerRecord<String, String>(topic, i % 2, String.valueOf(i), msg.toString())).get();
		}
		// A malformed record goes last on partition 0; the exact count of 20 checks that it adds
		// no row.
		producer.send(new ProducerRecord<String, String>(topic, 0, "bad", "{not json")).get();
		producer.close();
	}

	@Test
	public void kafkaReadersOfTheReaderListFeedTheIndexAndTheirLagShowsOnTheMonitorPage() throws Exception {
		// Ten records per topic make 20 rows in each partition.
		send("ingest_json", "kjson", 10);
		send("ingest_byte", "kbyte", 10);
		send("ingest_bak", "kbak", 10);
		for (String part : new String[] { "kjson", "kbyte", "kbak" }) {
			Map<String, Long> counts = awaitCount(TABLE, part, "grp", part, 20);
			// the ZooKeeper consumer of the backup reader re-reads records not yet committed when its
			// group rebalances (at least once)
			assertTrue(part + " " + counts, part.equals("kbak") ? counts.get(part) >= 20 : counts.get(part) == 20);
			// Only the group value equal to the partition may appear.
			assertEquals(1, counts.size());
		}
		String page = "";
		// Polls the monitor page for up to 60 seconds until lag lines of the two topics appear;
		// kbak's topic is not waited for.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
			page = YdbServerFixture.http("/monitor");
			if (page.contains("ingest_json:") && page.contains("ingest_byte:")) {
				break;
			}
		}
		assertTrue(page, page.contains("ingest_json:") && page.contains("ingest_byte:"));
		// the engine's own query path stays behind the licence gate
		String refused = YdbServerFixture.http("/sql?sql=" + URLEncoder.encode("select count(*) from " + TABLE
				+ " where ydbpartion='kjson'", "utf-8"));
		// The refused /sql answer must carry the code "335".
		assertTrue(refused, refused.contains("335"));
	}

	@Test
	public void filesOfInsertAndInsertdirReachTheIndex() throws Exception {
		// Files sit under the fixture directory: 30 lines in d/a.txt and 2 in d/sub/b.txt.
		File in = new File(YdbServerFixture.dir, "infiles");
		new File(in, "d/sub").mkdirs();
		StringBuilder a = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			a.append("a" + i + "|fdir\n");
		}
		Files.write(new File(in, "d/a.txt").toPath(), a.toString().getBytes("UTF-8"));
		Files.write(new File(in, "d/sub/b.txt").toPath(), "b0|fdir\nb1|fdir\n".getBytes("UTF-8"));
		// splitInfo is the escaped pipe pattern; hdfsdir names directory d, so a count of 32 needs
		// the sub directory read too.
		String answer = YdbServerFixture.http("/insertdir?reader=txt&tablename=" + TABLE + "&partion=fdir&splitInfo="
				+ URLEncoder.encode("\\|", "utf-8") + "&hdfsdir=" + URLEncoder.encode(new File(in, "d").getPath(), "utf-8"));
		// The answer's error array must be empty.
		assertTrue(answer, new JSONObject(answer.trim()).getJSONArray("error").length() == 0);
		Map<String, Long> counts = awaitCount(TABLE, "fdir", "grp", "fdir", 32);
		// Exactly 30 + 2 = 32 rows.
		assertEquals(String.valueOf(counts), Long.valueOf(32), counts.get("fdir"));

		// /insert hands whole files, whose lines name their own table and partition
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			// Each line holds its row as a single "data" object rather than a list.
			c.append(new JSONObject().put("tablename", TABLE).put("ydbpartion", "fins")
					.put("data", new JSONObject().put("id", "c" + i).put("grp", "fins"))).append("\n");
		}
		Files.write(new File(in, "c.txt").toPath(), c.toString().getBytes("UTF-8"));
		answer = YdbServerFixture.http("/insert?taskid=1.tjson&hdfsfile=" + URLEncoder.encode(new File(in, "c.txt").getPath(), "utf-8"));
		// The answer's list holds one entry for the one file.
		assertEquals(answer, 1, new JSONObject(answer.trim()).getJSONArray("list").length());
		counts = awaitCount(TABLE, "fins", "grp", "fins", 3);
		assertEquals(String.valueOf(counts), Long.valueOf(3), counts.get("fins"));
	}

	@Test
	public void systemAndSqlLogRowsGoThroughTheirTopicIntoTheSystemLogTable() throws Exception {
		// a query makes an SQL log row, the worker heartbeat makes system rows
		countBy(TABLE, "kjson", "grp");
		Map<String, Long> counts = awaitCount("y_system_log", "ydb_default_partion", "log_category", "SQL", 1);
		// Heartbeat rows show up as SYSTEMINFO next to the SQL row.
		assertTrue(String.valueOf(counts), counts.containsKey("SQL") && counts.containsKey("SYSTEMINFO"));

		Properties p = new Properties();
		p.put("bootstrap.servers", bootstrap);
		// A new group reading from earliest sees records written before this consumer started.
		p.put("group.id", "ingest_syslog_check");
		p.put("auto.offset.reset", "earliest");
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		KafkaConsumer<String, String> c = new KafkaConsumer<String, String>(p);
		c.subscribe(Arrays.asList("ingest_syslog"));
		// One poll of up to 20 seconds must return at least one record.
		ConsumerRecords<String, String> records = c.poll(20000);
		c.close();
		assertTrue(records.count() > 0);
		JSONObject rec = new JSONObject(records.iterator().next().value());
		assertEquals("y_system_log", rec.getString("tablename"));
	}

	@Test
	public void parsersDropMalformedJsonAndSplitLinesByPosition() throws Exception {
		JsonPtynParser json = new JsonPtynParser();
		// Truncated JSON passes when the parser gives null or an invalid result.
		YdbParse bad = json.parse("{\"tablename\":\"t\",");
		assertTrue(bad == null || !bad.isvalidate());
		YdbParse good = json.parse("{\"tablename\":\"" + TABLE + "\",\"ydbpartion\":\"p\",\"list\":[{\"id\":\"1\"},{\"id\":\"2\"}]}");
		// A list of two rows gives two documents.
		assertEquals(2, good.getData().length);

		FileSplitParser split = new FileSplitParser();
		// Lines split on the pipe pattern into columns id and grp.
		split.setReaderMeta(new HdfsTxtDataReader.PATH_Split("f", 0, 1, "p", TABLE, "\\|", "id,grp", "{}"));
		// a line with too few columns keeps the columns it has
		YdbParse shortLine = split.parse("only");
		// A one-column line still gives one document, holding only id.
		assertEquals(1, shortLine.getData().length);
		assertEquals("only", shortLine.getData()[0].getDoc().get("id"));
		assertTrue(!shortLine.getData()[0].getDoc().containsKey("grp"));
		YdbParse full = split.parse("7|g|extra");
		assertEquals("g", full.getData()[0].getDoc().get("grp"));
		// The third value has no column and is dropped, leaving two entries.
		assertEquals(2, full.getData()[0].getDoc().size());
		// explicit columns need no schema of the table
		split.setReaderMeta(new HdfsTxtDataReader.PATH_Split("f", 0, 1, "p", "no_schema_here", "\\|", "a,b", "{}"));
		assertEquals("2", split.parse("1|2").getData()[0].getDoc().get("b"));
	}
}
