package com.alipay.bluewhale.core.cluster;

import backtype.storm.Config;
import backtype.storm.utils.Storm_Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds the cluster state from the storm config map: the ZooKeeper client, then the records kept
 * in it.
 */
public class Cluster {

    /**
     * The ZooKeeper client for storm.zookeeper.servers (a list or a comma separated string) on
     * storm.zookeeper.port, with the state under storm.zookeeper.root.
     */
    public static DistributedClusterState mk_distributed_cluster_state(Map conf) {
        Object servers = conf.get(Config.STORM_ZOOKEEPER_SERVERS);
        // A comma separated string is split here and each host is trimmed below, so "a, b" with
        // port 2181 gives "a:2181,b:2181".
        List<String> hosts = servers instanceof String ? Arrays.asList(((String) servers).split(","))
                : (List<String>) servers;
        int port = Storm_Utils.getInt(conf.get(Config.STORM_ZOOKEEPER_PORT));
        StringBuilder connectString = new StringBuilder();
        for (String host : hosts) {
            // The comma goes only between entries, so one host gives "a:2181" with no separator.
            if (connectString.length() > 0) {
                connectString.append(",");
            }
            connectString.append(host.trim()).append(":").append(port);
        }
        return new DistributedClusterState(connectString.toString(),
                String.valueOf(conf.get(Config.STORM_ZOOKEEPER_ROOT)),
                Storm_Utils.getInt(conf.get(Config.STORM_ZOOKEEPER_SESSION_TIMEOUT)),
                Storm_Utils.getInt(conf.get(Config.STORM_ZOOKEEPER_CONNECTION_TIMEOUT)));
    }

    /**
     * The argument must be a DistributedClusterState; any other object fails the cast.
     */
    public static StormClusterState mk_storm_cluster_state(Object clusterState) {
        return new StormClusterState((DistributedClusterState) clusterState);
    }
}
