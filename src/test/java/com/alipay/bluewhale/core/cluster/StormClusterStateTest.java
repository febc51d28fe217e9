/*
 * Starts an in-process ZooKeeper server on a free port for each test and connects several clients
 * to it, built the same way the cluster code builds them. Each test writes the ydb heartbeat
 * records through one client and reads them back through another. The tests check that a worker
 * entry lives only as long as the session that wrote it last, that master and malloc reads return
 * null until written and then return the latest write, and that task heartbeats are keyed by table
 * and task id. Every client is recorded so the teardown can close it before the server stops.
 */
package com.alipay.bluewhale.core.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backtype.storm.Config;
import backtype.storm.utils.Storm_Utils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StormClusterStateTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServerCnxnFactory factory;
  /**
   * Every client made by connect, in creation order; tests close a chosen session by its index
   * here.
   */
  private List<DistributedClusterState> clients = new ArrayList<DistributedClusterState>();

  @Before
  public void startZooKeeper() throws Exception {
    // A tick of 500 ms keeps ZooKeeper's session timeouts, which are multiples of the tick, short.
    ZooKeeperServer server = new ZooKeeperServer(tmp.newFolder("snap"), tmp.newFolder("log"), 500);
    // Port 0 lets the system pick a free port, read back through getLocalPort when clients
    // connect.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
  }

  @After
  public void stopZooKeeper() {
    for (DistributedClusterState c : clients) {
      c.close();
    }
    factory.shutdown();
  }

  /** A client as UniqConfig.getCluster builds it, from the storm config pointed at the test server. */
  private StormClusterState connect() {
    Map conf = Storm_Utils.readStormConfig();
    // Only the port is replaced in the default storm config, so each client reaches this test
    // server.
    conf.put(Config.STORM_ZOOKEEPER_PORT, factory.getLocalPort());
    DistributedClusterState zk = Cluster.mk_distributed_cluster_state(conf);
    clients.add(zk);
    return Cluster.mk_storm_cluster_state(zk);
  }

  /**
   * Returns a mutable list, empty when no ids are given.
   */
  private static ArrayList<Integer> tasks(Integer... ids) {
    return new ArrayList<Integer>(Arrays.asList(ids));
  }

  @Test
  public void workerHeartbeatIsListedForTheWorkerPage() throws Exception {
    StormClusterState worker = connect();
    // The arguments, as the reads below show, are port 9200, task list, execId 7, indexId 3 and
    // time 1000.
    YdbWorkInfo info = new YdbWorkInfo(9200, tasks(0, 1), 7, 3, 1000L);
    YdbMonitorInfo monitor = new YdbMonitorInfo(9200, tasks(0, 1), 7, 3, 1000L);
    worker.ydb_work_heartbeat("worker-a", info, monitor);

    // A second client reads the record, so it must come from ZooKeeper and not from the writer's
    // client.
    StormClusterState page = connect();
    List<YdbWorkInfo> works = page.ydb_workList();
    assertEquals(1, works.size());
    assertEquals(Integer.valueOf(3), works.get(0).indexId);
    assertEquals(Integer.valueOf(7), works.get(0).execId);
    assertEquals(Integer.valueOf(9200), works.get(0).port);
    // processId and localip are not constructor arguments, so they are compared with whatever the
    // writer's object holds.
    assertEquals(info.processId, works.get(0).processId);
    assertEquals(info.times, works.get(0).times);
    assertEquals(tasks(0, 1), works.get(0).tasklist);

    List<YdbMonitorInfo> monitors = page.ydb_workList_monitor();
    assertEquals(1, monitors.size());
    assertEquals(Integer.valueOf(3), monitors.get(0).indexId);
    assertEquals(monitor.localip, monitors.get(0).localip);
  }

  @Test
  public void workerVanishesWithItsSessionButNotWithAnEarlierOne() throws Exception {
    // Two sessions heartbeat under the same worker name; the second one (execId 8) writes last.
    StormClusterState old = connect();
    old.ydb_work_heartbeat("worker-a", new YdbWorkInfo(9200, tasks(), 7, 3, 1000L),
        new YdbMonitorInfo(9200, tasks(), 7, 3, 1000L));
    StormClusterState restarted = connect();
    restarted.ydb_work_heartbeat("worker-a", new YdbWorkInfo(9201, tasks(), 8, 3, 2000L),
        new YdbMonitorInfo(9201, tasks(), 8, 3, 2000L));
    // Closing the earlier session leaves the entry in place, still showing execId 8.
    clients.get(0).close();

    StormClusterState page = connect();
    assertEquals(1, page.ydb_workList().size());
    assertEquals(Integer.valueOf(8), page.ydb_workList().get(0).execId);

    // Once the last writer's session closes, both the work list and the monitor list are empty.
    clients.get(1).close();
    assertTrue(page.ydb_workList().isEmpty());
    assertTrue(page.ydb_workList_monitor().isEmpty());
  }

  @Test
  public void masterAndMallocAreNullUntilWritten() throws Exception {
    StormClusterState state = connect();
    // Nothing is written yet, so each read returns null rather than an empty record.
    assertNull(state.ydb_master_heartbeat("ya100_master"));
    assertNull(state.ydb_master_heartbeat_monitor("ya100_master"));
    assertNull(state.ydb_master_malloc_heartbeat_index(2));

    state.ydb_master_heartbeat("ya100_master", new YdbWorkInfo(8080, tasks(), 0, 0, 1000L),
        new YdbMonitorInfo(8080, tasks(), 0, 0, 1000L));
    state.ydb_master_malloc_heartbeat(2, new YdbWorkMallocInfo(11, 2));
    // The second malloc for index 2 replaces the first; a fresh client reads (12, 2), compared by
    // equals.
    state.ydb_master_malloc_heartbeat(2, new YdbWorkMallocInfo(12, 2));

    assertEquals(Integer.valueOf(8080), state.ydb_master_heartbeat("ya100_master").port);
    assertEquals(Integer.valueOf(0), state.ydb_master_heartbeat_monitor("ya100_master").execId);
    assertEquals(new YdbWorkMallocInfo(12, 2), connect().ydb_master_malloc_heartbeat_index(2));
    // The master heartbeat is not listed among the workers.
    assertTrue(state.ydb_workList().isEmpty());
  }

  @Test
  public void taskHeartbeatsAreKeptPerTableAndTask() throws Exception {
    StormClusterState state = connect();
    HashMap<String, YdbTaskInfo.ShardCount> parts = new HashMap<String, YdbTaskInfo.ShardCount>();
    // Only the partition keys are compared below, so the counts are left at their defaults.
    parts.put("20240101", new YdbTaskInfo.ShardCount(new YdbTaskInfo.ShardStat(), 0L));
    state.higo_heartbeat("t1", 0, new YdbTaskInfo(0, 9200, parts, 1000L));
    state.higo_heartbeat("t1", 2, new YdbTaskInfo(2, 9200, new HashMap<String, YdbTaskInfo.ShardCount>(), 1000L));
    state.higo_heartbeat("t2", 5, new YdbTaskInfo(5, 9200, new HashMap<String, YdbTaskInfo.ShardCount>(), 1000L));

    List<Integer> ids = state.higo_ids("t1");
    // The order of higo_ids is not asserted, so the ids are sorted before comparison.
    Collections.sort(ids);
    assertEquals(Arrays.asList(0, 2), ids);
    // A table with no heartbeats gives an empty list, not null.
    assertTrue(state.higo_ids("none").isEmpty());
    assertEquals(parts.keySet(), state.higo_info("t1", 0).partionCount.keySet());

    // Removing task 0 of t1 leaves t1's task 2 and t2's task 5 untouched.
    state.higo_remove_task("t1", 0);
    assertNull(state.higo_info("t1", 0));
    assertEquals(Arrays.asList(2), state.higo_ids("t1"));
    assertEquals(5, state.higo_info("t2", 5).taskIndex);
  }
}
