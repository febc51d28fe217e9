/*
 * Collects small in-memory index segments, called buffers here, keyed by increasing ids, and folds
 * them together once there are too many. writeDocuments builds a new RAM segment from field lists,
 * and addBuffer and commitBuffer publish segments that are already built. writeDocuments and
 * commitBuffer also run mergeBuffers, which combines a prefix of the sorted buffers into one.
 * optimizeBuffers detaches the whole map through swapBuffers and merges it into one segment for
 * the caller. The buffers map is guarded by lock, and callers that pass a file lock take its write
 * lock before lock.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferWriter {
    public static Logger logger = LoggerFactory.getLogger("BufferWriter");

    /**
     * lock used to operate buffers
     */
    private Object lock = new Object();
    /**
     * swapBuffers replaces this map as a whole, so reads and writes of the reference go through
     * lock even though the map is concurrent; keys come from Utils.getIncLong or from a
     * BufferedIndex's bufferId.
     */
    private ConcurrentHashMap<Long, CommitState> buffers = new ConcurrentHashMap<Long, CommitState>();

    private final RealTimeDirectoryParams context;

    public BufferWriter(RealTimeDirectoryParams context) {
        super();
        this.context = context;
    }

    /**
     * Publishes a ready segment under a fresh id without a merge check, so the count can pass the
     * limit until the next write or commit.
     */
    public void addBuffer(CommitState buffer) {
        synchronized (lock) {
            buffers.put(Utils.getIncLong(), buffer);
        }
    }

    /**
     * Returns two timings: close is the time from just before the writer close to just before
     * publishing, and add is the time from the start to just before the close.
     */
    public String writeDocuments(IndexSchema schema, ArrayList<ArrayList<IndexableField>> vals, ReadWriteLock fileLock)
            throws IOException {
        long start = MillisecondClock.CLOCK.now();
        long key = Utils.getIncLong();
        CacheScope priority = DirectoryFactoryHelper.getPriority("buffer_write", schema.getTableName());

        // The name bufferDir_<key> uses the same key the segment is later stored under in buffers.
        CommitState indexSegmentLocal = new CommitState(context.description, String.valueOf("bufferDir_" + key), schema,
                new RamDirectory(DirectoryFactoryHelper.getSharedInstance(), priority));
        indexSegmentLocal.storageType = StorageType.buffer;

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(schema.getIndexAnalyzer());
        indexWriterConfig.setMergeScheduler(new ErrorCapturingMergeScheduler());
        Ya100Codes.setCodes(indexWriterConfig);
        IndexWriter writer = new IndexWriter(indexSegmentLocal.getDirectory(), indexWriterConfig);
        // A null delete term makes this a plain add; each inner list in vals becomes one document.
        writer.updateDocuments(null, vals);
        long beforeClose = MillisecondClock.CLOCK.now();
        // Closing commits the documents into the RAM directory, and this must finish before the
        // segment becomes visible in buffers.
        writer.close();
        // Reapplies the priority object with the buffer_read setting now that writing is done.
        DirectoryFactoryHelper.applyPriority("buffer_read", schema.getTableName(), priority);

        long beforeAdd = MillisecondClock.CLOCK.now();

        // Without a file lock only lock guards the publish; with one, its write lock is taken
        // first, the same order commitBuffer uses, so the two paths cannot deadlock each other.
        if (fileLock == null) {
            CommitState segment;
            synchronized (lock) {
                buffers.put(key, indexSegmentLocal);
                // Runs while lock is held, as mergeBuffers requires.
                mergeBuffers(schema);
                segment = null;
            }
        } else {
            fileLock.writeLock().lock();
            CommitState segment;
            try {
                synchronized (lock) {
                    buffers.put(key, indexSegmentLocal);
                    mergeBuffers(schema);
                    segment = null;
                }
            } finally {
                fileLock.writeLock().unlock();
            }
        }
        return "close:" + (beforeAdd - beforeClose) + ",add:" + (beforeClose - start);
    }

    /**
     * Publishes an already built buffer under its own bufferId, replacing any entry with that id,
     * then checks for a merge; the returned time includes waiting for the locks.
     */
    public String commitBuffer(IndexSchema schema, BufferedIndex bufferIndex, ReadWriteLock fileLock) {
        long ts = MillisecondClock.CLOCK.now();
        if (fileLock == null) {
            synchronized (lock) {
                logger.info("bufferList commit:" + bufferIndex.index.describe() + "," + context.describe());
                buffers.put(bufferIndex.bufferId, bufferIndex.index);
                mergeBuffers(schema);
            }
        } else {
            fileLock.writeLock().lock();
            try {
                synchronized (lock) {
                    logger.info("bufferList commit:" + bufferIndex.index.describe() + "," + context.describe());
                    buffers.put(bufferIndex.bufferId, bufferIndex.index);
                    mergeBuffers(schema);
                }
            } finally {
                fileLock.writeLock().unlock();
            }
        }
        long beforeWrite = MillisecondClock.CLOCK.now();
        return "add doc close:" + (beforeWrite - ts);
    }

    /**
     * Must be called with lock held. Example: with a limit of 10 and a merge factor of 4, the
     * tenth buffer causes the first 4 entries in sort order to be merged into one, leaving 7.
     * Failures are reported and logged, not thrown.
     */
    private void mergeBuffers(IndexSchema schema) {
        if (buffers.size() < UniqConfig.INSTANCE().RealTimeMaxIndexCountBuffer()) {
            return;
        }

        logger.info("####mergerBuffer2Buffer start####bufferList.size():" + buffers.size() + "@"
                + UniqConfig.INSTANCE().RealTimeMaxIndexCountBuffer());
        ArrayList<CommitState> directorys = new ArrayList<CommitState>();
        ArrayList<Long> bufferIds = new ArrayList<Long>();
        int removed = 0;
        try {
            ArrayList<DirectoryInfoEntry> chooose = new ArrayList<DirectoryInfoEntry>();
            // find segment with minimum current timestamp
            long minTs = MillisecondClock.CLOCK.now();
            // minTs is the smallest timestamp over every buffer, not only the chosen ones, and
            // becomes the merged segment's timestamp.
            for (Map.Entry<Long, CommitState> item : buffers.entrySet()) {
                CommitState convert = item.getValue();
                chooose.add(new DirectoryInfoEntry(String.valueOf(item.getKey()), convert));
                minTs = Math.min(minTs, convert.timestamp);
            }
            // The order comes from DirectoryInfoEntry's comparison; the merge takes the first
            // entries of this list.
            Collections.sort(chooose);

            int count = 0;
            for (DirectoryInfoEntry dir : chooose) {
                if (count >= UniqConfig.INSTANCE().RealTimeMergeFactorBuffer()) {
                    break;
                }

                directorys.add(dir.directory);
                // The entry's path holds the map key as text, so parsing it gives back the id to
                // remove.
                long src = Long.parseLong(dir.path);
                bufferIds.add(src);
                count++;
            }

            // 使用Buffer进行合并
            logger.info("####mergerBuffer2Buffer####mergerchoose =>" + bufferIds + ",all:" + DirectoryInfoEntry.joinPaths(chooose) + ","
                    + UniqConfig.INSTANCE().RealTimeMergeFactorDisk());
            RamSegmentWriter target = new RamSegmentWriter(context.description, schema, minTs, StorageType.buffer);
            RealTimeDirectorUtils.mergeSegments("buffer_write", "buffer_read", schema,
                    directorys, target, MergeStage.buffer2buffer);
            // Sources are removed only after mergeSegments returns, so a merge that throws leaves
            // every buffer in place.
            for (Long src : bufferIds) {
                CommitState remove = buffers.remove(src);
                if (remove != null) {
                    removed++;
                }
            }
            // Adds the merged segment under the writer's uniqueId.
            target.registerTo(buffers);
        } catch (Throwable thex) {
            HeartBeatRunTimeWarnExceptions.reportException("mergerBuffer2Buffer", thex);
            logger.error("####ramMerger2Ram_error####", thex);
        }
        // Logs removed count, chosen count, remaining count and the limit, separated by @.
        logger.info("####mergerBuffer2Buffer end####bufferList.size():" + removed + "@" + bufferIds.size() + "@" + buffers.size() + "@"
                + UniqConfig.INSTANCE().RealTimeMaxIndexCountBuffer());
    }

    /**
     * Detaches all buffers and merges them into one new RAM segment. Returns null when there were
     * none. If the merge fails, the error is logged, the detached buffers are put back for the next
     * commit and null is returned.
     */
    public CommitState optimizeBuffers(IndexSchema schema) {
        // Detaching under lock lets writers keep publishing into the fresh map while the merge
        // below runs without lock.
        ConcurrentHashMap<Long, CommitState> swap = swapBuffers();
        if (swap.size() == 0) {
            return null;
        }
        logger.info("####oplimizeBuffer start####");
        RamSegmentWriter target = new RamSegmentWriter(context.description, schema, MillisecondClock.CLOCK.now(), StorageType.buffer);

        int count = 0;
        long maxTs = -1;
        WriterConfigProvider configProvider = new MergeConfigProvider(schema);
        try {
            MergeResult mergeResult = IndexMerger.mergeWithTimeout("buffer_write",
                    "buffer_read", schema, swap.values(), target, configProvider);

            // The document count is only used for the finish log.
            count += mergeResult.docCount;
            maxTs = Math.max(maxTs, mergeResult.maxVersion);
        } catch (Throwable ex) {
            HeartBeatRunTimeWarnExceptions.reportException("oplimizeBuffer", ex);
            logger.error("merger", ex);
            synchronized (lock) {
                // Entries published since the swap stay in the map next to the restored ones.
                buffers.putAll(swap);
            }
            return null;
        }

        logger.info("####oplimizeBuffer finish####numberDoc:" + count);
        return target.getSegment();
    }

    /**
     * Copies the map under lock, so the result does not change with later publishes, merges or
     * swaps.
     */
    public DirectoryInfosSize snapshot() {
        HashMap<Long, CommitState> copy = new HashMap<Long, CommitState>();
        synchronized (lock) {
            copy.putAll(buffers);
        }
        return new DirectoryInfosSize(copy);
    }

    public int size() {
        synchronized (lock) {
            return buffers.size();
        }
    }

    /**
     * Hands the current map to the caller, who then owns its segments, and installs an empty map
     * for later publishes.
     */
    public ConcurrentHashMap<Long, CommitState> swapBuffers() {
        synchronized (lock) {
            ConcurrentHashMap<Long, CommitState> ret = buffers;
            buffers = new ConcurrentHashMap<Long, CommitState>();
            return ret;
        }
    }

}
