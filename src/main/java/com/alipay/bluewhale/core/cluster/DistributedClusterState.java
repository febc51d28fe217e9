/*
 * Every data call first gets the shared client from zk(), which opens it lazily and blocks until
 * it connects, and builds the znode path with full(). Writes create missing parents with mkdirs
 * before creating the node. Expected ZooKeeper errors (a missing node, or one already there)
 * become a null, an empty list or a retry; any other failure is wrapped in a RuntimeException by
 * rethrow. zk() and close() share one monitor, and close() clears the client so the next call
 * opens a new one.
 */
package com.alipay.bluewhale.core.cluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * The ZooKeeper client behind the cluster state. Paths are relative to the root znode; parents are
 * created on the first write. When the session has expired or was closed, the next call opens a new
 * one.
 */
public class DistributedClusterState {
    private static Logger LOG = Logger.getLogger("DistributedClusterState");

    private final String connectString;
    private final String root;
    private final int sessionTimeout;
    private final int connectionTimeout;
    /**
     * Null until the first call and again after close; zk() replaces it once its state is no
     * longer alive.
     */
    private ZooKeeper zk = null;

    public DistributedClusterState(String connectString, String root, int sessionTimeout, int connectionTimeout) {
        this.connectString = connectString;
        // The trailing slash is dropped because callers' paths start with one: root "/storm/" and
        // path "/ydbwork/w1" give "/storm/ydbwork/w1", not a double slash.
        this.root = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        this.sessionTimeout = sessionTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Waits at most connectionTimeout ms for a SyncConnected event. On timeout the new client is
     * closed and an IOException is thrown, leaving zk unchanged so the next call tries again.
     */
    private synchronized ZooKeeper zk() throws IOException, InterruptedException {
        if (zk == null || !zk.getState().isAlive()) {
            final CountDownLatch connected = new CountDownLatch(1);
            // The watcher logs every session state change; a later SyncConnected counts down a
            // latch already at zero and changes nothing.
            ZooKeeper client = new ZooKeeper(connectString, sessionTimeout, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    LOG.info("zookeeper " + connectString + " " + event.getState());
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                }
            });
            if (!connected.await(connectionTimeout, TimeUnit.MILLISECONDS)) {
                client.close();
                throw new IOException("no connection to zookeeper " + connectString + " in " + connectionTimeout + " ms");
            }
            zk = client;
        }
        return zk;
    }

    private String full(String path) {
        return root + path;
    }

    /** Writes a persistent znode, creating it and its parents when missing. */
    public void set_data(String path, byte[] data) {
        try {
            ZooKeeper client = zk();
            try {
                // Version -1 overwrites whatever version is stored; a missing node falls through
                // to create.
                client.setData(full(path), data, -1);
            } catch (KeeperException.NoNodeException e) {
                mkdirs(client, parent(full(path)));
                try {
                    client.create(full(path), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e2) {
                    client.setData(full(path), data, -1);
                }
            }
        } catch (Exception e) {
            throw rethrow(path, e);
        }
    }

    /**
     * Writes a znode that lives as long as this session. A node left by an earlier session of the
     * same writer is replaced, so it does not vanish when that session expires.
     */
    public void set_ephemeral_node(String path, byte[] data) {
        try {
            ZooKeeper client = zk();
            // Parents are made first because a node can't be created under a missing parent.
            mkdirs(client, parent(full(path)));
            try {
                client.create(full(path), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            } catch (KeeperException.NodeExistsException e) {
                Stat stat = client.exists(full(path), false);
                // A node owned by this session is only updated; any other owner's node is deleted
                // and created again under this session.
                if (stat != null && stat.getEphemeralOwner() == client.getSessionId()) {
                    client.setData(full(path), data, -1);
                } else {
                    try {
                        // The old node may already have vanished with its session; that is ignored
                        // and the create below still runs.
                        client.delete(full(path), -1);
                    } catch (KeeperException.NoNodeException e2) {
                    }
                    client.create(full(path), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                }
            }
        } catch (Exception e) {
            throw rethrow(path, e);
        }
    }

    /** The znode's data, or null when it does not exist. */
    public byte[] get_data(String path) {
        try {
            return zk().getData(full(path), false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw rethrow(path, e);
        }
    }

    /**
     * The child names, empty when the znode does not exist. A non-null watcher is called once on
     * the next change of the children.
     */
    public List<String> get_children(String path, Watcher watcher) {
        try {
            return zk().getChildren(full(path), watcher);
        } catch (KeeperException.NoNodeException e) {
            return new ArrayList<String>();
        } catch (Exception e) {
            throw rethrow(path, e);
        }
    }

    public void delete_node(String path) {
        try {
            zk().delete(full(path), -1);
        } catch (KeeperException.NoNodeException e) {
        } catch (Exception e) {
            throw rethrow(path, e);
        }
    }

    /**
     * Synchronized with zk(); setting zk to null makes the next call open a new session. An
     * interrupt during close is restored on the thread.
     */
    public synchronized void close() {
        if (zk != null) {
            try {
                zk.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            zk = null;
        }
    }

    /**
     * Everything before the last slash: "/storm/ydbwork/w1" gives "/storm/ydbwork", and "/storm"
     * gives the empty string, where mkdirs stops.
     */
    private static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * Recurses up to the first existing ancestor or the empty path, then creates the missing
     * levels top down with empty data; a node created meanwhile by another client is ignored.
     */
    private static void mkdirs(ZooKeeper client, String path) throws KeeperException, InterruptedException {
        if (path.isEmpty() || client.exists(path, false) != null) {
            return;
        }
        mkdirs(client, parent(path));
        try {
            client.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    /**
     * Returned rather than thrown, so each catch block can end in throw rethrow(...); the
     * interrupt flag is restored first, and the message carries the server list and full znode
     * path.
     */
    private RuntimeException rethrow(String path, Exception e) {
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new RuntimeException("zookeeper " + connectString + " " + full(path), e);
    }
}
