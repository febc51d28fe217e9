package cn.net.zalsaza.ydb.server;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.io.IOUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts the program as README's start does (ZooKeeper, then YdbServer), on free loopback ports
 * and under a temp run directory relative to the working directory, as the shipped paths are, given
 * through storm.home's conf files; one per test JVM.
 */
public class YdbServerFixture {
	public static File dir;
	public static int zkPort, httpPort, thriftPort, uiPort;
	/** More ydb_site.yaml lines (e.g. readers), set before start(). */
	public static String siteExtra = "";

	public static synchronized void start() throws Exception {
		if (dir != null) {
			return;
		}
		dir = Files.createTempDirectory(new File("target").toPath(), "ydbserver").toFile();
		ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 50);
		factory.startup(zk);
		zkPort = factory.getLocalPort();
		httpPort = freePort();
		thriftPort = freePort();
		uiPort = freePort();
		File conf = new File(dir, "conf");
		conf.mkdirs();
		write(new File(conf, "storm.yaml"), "storm.zookeeper.servers: [\"127.0.0.1\"]\nstorm.zookeeper.port: " + zkPort + "\n");
		write(new File(conf, "ydb_site.yaml"), "ydb.hdfs.path: \"" + dir + "/ydb\"\nydb.reader.rawdata.hdfs.path: \"" + dir
				+ "/rawdata\"\nydb.run.dir: \"" + dir + "/run\"\nydb.httpserver.port: " + httpPort
				+ "\nhive.server2.thrift.bind.host: \"127.0.0.1\"\nhive.server2.thrift.port: " + thriftPort + "\nspark.ui.port: "
				+ uiPort + "\n" + siteExtra);
		System.setProperty("storm.home", dir.getPath());
		YdbServer.start();
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** GET of a console path; the body whatever the status. */
	public static String http(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + pathAndQuery).openConnection();
		c.setReadTimeout(120000);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return in == null ? "" : IOUtils.toString(in, "UTF-8");
		} finally {
			c.disconnect();
		}
	}

	public static Connection jdbc() throws Exception {
		return DriverManager.getConnection("jdbc:hive2://127.0.0.1:" + thriftPort + "/default", "ydb", "");
	}
}
