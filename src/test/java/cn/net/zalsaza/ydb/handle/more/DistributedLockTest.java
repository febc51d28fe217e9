/*
 * Runs an in-process ZooKeeper server per test and checks mutual exclusion between two clients
 * that ask for the same lock name, including release by `unlock` and by session end.
 */
package cn.net.zalsaza.ydb.handle.more;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writers of one "more" request take turns: while one holds the lock the others' tryLock fails,
 * and after unlock (or when its session ends) another gets it.
 */
public class DistributedLockTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	NIOServerCnxnFactory factory;
	String address;

	@Before
	public void startZooKeeper() throws Exception {
		File dir = tmp.newFolder("zk");
		factory = new NIOServerCnxnFactory();
		// Port 0 lets the operating system choose a free loopback port; 10 is the cap on client
		// connections.
		factory.configure(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		// The real port is only known after startup, so the connect string is built from
		// `getLocalPort` here.
		address = "127.0.0.1:" + factory.getLocalPort();
	}

	@After
	public void stopZooKeeper() {
		factory.shutdown();
	}

	@Test
	public void oneHolderAtATime() throws Exception {
		ZookeeperInfo zk1 = new ZookeeperInfo(address);
		ZookeeperInfo zk2 = new ZookeeperInfo(address);
		try {
			DistributedLock first = new DistributedLock(zk1, "/ydb/more/", "req_1_zkasync");
			DistributedLock second = new DistributedLock(zk2, "/ydb/more/", "req_1_zkasync");
			assertTrue(first.tryLock());
			assertFalse(second.tryLock());
			// `second` never held the lock, so its `unlock` must leave `first`'s hold in place;
			// the fresh lock on the next line proves that by still failing.
			second.unlock();
			// The prefix here has no trailing slash, yet it still contends with the "/ydb/more/"
			// locks, so both spellings must name the same lock.
			assertFalse(new DistributedLock(zk2, "/ydb/more", "req_1_zkasync").tryLock());
			first.unlock();
			assertTrue(second.tryLock());
			// Closing zk2 ends its session, which must free the lock `second` holds so that a new
			// lock through zk1 succeeds without any explicit unlock.
			zk2.close();
			assertTrue(new DistributedLock(zk1, "/ydb/more", "req_1_zkasync").tryLock());
		} finally {
			zk1.close();
		}
	}
}
