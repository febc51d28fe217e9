package backtype.storm;

/**
 * Names of the cluster settings read from the storm and ydb yaml files.
 */
public class Config {
    /** ZooKeeper hosts, a list or a comma separated string. */
    public static final String STORM_ZOOKEEPER_SERVERS = "storm.zookeeper.servers";
    /** ZooKeeper client port, the same on every host. */
    public static final String STORM_ZOOKEEPER_PORT = "storm.zookeeper.port";
    /** Root znode under which the cluster state lives. */
    public static final String STORM_ZOOKEEPER_ROOT = "storm.zookeeper.root";
    /** ZooKeeper session timeout in ms. */
    public static final String STORM_ZOOKEEPER_SESSION_TIMEOUT = "storm.zookeeper.session.timeout";
    /** How long to wait for the first ZooKeeper connection, in ms. */
    public static final String STORM_ZOOKEEPER_CONNECTION_TIMEOUT = "storm.zookeeper.connection.timeout";
}
