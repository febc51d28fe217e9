package com.alipay.bluewhale.core.cluster;

import backtype.storm.utils.Storm_Utils;

import com.alipay.bluewhale.core.daemon.supervisor.SupervisorInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * The cluster state in ZooKeeper, one znode per record holding the record's Java serialization:
 * <pre>
 * /higo/{table}/{taskId}            YdbTaskInfo, per table and task (persistent)
 * /ydbwork/{workerId}               YdbWorkInfo of a live worker (ephemeral)
 * /ydbwork_monitor/{workerId}       YdbMonitorInfo of a live worker (ephemeral)
 * /ydbmaster/{tag}                  YdbWorkInfo of the live master (ephemeral)
 * /ydbmaster_monitor/{tag}          YdbMonitorInfo of the live master (ephemeral)
 * /ydbmalloc/{index}                YdbWorkMallocInfo, the executor the master gave an index
 * /supervisors/{supervisorId}       SupervisorInfo
 * </pre>
 * Worker and master records vanish with the session of the process that wrote them.
 */
public class StormClusterState {
    public static final String HIGO_SUBTREE = "/higo";
    public static final String WORK_SUBTREE = "/ydbwork";
    public static final String WORK_MONITOR_SUBTREE = "/ydbwork_monitor";
    public static final String MASTER_SUBTREE = "/ydbmaster";
    public static final String MASTER_MONITOR_SUBTREE = "/ydbmaster_monitor";
    public static final String MALLOC_SUBTREE = "/ydbmalloc";
    public static final String SUPERVISORS_SUBTREE = "/supervisors";

    private final DistributedClusterState cluster;

    public StormClusterState(DistributedClusterState cluster) {
        this.cluster = cluster;
    }

    private static String higoPath(String table, int taskId) {
        return HIGO_SUBTREE + "/" + table + "/" + taskId;
    }

    private Object read(String path) {
        byte[] data = cluster.get_data(path);
        // Null means the node is missing. The data must come from Storm_Utils.serialize.
        return data == null ? null : Storm_Utils.deserialize(data);
    }

    /** The records under a subtree; a child removed while listing is skipped. */
    private List<Object> readAll(String subtree) {
        List<Object> ret = new ArrayList<Object>();
        for (String child : cluster.get_children(subtree, null)) {
            Object o = read(subtree + "/" + child);
            // A child deleted between listing and reading returns null and is skipped.
            if (o != null) {
                ret.add(o);
            }
        }
        return ret;
    }

    public void higo_heartbeat(String table, int taskId, YdbTaskInfo info) {
        // This node is persistent and stays until higo_remove_task deletes it.
        cluster.set_data(higoPath(table, taskId), Storm_Utils.serialize(info));
    }

    public YdbTaskInfo higo_info(String table, int taskId) {
        return (YdbTaskInfo) read(higoPath(table, taskId));
    }

    /** The task ids with a heartbeat for the table. */
    public List<Integer> higo_ids(String table) {
        List<Integer> ret = new ArrayList<Integer>();
        for (String child : cluster.get_children(HIGO_SUBTREE + "/" + table, null)) {
            // Child names must be decimal ints, or parseInt throws NumberFormatException.
            ret.add(Integer.parseInt(child));
        }
        return ret;
    }

    public void higo_remove_task(String table, int taskId) {
        cluster.delete_node(higoPath(table, taskId));
    }

    public void ydb_work_heartbeat(String workerId, YdbWorkInfo info, YdbMonitorInfo monitor) {
        // These are two separate writes, so a reader may see the info briefly without its monitor
        // record.
        cluster.set_ephemeral_node(WORK_SUBTREE + "/" + workerId, Storm_Utils.serialize(info));
        cluster.set_ephemeral_node(WORK_MONITOR_SUBTREE + "/" + workerId, Storm_Utils.serialize(monitor));
    }

    public List<YdbWorkInfo> ydb_workList() {
        List<YdbWorkInfo> ret = new ArrayList<YdbWorkInfo>();
        for (Object o : readAll(WORK_SUBTREE)) {
            // Every child must hold a YdbWorkInfo, or the cast fails.
            ret.add((YdbWorkInfo) o);
        }
        return ret;
    }

    public List<YdbMonitorInfo> ydb_workList_monitor() {
        List<YdbMonitorInfo> ret = new ArrayList<YdbMonitorInfo>();
        for (Object o : readAll(WORK_MONITOR_SUBTREE)) {
            ret.add((YdbMonitorInfo) o);
        }
        return ret;
    }

    public void ydb_master_heartbeat(String tag, YdbWorkInfo info, YdbMonitorInfo monitor) {
        cluster.set_ephemeral_node(MASTER_SUBTREE + "/" + tag, Storm_Utils.serialize(info));
        cluster.set_ephemeral_node(MASTER_MONITOR_SUBTREE + "/" + tag, Storm_Utils.serialize(monitor));
    }

    /** The master's record, or null when no master is up. */
    public YdbWorkInfo ydb_master_heartbeat(String tag) {
        return (YdbWorkInfo) read(MASTER_SUBTREE + "/" + tag);
    }

    public YdbMonitorInfo ydb_master_heartbeat_monitor(String tag) {
        return (YdbMonitorInfo) read(MASTER_MONITOR_SUBTREE + "/" + tag);
    }

    public void ydb_master_malloc_heartbeat(int index, YdbWorkMallocInfo info) {
        // This node is persistent, unlike the master's own record, so it stays after the master's
        // session ends.
        cluster.set_data(MALLOC_SUBTREE + "/" + index, Storm_Utils.serialize(info));
    }

    /** What the master gave the index, or null when it gave nothing yet. */
    public YdbWorkMallocInfo ydb_master_malloc_heartbeat_index(Integer index) {
        return (YdbWorkMallocInfo) read(MALLOC_SUBTREE + "/" + index);
    }

    /**
     * The supervisor ids. A non-null callback runs once when the set next changes.
     */
    public List<String> supervisors(final Runnable callback) {
        // ZooKeeper watches fire once, so call again with the callback to keep watching. A missing
        // subtree returns empty and sets no watch.
        Watcher watcher = null;
        if (callback != null) {
            watcher = new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    callback.run();
                }
            };
        }
        return cluster.get_children(SUPERVISORS_SUBTREE, watcher);
    }

    public SupervisorInfo supervisor_info(String supervisorId) {
        return (SupervisorInfo) read(SUPERVISORS_SUBTREE + "/" + supervisorId);
    }
}
