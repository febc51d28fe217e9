package cn.net.zalsaza.ydb.handle.more;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Non-blocking lock on the ephemeral ZooKeeper node root/name: tryLock creates it (the parents as
 * persistent nodes when missing) and tells whether this holder got it; unlock deletes it again.
 * The node goes away with the session too.
 */
public class DistributedLock {
	private static Logger LOG = Logger.getLogger("DistributedLock");

	private final ZookeeperInfo zkInfo;
	private final String root;
	private final String path;
	private boolean locked = false;

	public DistributedLock(ZookeeperInfo zkInfo, String root, String name) {
		this.zkInfo = zkInfo;
		// One trailing slash is removed so the path has no "//"; "/a/" and "b" give "/a/b".
		this.root = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
		this.path = this.root + "/" + name;
	}

	public boolean tryLock() throws KeeperException, InterruptedException {
		ZooKeeper zk = zkInfo.getZookeepr();
		// The parents must exist first, because ZooKeeper does not create missing parents for a
		// node.
		mkdirs(zk, root);
		try {
			// The node is ephemeral, so it disappears when this session ends, even without unlock.
			zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			locked = true;
		} catch (KeeperException.NodeExistsException e) {
			locked = false;
		}
		return locked;
	}

	public void unlock() {
		if (!locked) {
			return;
		}
		// The flag is cleared before the delete, so a failed delete is not tried again. The node
		// then stays until the session ends.
		locked = false;
		try {
			zkInfo.getZookeepr().delete(path, -1);
		} catch (Throwable e) {
			LOG.error("unlock " + path, e);
		}
	}

	private static void mkdirs(ZooKeeper zk, String dir) throws KeeperException, InterruptedException {
		String sub = "";
		for (String part : dir.split("/")) {
			// Empty parts come from a leading or doubled slash and are skipped.
			if (part.isEmpty()) {
				continue;
			}
			sub += "/" + part;
			if (zk.exists(sub, false) == null) {
				try {
					zk.create(sub, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
				}
			}
		}
	}
}
