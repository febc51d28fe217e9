/*
 * Keeps a mapping between Spark executor ids and slot indices from 1 up to the executor count, and
 * reports every slot to the cluster master. Under lock, refresh collects each non-driver
 * executor's id, host and port from two Spark listeners into socketLabels. refreshExecutors then
 * probes each endpoint with a TCP connect, keeps the newest endpoint per id, reuses cached
 * indices, hands free slots to new or displaced ids and publishes exec2Index and index2Exec. Probe
 * counters, live records and the id-to-index history sit in shared expiring caches. Executor add
 * and remove events clear the collected endpoints and the initialized flag, so the next refresh
 * collects them again.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100HiveTableInputFormat;
import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkMallocInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerApplicationEnd;
import org.apache.spark.scheduler.SparkListenerApplicationStart;
import org.apache.spark.scheduler.SparkListenerBlockManagerAdded;
import org.apache.spark.scheduler.SparkListenerBlockManagerRemoved;
import org.apache.spark.scheduler.SparkListenerBlockUpdated;
import org.apache.spark.scheduler.SparkListenerEnvironmentUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorAdded;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;
import org.apache.spark.scheduler.SparkListenerExecutorRemoved;
import org.apache.spark.scheduler.SparkListenerJobEnd;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerStageCompleted;
import org.apache.spark.scheduler.SparkListenerStageSubmitted;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskGettingResult;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.SparkListenerUnpersistRDD;
import org.apache.spark.storage.BlockManagerId;
import org.apache.spark.storage.StorageStatus;
import org.apache.spark.ui.SparkUI;

import scala.collection.Seq;

public class SparkExecutorTracker implements SparkListener {

    private static Logger LOG = Logger.getLogger("SparkExectors");

    /**
     * Maps each endpoint key to a comma-joined list of the Spark sources that reported it; an
     * executor seen by both gets "executorsListener,jobProgressListener", because the later source
     * is prepended to the earlier label.
     */
    static HashMap<FieldKey, String> socketLabels = new HashMap<FieldKey, String>();

    /**
     * Bumped once per refreshExecutors pass; records refreshed in that pass carry it as their
     * version, and isTimeout measures staleness as the gap to it.
     */
    public static AtomicLong updateVersion = new AtomicLong(0);

    /**
     * Bumped for every record touchLiveInfo creates, so a larger seq means a more recently
     * refreshed record; isNewer compares it first.
     */
    public static AtomicLong heartBeatSeq = new AtomicLong(0);

    /**
     * Maps an executor id to its last assigned slot; it is written at the end of each pass and
     * read back so indices stay stable across passes.
     */
    public static ExpiringCache<Integer, Integer> getExec2IndexCache() {
        return CacheRegistry.getInstance().integerCache;
    }

    /**
     * Per-endpoint counter of failed probe rounds, kept by isSocketLive.
     */
    public static ExpiringCache<FieldKey, TimedCounter> getSocketStatusCache() {
        return CacheRegistry.getInstance().keyMetaCache;
    }

    /**
     * Per-endpoint live record of seq, pass version and timestamp, kept by touchLiveInfo.
     */
    public static ExpiringCache<FieldKey, StatValue> getMallocInfoCache() {
        return CacheRegistry.getInstance().keyValueCache;
    }

    /**
     * These published maps are replaced with new objects on each pass rather than edited, and the
     * getters read them under lock.
     */
    static HashMap<Integer, Integer> exec2Index = new HashMap<Integer, Integer>();
    static HashMap<Integer, Integer> index2Exec = new HashMap<Integer, Integer>();
    static Object lock = new Object();

    /**
     * Returns 0 when the slot has no executor.
     */
    public static Integer getExecIdByIndex(int index) {
        synchronized (lock) {
            if (index2Exec.containsKey(index)) {
                return index2Exec.get(index);
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the executor has no slot.
     */
    public static Integer getIndexByExecId(int execId) {
        synchronized (lock) {
            if (exec2Index.containsKey(execId)) {
                return exec2Index.get(execId);
            }
        }
        return 0;
    }

    public static void reset(){
        synchronized (lock) {
            clearState();
        }
    }

    /**
     * Callers must hold lock. Clearing initialized makes the next refresh collect endpoints
     * instead of returning early; the published maps and caches are left as they are.
     */
    private static void clearState(){
        socketLabels.clear();
        initialized  = false;
    }

    /**
     * Maps executor id to index id as reported by the workers list; if an id repeats, the last
     * entry wins.
     */
    public static HashMap<Integer, Integer> buildLiveExecIndexMap() {
        HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
        for (YdbWorkInfo info : ClusterHttpClient.fetchWorkers()) {
            res.put(info.execId, info.indexId);
        }
        return res;
    }

    /**
     * A probe round runs only when tc.checkInterval(60000) passes; otherwise the stored count is
     * reused. A round tries up to three connects and pauses one second after each failure. Any
     * success resets the counter, and a round with three failures adds one. The endpoint counts as
     * live while the counter is at most 3, so the fourth failed round in a row marks it dead. If
     * exit is set and the configured check is on, the process then exits.
     */
    public static boolean isSocketLive(boolean exit, FieldKey execId, String label) {
        TimedCounter tc = getSocketStatusCache().get(execId);
        if (tc == null) {
            // A fresh counter for an endpoint with no cached state; it is cached only after a
            // probe round runs.
            tc = new TimedCounter();
        }
        if (tc.checkInterval(60000)) {
            int times = 3;
            boolean succ = false;
            for (int i = 0; i < times; i++) {
                try {
                    // Liveness means only that the connect succeeds; nothing is sent, and the
                    // streams and socket are closed straight away.
                    Socket sock = new Socket(execId.host, execId.port);
                    sock.setSoTimeout(10000);
                    OutputStream os = sock.getOutputStream();
                    InputStream is = sock.getInputStream();
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Throwable tt) {
                            LOG.info("isSocketLive " + i + "  close " + label + " " + execId.toString(),
                                    tt);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable tt) {
                            LOG.info("isSocketLive " + i + " close " + label + " " + execId.toString(),
                                    tt);
                        }
                    }
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (Throwable tt) {
                            LOG.info("isSocketLive " + i + "  close " + label + " " + execId.toString(),
                                    tt);
                        }
                    }
                    // Reached only when connecting and opening both streams did not throw; errors
                    // while closing are logged but do not fail the probe.
                    succ = true;
                    LOG.info("isSocketLive " + i + " succ " + label + " " + execId.toString());
                    break;
                } catch (Throwable t) {
                    succ = false;
                    LOG.info("isSocketLive " + i + " fail " + label + " " + execId.toString(), t);
                    try {
                        // The pause also follows the last failed attempt, so a dead endpoint costs
                        // about three seconds plus connect time per round.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (succ) {
                tc.reset();
            } else {
                tc.increment();
            }
            // Writing back keeps the count, and any newly created counter, for the next call.
            getSocketStatusCache().put(execId, tc);
        }

        boolean isLiveResult = tc.getCount() <= 3;
        LOG.info("isSocketLive isLiveResult " + label + ":" + tc.getCount() + ":" + isLiveResult +" "+execId.toString());

        if (!isLiveResult) {
            // exit comes from refreshExecutors and is set only when more endpoints are known than
            // slots exist.
            if (exit&&UniqConfig.INSTANCE().isCheckSocketLiveMiss()) {
                LOG.info("isSocketLive exit isLiveResult " + label + ":" + tc.getCount() + ":"
                        + isLiveResult+" "+execId.toString());
                System.exit(0);
            }
        }
        return isLiveResult;
    }

    // true when the cached index of the executor equals the one reported by the live work info
    public static boolean isIndexMatch(FieldKey maybeReplaceExecId, HashMap<Integer, Integer> liveWorkMap) {
        Integer cache = getExec2IndexCache().get(maybeReplaceExecId.id);
        Integer liveInfo = liveWorkMap.get(maybeReplaceExecId.id);
        // False when either side is missing; a cached 3 and a live 3 match, while a cached 3 with
        // no live entry does not.
        if (liveInfo != null && cache != null) {
            return liveInfo.equals(cache);
        } else {
            return false;
        }
    }

    /**
     * Makes a new record with the next heartBeatSeq, the given pass version and the current time
     * when none is cached or the cached index is confirmed by the live map. Otherwise it returns
     * the old record unchanged. Confirmed executors therefore stay fresh, while unconfirmed ones
     * age until isTimeout marks them. Each call on a confirmed key takes a new seq, so touching it
     * twice in one pass raises its seq twice.
     */
    public static StatValue touchLiveInfo(final FieldKey execIdLiveCurrent, HashMap<Integer, Integer> liveWorkMap,
                                          long updateVersion) {
        StatValue lastLiveInfo = getMallocInfoCache().get(execIdLiveCurrent);
        if((lastLiveInfo==null)||isIndexMatch(execIdLiveCurrent,
                liveWorkMap)){
            //refresh
            lastLiveInfo = new StatValue(heartBeatSeq.incrementAndGet(), updateVersion,MillisecondClock.CLOCK.now());
            getMallocInfoCache().put(execIdLiveCurrent,
                    lastLiveInfo);
        }
        return lastLiveInfo;
    }

    /**
     * The slot limit is the planner's executor count; a count of 0 or less falls back to 1000000.
     */
    public static int getMaxExecIndex(){
        int maxExecIndex = SplitPlanner.getExecutorCount();
        if (maxExecIndex <= 0) {
            maxExecIndex = 1000000;
        }
        return maxExecIndex;
    }

    /**
     * Higher seq wins, and on equal seq the smaller version counts as newer: seq 5 against 4 gives
     * true, and equal seq with versions 7 against 9 also gives true.
     */
    public static boolean isNewer(StatValue liveInfoCompare, StatValue lastLiveInfo) {
        if (liveInfoCompare.seq == lastLiveInfo.seq) {
            return (liveInfoCompare.version < lastLiveInfo.version);
        } else {
            return (liveInfoCompare.seq > lastLiveInfo.seq);
        }
    }

    /**
     * Runs one assignment pass. refresh calls it while holding lock; it reads socketLabels and the
     * caches, then replaces the published maps and sends one heartbeat per slot.
     */
    public static void refreshExecutors() {
        long now = MillisecondClock.CLOCK.now();
        long updateVersion = SparkExecutorTracker.updateVersion.incrementAndGet();
        ArrayList<FieldKey> execIds_all_socketLive = new ArrayList<FieldKey>();
        ArrayList<FieldKey> execIds_all_socketDie = new ArrayList<FieldKey>();
        final int maxExecIndex = getMaxExecIndex();
        // More endpoints than slots lets isSocketLive exit the process when it finds a dead one.
        boolean exit = socketLabels.size()>maxExecIndex;
        for (Map.Entry<FieldKey, String> entry : socketLabels.entrySet()) {
            if(isSocketLive(exit,entry.getKey(), entry.getValue())){
                execIds_all_socketLive.add(entry.getKey());
            }else{
                execIds_all_socketDie.add(entry.getKey());
            }
        }
        // Sorting by the key's natural order fixes which duplicate is seen first and which id
        // claims a contested index.
        Collections.sort(execIds_all_socketLive);
        Collections.sort(execIds_all_socketDie);

        HashMap<Integer, Integer> liveWorkMap = buildLiveExecIndexMap();

        //当存在相同的execid的时候，保存比较新的execid
        HashMap<Integer, FieldKey> exexIds_Live = new HashMap<Integer, FieldKey>();
        // Endpoints sharing an id but differing in host or port are reduced to one per id; the
        // losers only appear in the log.
        ArrayList<FieldKey> execIds_rep_drop = new ArrayList<FieldKey>();
        for (FieldKey execId : execIds_all_socketLive) {
            // Touching first may refresh the record, so the comparison below uses values already
            // updated in this pass.
            StatValue liveInfoCompare = touchLiveInfo(execId, liveWorkMap, updateVersion);
            FieldKey lastExecId = exexIds_Live.get(execId.id);
            if (lastExecId != null) {
                StatValue lastLiveInfo = touchLiveInfo(lastExecId, liveWorkMap, updateVersion);
                if(isNewer(liveInfoCompare,lastLiveInfo)){
                    exexIds_Live.put(execId.id, execId);
                    execIds_rep_drop.add(lastExecId);
                }else{
                    execIds_rep_drop.add(execId);
                }
            } else {
                exexIds_Live.put(execId.id, execId);
            }
        }

        // Slots claimed in this pass and the endpoint chosen for each; index2exec_old records
        // which endpoint holds each reused cached index.
        HashSet<Integer> allocIndex = new HashSet<Integer>();
        HashMap<FieldKey, Integer> exec2IndexNew = new HashMap<FieldKey, Integer>();

        HashMap<Integer, FieldKey> index2exec_old = new HashMap<Integer, FieldKey>();

        //新增的 execId
        ArrayList<FieldKey> execIndex_newID = new ArrayList<FieldKey>();

        //需要处理的重复 execId
        ArrayList<FieldKey> exeIndex_rep = new ArrayList<FieldKey>();

        // Only the one surviving endpoint per id gets a slot.
        ArrayList<FieldKey> exec_To_process_list = new ArrayList<FieldKey>(exexIds_Live.values());
        Collections.sort(exec_To_process_list);
        for (FieldKey execId : exec_To_process_list) {
            StatValue liveInfoCompare = touchLiveInfo(execId, liveWorkMap, updateVersion);
            Integer oldIndex = getExec2IndexCache().get(execId.id);
            if (oldIndex != null) {
                // A cached index beyond the current limit, such as 9 after the count drops to 8,
                // is not reused; the id is queued for a fresh slot.
                if(oldIndex>maxExecIndex){
                    exeIndex_rep.add(execId);
                    continue;
                }
                FieldKey lastExecId = index2exec_old.get(oldIndex);
                // Another id already claimed this cached index earlier in the pass.
                if (allocIndex.contains(oldIndex)) {
                    if (lastExecId != null) {
                        //这里可能是新的execid 也可能是旧的，都可能死了
                        StatValue lastLiveInfo = touchLiveInfo(lastExecId, liveWorkMap, updateVersion);
                        // The newcomer takes the slot only if the holder's index is confirmed by
                        // the workers and the newcomer is newer or confirmed too. The displaced
                        // holder is queued for a fresh slot, and the slot stays in allocIndex.
                        if (isIndexMatch(lastExecId, liveWorkMap) && ((isNewer(liveInfoCompare ,lastLiveInfo))||isIndexMatch(execId,
                                liveWorkMap))) {
                            LOG.info("lastExecId "+lastExecId+" is replace by execId:"+execId);
                            //判断下谁是新的，谁是旧的。//新的替代旧的
                            exeIndex_rep.add(lastExecId);
                            exec2IndexNew.remove(lastExecId);
                            exec2IndexNew.put(execId, oldIndex);
                            index2exec_old.put(oldIndex, execId);
                        } else {
                            exeIndex_rep.add(execId);
                        }
                    } else {
                        exeIndex_rep.add(execId);
                    }
                } else {
                    exec2IndexNew.put(execId, oldIndex);
                    index2exec_old.put(oldIndex, execId);
                    allocIndex.add(oldIndex);
                }
            } else {
                // Ids with no cached index wait for the free-slot scan below.
                execIndex_newID.add(execId);
            }
        }
        ArrayList<FieldKey> overProcessList = new ArrayList<FieldKey>();
        // Scan cursor shared by both slot searches; it starts at 1, so slot 0 is never assigned.
        // With limit 3 and slots 1 and 3 taken, the first new id gets 2. The next scans 2, 3 and
        // 4, overflows at 4 and leaves the cursor there, so every later id overflows too.
        int index = 1;

        for (FieldKey execId : execIndex_newID) {
            for (int i = index; i < 10000000; i++) {
                if (!allocIndex.contains(i)) {
                    if(i>maxExecIndex){
                        overProcessList.add(execId);
                    }else{
                        allocIndex.add(i);
                        exec2IndexNew.put(execId, i);
                    }
                    index = i;
                    break;
                }
            }
        }
        ArrayList<FieldKey> overProcessList_drop = new ArrayList<FieldKey>();
        // Each overflowing id may take the slot of an executor whose index is unconfirmed and
        // whose record timed out. The first such entry in the map's iteration order is replaced;
        // if there is none, the overflowing id itself is dropped.
        for (FieldKey tmp : overProcessList) {
            touchLiveInfo(tmp, liveWorkMap, updateVersion);
            FieldKey replaceSrc = null;
            for (Map.Entry<FieldKey, Integer> entry : exec2IndexNew.entrySet()) {
                FieldKey replace = entry.getKey();
                if(isIndexMatch(replace, liveWorkMap)){
                    continue;
                }
                StatValue liveInfoReplace = touchLiveInfo(replace, liveWorkMap, updateVersion);
                boolean isTimeout = isTimeout(updateVersion, liveInfoReplace);
                if(isTimeout){
                    LOG.info("isTimeout: execIdMaybeReplace" + replace + " replace by "+tmp);
                    replaceSrc = replace;
                    break;
                }
            }
            if(replaceSrc!=null){
                overProcessList_drop.add(replaceSrc);
                Integer oldIndex = exec2IndexNew.remove(replaceSrc);
                // The slot only changes holder, so allocIndex needs no change.
                exec2IndexNew.put(tmp, oldIndex);
            }else{
                overProcessList_drop.add(tmp);
            }
        }

        ArrayList<FieldKey> repDrop = new ArrayList<FieldKey>();
        // Queued ids take slots after the new ids, starting from the cursor; any that land beyond
        // the limit are only logged in repDrop.
        for (FieldKey replace : exeIndex_rep) {
            for (int i = index; i < 10000000; i++) {
                if (!allocIndex.contains(i)) {
                    if(i>maxExecIndex){
                        repDrop.add(replace);
                    }else{
                        exec2IndexNew.put(replace, i);
                        allocIndex.add(i);
                    }
                    index = i;
                    break;
                }
            }
        }
        // Re-keys the result by executor id and writes each id's slot into the cache so the next
        // pass can reuse it.
        HashMap<Integer, Integer> index2ExecNew = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> exec2IndexNew2 = new HashMap<Integer, Integer>();
        Iterator<Map.Entry<FieldKey, Integer>> iter = exec2IndexNew.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<FieldKey, Integer> entry = iter.next();
            Integer key = entry.getValue();
            FieldKey key1 = entry.getKey();
            index2ExecNew.put(key, key1.id);
            exec2IndexNew2.put(key1.id, key);
            getExec2IndexCache().put(key1.id, key);
        }
        //整个数据允许短暂的不一致，时间更短点就好了
        exec2Index = exec2IndexNew2;
        index2Exec = index2ExecNew;

        // Reports every slot from 1 to the limit. A slot with no executor, or one mapped to 0 or
        // less, gets a placeholder id above YdbWorkerServer.maxExecId from allocSeq, which wraps
        // to 0 once it passes that maximum. With maxExecId 100 the placeholders run 101 to 200,
        // and the next is 100.
        for (int i = 1; i <= maxExecIndex; i++) {
            Integer execId = index2Exec.get(i);
            if(execId==null || execId<=0){
                int allocSeqOld = allocSeq.incrementAndGet();
                if(allocSeqOld> YdbWorkerServer.maxExecId){
                    allocSeqOld = 0;
                    allocSeq.set(0);
                }
                execId =YdbWorkerServer.maxExecId+allocSeqOld ;
            }
            YdbWorkMallocInfo tmp = new YdbWorkMallocInfo(execId,i);
            try {
                // A failed heartbeat is logged and the loop moves on to the next slot.
                UniqConfig.getCluster().ydb_master_malloc_heartbeat(i, tmp);
            } catch (Exception et) {
                LOG.info("ydb_master_malloc_heartbeat"+tmp.toString(),et);
            }
        }

        // The rest of the pass only logs the caches, the new maps and each intermediate list.
        StringBuffer execIndexFull = new StringBuffer();
        execIndexFull.append(getExec2IndexCache().size()).append("(");
        getExec2IndexCache().forEach(new StringBufferVisitor(execIndexFull));
        execIndexFull.append(")");
        LOG.info("exec2indexFull:"+String.valueOf(execIndexFull));

        StringBuffer execLastLiveInfo = new StringBuffer();
        execLastLiveInfo.append(getMallocInfoCache().size()).append(" (");
        getMallocInfoCache().forEach(new NameAppender(execLastLiveInfo));
        execLastLiveInfo.append(")");
        execLastLiveInfo.append(" detail").append(" (");
        getMallocInfoCache().forEach(new EntryAppender(execLastLiveInfo));
        execLastLiveInfo.append(")");
        LOG.info("execLastLiveInfo:"+String.valueOf(execLastLiveInfo));

        LOG.info("SparkExectors new alloc exec2index:" + String.valueOf(exec2Index) + ",index2exec:"
                + String.valueOf(index2Exec) + ",liveWorkMap:" + String.valueOf(liveWorkMap) + ",maxExeIndex:"+maxExecIndex);
        LOG.info("hasallocIndex:" + String.valueOf(allocIndex) + ",diff:"
                + (MillisecondClock.CLOCK.now() - now));

        LOG.info("###[execIds_all] = [exexIds_Live] + [execIds_rep_drop]#######");
        LOG.info("execIds_all_socketLive:" + String.valueOf(execIds_all_socketLive));
        LOG.info("execIds_all_socketDie:" + String.valueOf(execIds_all_socketDie));

        LOG.info("execIds_rep_drop:" + String.valueOf(execIds_rep_drop));
        LOG.info("exexIds_Live:" + String.valueOf(exexIds_Live));
        LOG.info(">>>>index2exec_old:" + String.valueOf(index2exec_old));
        LOG.info(">>>>execIndex_newID:" + String.valueOf(execIndex_newID));
        LOG.info(">>>>^^^^overProcessList:" + String.valueOf(overProcessList));
        LOG.info(">>>>^^^^overProcessList_drop:" + String.valueOf(overProcessList_drop));
        LOG.info(">>>>exeIndex_rep:" + String.valueOf(exeIndex_rep));
        LOG.info(">>>>^^^^exeIndex_rep_drop:" + String.valueOf(repDrop));
    }

    /**
     * Source of placeholder ids for empty slots in refreshExecutors.
     */
    public static AtomicInteger allocSeq  = new AtomicInteger(0);

    /**
     * A record times out only when both limits are exceeded: the version gap (current
     * updateVersion minus the record's version) and the wall-clock age since its timestamp.
     */
    public static boolean isTimeout(long updateVersion, StatValue maybeReplaceExecId) {
        long hbdiff = updateVersion - maybeReplaceExecId.version;
        long timeNow = MillisecondClock.CLOCK.now();
        long diffts = timeNow - maybeReplaceExecId.timestamp;
        long mallocTimeoutTs = UniqConfig.INSTANCE().mallocTimeoutTs();
        if (hbdiff > UniqConfig.INSTANCE().mallocTimeoutVersion()
                && diffts > mallocTimeoutTs) {
            LOG.info("isTimeout true hbdiff:"+hbdiff+",diffts:"+diffts);
            return true;
        } else {
            LOG.info("isTimeout false hbdiff:"+hbdiff+",diffts:"+diffts);
            return false;
        }
    }

    /**
     * Set at the end of every refresh that passes the early return, even when a step failed, so
     * later calls return early until reset or a rebuild clears it.
     */
    private static boolean initialized  = false;

    /**
     * With rebuild, the collected endpoints are cleared first. Each Spark source is read in its
     * own try, so an error in one stops only that source's remaining entries; an executor id that
     * does not parse as an integer is such an error. The driver's block manager is skipped unless
     * Spark runs locally.
     */
    public static void refresh(boolean rebuild) {
        synchronized (lock) {
            if (rebuild) {
                clearState();
            }
            if(initialized){
                return;
            }
            SparkContext sc = SparkHelper.getSparkContext();
            try {
                Seq<BlockManagerId> blockIds = sc.jobProgressListener().blockManagerIds();
                for (int i = 0; i < blockIds.size(); i++) {
                    BlockManagerId blockId = (BlockManagerId) blockIds.apply(i);
                    if (!blockId.isDriver() || sc.isLocal()) {
                        String label = "jobProgressListener";
                        FieldKey execId = new FieldKey(Integer.parseInt(Ya100HiveTableInputFormat.toExecutorId(blockId.executorId())),blockId.host(), blockId.port());
                        String label1 = socketLabels.get(execId);
                        if (label1 != null) {
                            label = label + "," + label1;
                        }
                        socketLabels.put(execId, label);
                    }
                }
            } catch (Throwable t) {
                HeartBeatRunTimeWarnExceptions.reportException("SparkExectors",t);
                LOG.error("SparkExectors", t);
            }
            try {
                Seq<StorageStatus> storageStatusList = ((SparkUI) sc.ui().get()).executorsListener().storageStatusList();
                for (int i = 0; i < storageStatusList.size(); i++) {
                    StorageStatus status = (StorageStatus) storageStatusList.apply(i);
                    BlockManagerId blockId = status.blockManagerId();
                    if (!blockId.isDriver() || sc.isLocal()) {
                        String label = "executorsListener";
                        FieldKey execId = new FieldKey(Integer.parseInt(Ya100HiveTableInputFormat.toExecutorId(blockId.executorId())) ,blockId.host(), blockId.port());
                        String label1 = socketLabels.get(execId);
                        if (label1 != null) {
                            label = label + "," + label1;
                        }
                        socketLabels.put(execId, label);
                    }
                }
            } catch (Throwable t) {
                HeartBeatRunTimeWarnExceptions.reportException("SparkExectors",t);
                LOG.error("SparkExectors", t);
            }
            try {
                refreshExecutors();
                LOG.info("fresh executers " + rebuild);
                // The listener is registered at most once, on the first refresh that reaches this
                // point.
                if (instance == null) {
                    instance = new SparkExecutorTracker();
                    sc.addSparkListener(instance);
                    LOG.info("addSparkListener " + rebuild);
                }
            } catch (Throwable t) {
                HeartBeatRunTimeWarnExceptions.reportException("SparkExectors",t);
                LOG.error("SparkExectors", t);
            }
            initialized  = true;
            return;
        }
    }

    public static SparkExecutorTracker instance = null;

    @Override
    public void onExecutorAdded(SparkListenerExecutorAdded executorAdded) {
        LOG.info("SparkExectors onExecutorAdded:" + executorAdded.executorId());
        reset();
        triggerHeartBeat();
    }

    /**
     * Time of the last trigger; asyncLock makes the check and update atomic, so simultaneous
     * events fire once.
     */
    private static AtomicLong lastAsyncHeartBeat = new AtomicLong(0);
    private static Object asyncLock = new Object();

    /**
     * Fires only when a heartbeat instance exists and more than 15 ms have passed since the last
     * trigger; asyncRun(30) runs outside the lock.
     */
    public static void triggerHeartBeat() {
        YdbSqlHeartBeat hr = YdbSqlHeartBeat.getOrNull();
        if (hr != null) {
            boolean trigger = false;
            synchronized (asyncLock) {
                if ((MillisecondClock.CLOCK.now() - lastAsyncHeartBeat.get()) > 15) {
                    lastAsyncHeartBeat.set(MillisecondClock.CLOCK.now());
                    trigger = true;
                }
            }
            if (trigger) {
                try {
                    hr.asyncRun(30);
                } catch (Throwable t) {
                    HeartBeatRunTimeWarnExceptions.reportException("SparkExectors",t);
                    LOG.error("SparkExectors onExecutorAdded:", t);
                }
            }
        }
    }

    @Override
    public void onExecutorRemoved(SparkListenerExecutorRemoved executorRemoved) {
        LOG.info("SparkExectors onExecutorRemoved:" + executorRemoved.executorId() + ","
                + executorRemoved.reason());

        reset();
        triggerHeartBeat();
    }

    /**
     * The remaining callbacks do nothing; only executor add and remove events change this
     * tracker's state.
     */
    @Override
    public void onApplicationEnd(SparkListenerApplicationEnd event) {

    }

    @Override
    public void onApplicationStart(SparkListenerApplicationStart event) {

    }

    @Override
    public void onBlockManagerAdded(SparkListenerBlockManagerAdded event) {

    }

    @Override
    public void onBlockManagerRemoved(SparkListenerBlockManagerRemoved event) {

    }

    @Override
    public void onBlockUpdated(SparkListenerBlockUpdated event) {

    }

    @Override
    public void onEnvironmentUpdate(SparkListenerEnvironmentUpdate environmentUpdate) {

    }

    @Override
    public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate hostPortExecutor) {

    }

    @Override
    public void onJobEnd(SparkListenerJobEnd jobEnd) {

    }

    @Override
    public void onJobStart(SparkListenerJobStart jobStart) {

    }

    @Override
    public void onStageCompleted(SparkListenerStageCompleted arg0) {

    }

    @Override
    public void onStageSubmitted(SparkListenerStageSubmitted stageSubmitted) {

    }

    @Override
    public void onTaskEnd(SparkListenerTaskEnd list) {

    }

    @Override
    public void onTaskGettingResult(SparkListenerTaskGettingResult getting) {

    }

    @Override
    public void onTaskStart(SparkListenerTaskStart taskStart) {

    }

    @Override
    public void onUnpersistRDD(SparkListenerUnpersistRDD unpersistRDD) {

    }

}
