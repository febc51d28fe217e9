package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage tiers of one partition under RealTimeDirectory. Documents collect in a DocListBuffer
 * and are indexed into RAM buffers (BufferWriter); a commit merges the buffers into one searchable
 * RAM segment; RAM segments go to disk as segment directories under the partition path
 * (PathIndexFactory), where IndexMerger merges them further. Only disk segments survive a
 * restart; the rest is replayed from the binlog, above the highest txid the disk holds.
 */
public class DiskDirectory {
	public static Logger logger = LoggerFactory.getLogger("DiskDirectory");
	/**
	 * Segment directories under the partition path start with this.
	 */
	public static String segmentDirPrefix = "ydbindex_";
	/**
	 * Holds the txid set by setSavedTxid, for ids no disk segment carries any more (truncate,
	 * delete).
	 */
	public static String savedTxidFile = "ydb_txid";

	final RealTimeDirectoryParams params;
	final RealTimeCounters counters;
	final RealTimeDirectory owner;
	final DocListBuffer docList = new DocListBuffer();
	final BufferWriter bufferWriter;

	/**
	 * Guards both segment maps, savedTxid and the searcher list.
	 */
	private final Object segmentLock = new Object();
	/**
	 * Keys come from Utils.getIncLong at insertion, so key order is arrival order; getSearchers
	 * and the merges sort by it.
	 */
	private final ConcurrentHashMap<Long, CommitState> ramSegments = new ConcurrentHashMap<Long, CommitState>();
	private final ConcurrentHashMap<Long, CommitState> diskSegments = new ConcurrentHashMap<Long, CommitState>();
	/**
	 * Held by every change that rewrites segments (merges, RAM to disk, deletes), so a merge never
	 * reads a segment another change is editing.
	 */
	private final ReentrantLock mergeLock = new ReentrantLock();
	private final AtomicBoolean inited = new AtomicBoolean(false);
	/**
	 * -1 until initDisk finds a txid file or setSavedTxid runs.
	 */
	private long savedTxid = -1;
	private List<IndexSearcherHandle> searchers = null;
	/**
	 * Starts true so the first getSearchers call builds the list.
	 */
	private final AtomicBoolean searchersChanged = new AtomicBoolean(true);

	public DiskDirectory(RealTimeDirectoryParams params, RealTimeCounters counters, RealTimeDirectory owner) {
		this.params = params;
		this.counters = counters;
		this.owner = owner;
		this.bufferWriter = new BufferWriter(params);
	}

	private FileSystem getFs() {
		return HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
	}

	private String tableName() {
		return params.schema.getTableName();
	}

	/**
	 * Loads the committed segment directories of the partition and the saved txid. A segment
	 * directory without a commit file was left by a write that never finished and is deleted. Safe
	 * to run again after a failure.
	 */
	public void initDisk() throws IOException {
		DeleteScheduler.init(params);
		FileSystem fs = getFs();
		Path base = new Path(params.description);
		// For the ya100reader type the base path is not created; when it does not exist nothing
		// loads and savedTxid stays -1.
		if (!StoreType.ya100reader.equals(owner.getType())) {
			fs.mkdirs(base);
		}
		// Segments collect here and replace the live ones in one step under segmentLock, so a
		// rerun starts from the disk again and searchers never see half a load.
		HashMap<Long, CommitState> loaded = new HashMap<Long, CommitState>();
		long txid = -1;
		if (fs.exists(base)) {
			for (FileStatus status : fs.listStatus(base)) {
				String name = status.getPath().getName();
				// Only directories with the segment prefix count; the txid file and commit
				// directories are skipped.
				if (!status.isDirectory() || !name.startsWith(segmentDirPrefix)) {
					continue;
				}
				CommitState segment = openDiskSegment(Utils.pathToString(status.getPath()));
				if (!segment.readCommit()) {
					logger.warn("initDisk drop unfinished segment " + status.getPath() + "," + params.describe());
					fs.delete(status.getPath(), true);
					continue;
				}
				// Keys follow listStatus order, which becomes the search order of the loaded
				// segments.
				loaded.put(Utils.getIncLong(), segment);
			}
			Path txidPath = new Path(base, savedTxidFile);
			if (fs.exists(txidPath)) {
				FSDataInputStream in = fs.open(txidPath);
				try {
					// One long, as written by setSavedTxid.
					txid = in.readLong();
				} finally {
					in.close();
				}
			}
		}
		synchronized (segmentLock) {
			diskSegments.clear();
			diskSegments.putAll(loaded);
			savedTxid = txid;
			searchersChanged.set(true);
		}
		// Set only after the maps are filled, so isInited never reports a half-loaded partition.
		inited.set(true);
		logger.info("initDisk " + loaded.size() + " segments,savedTxid=" + txid + "," + params.describe());
	}

	public boolean isInited() {
		return inited.get();
	}

	private CommitState openDiskSegment(String path) {
		CacheScope scope = DirectoryFactoryHelper.getPriority("disk_read", tableName());
		CommitState segment = new CommitState(params.description, path, params.schema, new BlockFileDirectory(
				DirectoryFactoryHelper.getSharedInstance(), scope, new Path(path), UniqConfig.INSTANCE().getConfCache()));
		segment.priority = scope.getTime();
		segment.storageType = StorageType.file;
		return segment;
	}

	/**
	 * Path of a new segment directory; the time keeps names unique across restarts.
	 */
	public String nextPath() {
		// Example: base /t/p gives /t/p/ydbindex_<ms>_<n>; the counter separates two paths made in
		// the same millisecond.
		return Utils.pathToString(new Path(params.description, segmentDirPrefix + MillisecondClock.CLOCK.now() + "_" + Utils.getIncLong()));
	}

	/**
	 * Runs the delayed segment deletes now.
	 */
	public void purge() {
		DeleteScheduler.flush();
	}

	private void release(CommitState segment) {
		// Deletion is queued on DeleteScheduler, not done here; purge runs the queue.
		DeleteScheduler.addForDelete(Utils.getIncLong(), segment);
	}

	/**
	 * Drops the documents not yet on disk: the doc list, the buffers and the RAM segments. The disk
	 * segments are released by the caller through getCommits and releaseCommit.
	 */
	public void clear() {
		// mergeLock keeps a merge or a RAM-to-disk write from picking up the segments dropped
		// here.
		mergeLock.lock();
		try {
			docList.drain();
			ArrayList<CommitState> dropped = new ArrayList<CommitState>(bufferWriter.swapBuffers().values());
			synchronized (segmentLock) {
				dropped.addAll(ramSegments.values());
				ramSegments.clear();
				searchersChanged.set(true);
			}
			// Released after leaving segmentLock.
			for (CommitState segment : dropped) {
				release(segment);
			}
			logger.info("clear " + dropped.size() + "," + params.describe());
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * Waits while a merge started without the caller's locks (mergeSegments) runs, so the caller
	 * does not hold lock through it and stall the writers.
	 */
	public void awaitWritable(ReadWriteLock lock) {
		long start = MillisecondClock.CLOCK.now();
		// Polls every 100 ms until no other thread holds mergeLock; the holding thread itself
		// never waits, and an interrupt does not end the wait.
		while (mergeLock.isLocked() && !mergeLock.isHeldByCurrentThread()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// Logs once per minute of waiting, then restarts the minute.
			if (MillisecondClock.CLOCK.now() - start > 60000) {
				logger.info("awaitWritable merge running " + params.describe());
				start = MillisecondClock.CLOCK.now();
			}
		}
	}

	/**
	 * Disk segments first, then RAM segments, each in the order they arrived; an empty partition
	 * gives the one-document empty index, as RealTimeDirectory does before init.
	 */
	public List<IndexSearcherHandle> getSearchers() throws IOException {
		synchronized (segmentLock) {
			// While nothing changed, callers get the same list object back.
			if (searchers != null && !searchersChanged.get()) {
				return searchers;
			}
			// Cleared before the rebuild inside segmentLock; a change that takes segmentLock
			// afterwards sets it again.
			searchersChanged.set(false);
			ArrayList<IndexSearcherHandle> list = new ArrayList<IndexSearcherHandle>();
			for (CommitState segment : new TreeMap<Long, CommitState>(diskSegments).values()) {
				list.add(segment.getReaderHolder());
			}
			for (CommitState segment : new TreeMap<Long, CommitState>(ramSegments).values()) {
				list.add(segment.getReaderHolder());
			}
			if (list.isEmpty()) {
				// A fresh empty index each time, so a search always has one searcher.
				list.add(new IndexSearcherHandle("", "", RealTimeDirectorUtils.createEmptyDirectoryQuiet(params.schema), "empty", params.schema));
			}
			searchers = list;
			return list;
		}
	}

	/**
	 * bytes is the caller's size of the document; a full doc list is indexed into a buffer at
	 * once.
	 */
	public void addDocument(YdbInputDocument doc, int bytes) throws IOException {
		docList.add(doc, bytes);
		if (docList.isFull()) {
			// The thread whose document fills the list does the indexing.
			docList.flush(params, bufferWriter, null);
		}
	}

	@SneakyThrows
	public void addDocs(ArrayList<ArrayList<IndexableField>> docs, ReadWriteLock lock) {
		String took = bufferWriter.writeDocuments(params.schema, docs, lock);
		if (logger.isDebugEnabled()) {
			logger.debug("addDocs " + docs.size() + "," + took + "," + params.describe());
		}
	}

	public boolean hasBufferChanges() {
		return !docList.isEmpty() || bufferWriter.size() > 0;
	}

	public boolean hasRamChanges() {
		return !ramSegments.isEmpty();
	}

	public boolean hasDiskData() {
		return !diskSegments.isEmpty();
	}

	/**
	 * The buffers hold more bytes than one partition may keep in them.
	 */
	public boolean isOversize() {
		return bufferWriter.snapshot().totalLength >= UniqConfig.INSTANCE().RealTimeBufferSize();
	}

	public boolean needsMerge() {
		return isOversize();
	}

	/**
	 * Indexes the doc list into a buffer and merges all buffers into one RAM segment, or null when
	 * there is nothing buffered. Runs outside the searchers' lock.
	 */
	public CommitState prepareCommit() throws IOException {
		// The doc list is indexed first so its documents are part of the commit.
		docList.flush(params, bufferWriter, null);
		return bufferWriter.optimizeBuffers(params.schema);
	}

	/**
	 * Makes the prepared segment searchable as a RAM segment.
	 */
	public void commitBuffer(CommitState commitState) {
		if (commitState == null) {
			return;
		}
		// Marked ram before it becomes visible to getSearchers.
		commitState.storageType = StorageType.ram;
		synchronized (segmentLock) {
			ramSegments.put(Utils.getIncLong(), commitState);
			searchersChanged.set(true);
		}
	}

	/**
	 * Past RealTimeMaxRamIndexCountDisk RAM segments, the smallest RealTimeMergeFactorRam of them
	 * are merged into one.
	 */
	public void syncRam(ReadWriteLock lock) throws IOException {
		// Read without mergeLock as a cheap first test; the chosen set is built under the lock.
		if (ramSegments.size() < UniqConfig.INSTANCE().RealTimeMaxRamIndexCountDisk()) {
			return;
		}
		mergeLock.lock();
		try {
			List<Map.Entry<Long, CommitState>> chosen = smallest(ramSegments, UniqConfig.INSTANCE().RealTimeMergeFactorRam(), null);
			// One segment or none leaves nothing to merge.
			if (chosen.size() < 2) {
				return;
			}
			// The merged segment takes the earliest source timestamp, so commitRam's age check
			// still sees the oldest data.
			RamSegmentWriter target = new RamSegmentWriter(params.description, params.schema, oldest(chosen), StorageType.ram);
			RealTimeDirectorUtils.mergeSegments("ram_write", "ram_read", params.schema, values(chosen), target, MergeStage.ram2ram);
			replace(lock, ramSegments, chosen, ramSegments, target.getSegment());
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * Writes the RAM segments to disk once they hold RealTimeRamSize bytes or the oldest is
	 * RealTimeLocalFlushSecs old; renewReader opens the new disk segment's reader right away.
	 */
	public void commitRam(ReadWriteLock lock, boolean renewReader) throws IOException {
		// Measured on a copy, so concurrent commits do not shift the numbers mid-check.
		DirectoryInfosSize ramSize = new DirectoryInfosSize(new HashMap<Long, CommitState>(ramSegments));
		boolean oversize = ramSize.totalLength >= UniqConfig.INSTANCE().RealTimeRamSize();
		// Example: RealTimeLocalFlushSecs 30 flushes once the oldest RAM segment is 30000 ms old.
		boolean old = MillisecondClock.CLOCK.now() - ramSize.oldestTimestamp >= 1000L * UniqConfig.INSTANCE().RealTimeLocalFlushSecs();
		if (!oversize && !old) {
			return;
		}
		logger.info("commitRam " + ramSize.totalLength + "," + oversize + "," + old + "," + params.describe());
		ramToDisk(lock, renewReader);
	}

	/**
	 * Writes every RAM segment to disk.
	 */
	@SneakyThrows
	public void flushToDisk(ReadWriteLock lock, boolean renewReader) {
		ramToDisk(lock, renewReader);
	}

	private void ramToDisk(ReadWriteLock lock, boolean renewReader) throws IOException {
		mergeLock.lock();
		try {
			// All RAM segments, in arrival order, go into one disk segment.
			List<Map.Entry<Long, CommitState>> chosen = new ArrayList<Map.Entry<Long, CommitState>>(new TreeMap<Long, CommitState>(ramSegments).entrySet());
			if (chosen.isEmpty()) {
				return;
			}
			PathIndexFactory target = newDiskWriter("ram2disk_write");
			RealTimeDirectorUtils.mergeSegments("ram2disk_write", "disk_read", params.schema, values(chosen), target, MergeStage.ram2disk);
			// Swapped only after the disk segment is fully written; a failed merge leaves the RAM
			// segments searchable.
			replace(lock, ramSegments, chosen, diskSegments, target.getIndex());
			if (renewReader) {
				target.getIndex().getReaderHolder().openReader(false);
			}
		} finally {
			mergeLock.unlock();
		}
	}

	private PathIndexFactory newDiskWriter(String role) {
		return new PathIndexFactory(params.description, params.schema, DirectoryFactoryHelper.getPriority(role, tableName()).getTime(), this);
	}

	/**
	 * Swaps the merged sources for the target under lock (when given), then queues the sources
	 * for delayed deletion.
	 */
	private void replace(ReadWriteLock lock, Map<Long, CommitState> from, List<Map.Entry<Long, CommitState>> sources,
			Map<Long, CommitState> to, CommitState target) {
		// A null lock, as from mergeSegments, swaps under segmentLock alone.
		if (lock != null) {
			lock.writeLock().lock();
		}
		try {
			synchronized (segmentLock) {
				// Removal and insertion share one segmentLock block, so getSearchers never sees
				// both sources and target, or neither.
				for (Map.Entry<Long, CommitState> e : sources) {
					from.remove(e.getKey());
				}
				// The newest key puts the target at the end of the search order.
				to.put(Utils.getIncLong(), target);
				searchersChanged.set(true);
			}
		} finally {
			if (lock != null) {
				lock.writeLock().unlock();
			}
		}
		// Sources are queued for deletion only after leaving the maps, outside both locks.
		for (Map.Entry<Long, CommitState> e : sources) {
			release(e.getValue());
		}
	}

	/**
	 * Up to max segments, smallest first; segments already final by the size limit of skipFinalOf
	 * (DirectoryInfoEntry.isFinalIndex) are left out, none when it is null.
	 */
	private List<Map.Entry<Long, CommitState>> smallest(Map<Long, CommitState> segments, int max, Boolean skipFinalOf) {
		ArrayList<DirectoryInfoEntry> entries = new ArrayList<DirectoryInfoEntry>();
		for (Map.Entry<Long, CommitState> e : new TreeMap<Long, CommitState>(segments).entrySet()) {
			DirectoryInfoEntry entry = new DirectoryInfoEntry(String.valueOf(e.getKey()), e.getValue());
			if (skipFinalOf != null && entry.isFinalIndex(skipFinalOf)) {
				continue;
			}
			entries.add(entry);
		}
		Collections.sort(entries);
		List<Map.Entry<Long, CommitState>> ret = new ArrayList<Map.Entry<Long, CommitState>>();
		for (DirectoryInfoEntry entry : entries) {
			if (ret.size() >= max) {
				break;
			}
			// The key travels through DirectoryInfoEntry.path as a string and is parsed back here.
			ret.add(new AbstractMap.SimpleEntry<Long, CommitState>(Long.parseLong(entry.path), entry.directory));
		}
		return ret;
	}

	private static ArrayList<CommitState> values(List<Map.Entry<Long, CommitState>> entries) {
		ArrayList<CommitState> ret = new ArrayList<CommitState>();
		for (Map.Entry<Long, CommitState> e : entries) {
			ret.add(e.getValue());
		}
		return ret;
	}

	private static long oldest(List<Map.Entry<Long, CommitState>> entries) {
		// Starting from now, an empty list or future timestamps give the current time.
		long ts = MillisecondClock.CLOCK.now();
		for (Map.Entry<Long, CommitState> e : entries) {
			ts = Math.min(ts, e.getValue().timestamp);
		}
		return ts;
	}

	public boolean needsReopen(boolean force) {
		return force || searchersChanged.get();
	}

	/**
	 * Rebuilds the searcher list under lock and opens its readers, so the next search does not
	 * wait for them; force opens every reader anew.
	 */
	public void reopen(boolean force, ReadWriteLock lock) throws IOException {
		List<IndexSearcherHandle> list;
		lock.writeLock().lock();
		try {
			// The list is rebuilt under the write lock; readers open after it is released.
			list = getSearchers();
		} finally {
			lock.writeLock().unlock();
		}
		for (IndexSearcherHandle handle : list) {
			if (force) {
				handle.refresh();
			} else {
				handle.openReader(false);
			}
		}
	}

	/**
	 * Segment count above which the final merge runs: it shrinks as the partition ages
	 * (RealTimeMergefinalcountConf).
	 */
	private int finalCount() {
		DirectoryInfosSize diskSize = new DirectoryInfosSize(new HashMap<Long, CommitState>(diskSegments));
		return UniqConfig.INSTANCE().RealTimeMergefinalcountConf(owner.getType(), MillisecondClock.CLOCK.now() - diskSize.oldestTimestamp);
	}

	public boolean hasPendingMerges(boolean isFinal) {
		if (isFinal) {
			return diskSegments.size() > finalCount();
		}
		return diskSegments.size() > UniqConfig.INSTANCE().RealTimeMaxIndexCountDiskConf(owner.getType());
	}

	/**
	 * Merges enough of the smallest non-final disk segments to come down to the final count;
	 * false when there was nothing to merge.
	 */
	public boolean mergeFinal(ReadWriteLock lock) {
		mergeLock.lock();
		try {
			int finalCount = finalCount();
			if (diskSegments.size() <= finalCount) {
				return false;
			}
			// Merging n into one removes n-1. Example: 12 segments, final count 5, gives 8 unless
			// RealTimeMergeFactorOne is larger; skipped final segments can leave fewer.
			int factor = Math.max(UniqConfig.INSTANCE().RealTimeMergeFactorOne(), diskSegments.size() - finalCount + 1);
			return mergeDisk(lock, smallest(diskSegments, factor, true), "final_write");
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * Above RealTimeMaxIndexCountDiskConf disk segments, merges the smallest
	 * RealTimeMergeFactorDisk non-final ones.
	 */
	public boolean maybeMergeNonFinal(ReadWriteLock lock) {
		mergeLock.lock();
		try {
			if (!hasPendingMerges(false)) {
				return false;
			}
			return mergeDisk(lock, smallest(diskSegments, UniqConfig.INSTANCE().RealTimeMergeFactorDisk(), false), "disk_write");
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * One merge pass without the caller's locks: the final merge, or the count-driven one.
	 */
	public void mergeSegments(boolean isFinal) {
		// Checked before taking mergeLock; mergeFinal and maybeMergeNonFinal check again under it.
		if (!hasPendingMerges(isFinal)) {
			return;
		}
		if (isFinal) {
			mergeFinal(null);
		} else {
			maybeMergeNonFinal(null);
		}
	}

	@SneakyThrows
	private boolean mergeDisk(ReadWriteLock lock, List<Map.Entry<Long, CommitState>> chosen, String role) {
		// Fewer than two segments are left as they are.
		if (chosen.size() < 2) {
			return false;
		}
		logger.info("mergeDisk " + chosen.size() + "@" + diskSegments.size() + "," + role + "," + params.describe());
		PathIndexFactory target = newDiskWriter(role);
		RealTimeDirectorUtils.mergeSegments(role, "disk_read", params.schema, values(chosen), target, MergeStage.finaldisk);
		replace(lock, diskSegments, chosen, diskSegments, target.getIndex());
		return true;
	}

	/**
	 * Moves the disk segments of another directory (a committed staging index) under this
	 * partition by renaming their directories, and adds them as disk segments.
	 */
	public void mergeFrom(DiskDirectory other, FileSystem fs) throws IOException {
		mergeLock.lock();
		try {
			for (CommitState segment : new TreeMap<Long, CommitState>(other.getCommits()).values()) {
				String path = nextPath();
				// A failed rename stops the loop; segments already moved stay in this partition.
				if (!fs.rename(new Path(segment.getDirName()), new Path(path))) {
					throw new IOException("mergeFrom rename failed " + segment.getDirName() + "->" + path);
				}
				CommitState moved = openDiskSegment(path);
				// A moved segment without a commit file fails the move.
				if (!moved.readCommit()) {
					throw new IOException("mergeFrom no commit in " + path);
				}
				synchronized (segmentLock) {
					diskSegments.put(Utils.getIncLong(), moved);
					searchersChanged.set(true);
				}
				logger.info("mergeFrom " + segment.getDirName() + "->" + path + "," + params.describe());
			}
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * Deletes the matching documents from every RAM and disk segment and reopens their readers.
	 */
	@SneakyThrows
	public void deleteByQuery(Query[] queries) {
		mergeLock.lock();
		try {
			// Snapshot under segmentLock; mergeLock keeps merges from replacing these segments
			// while deletes run.
			ArrayList<CommitState> segments = new ArrayList<CommitState>();
			synchronized (segmentLock) {
				segments.addAll(diskSegments.values());
				segments.addAll(ramSegments.values());
			}
			for (CommitState segment : segments) {
				IndexWriterConfig config = new IndexWriterConfig(params.schema.getIndexAnalyzer());
				Ya100Codes.setCodes(config);
				// APPEND requires an existing index; NoMergePolicy leaves the segment's internal
				// segments as they are.
				config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
				config.setMergePolicy(NoMergePolicy.INSTANCE);
				IndexWriter writer = new IndexWriter(segment.getDirectory(), config);
				try {
					writer.deleteDocuments(queries);
					writer.commit();
				} finally {
					writer.close();
				}
				// Each segment's readers refresh right after its commit, so deletes show segment
				// by segment.
				segment.getReaderHolder().refresh();
			}
			synchronized (segmentLock) {
				searchersChanged.set(true);
			}
			logger.info("deleteByQuery " + segments.size() + " segments," + params.describe());
		} finally {
			mergeLock.unlock();
		}
	}

	/**
	 * Highest txid known to be on disk: the saved one or the version of any disk segment.
	 */
	public long getMaxTxidFromLocal() {
		synchronized (segmentLock) {
			// Starting from savedTxid counts ids that only the txid file holds.
			long max = savedTxid;
			for (CommitState segment : diskSegments.values()) {
				max = Math.max(max, segment.getVersion());
			}
			return max;
		}
	}

	@SneakyThrows
	public void setSavedTxid(long txid) {
		FileSystem fs = getFs();
		FSDataOutputStream out = fs.create(new Path(params.description, savedTxidFile), true);
		try {
			out.writeLong(txid);
		} finally {
			out.close();
		}
		// The in-memory value changes only after the file is written and closed; a failed write
		// leaves it as it was.
		synchronized (segmentLock) {
			savedTxid = txid;
		}
	}

	/**
	 * A copy of the disk segments, keyed by arrival.
	 */
	public Map<Long, CommitState> getCommits() {
		return new HashMap<Long, CommitState>(diskSegments);
	}

	/**
	 * Takes a disk segment out of the searchers and queues it for deletion.
	 */
	public void releaseCommit(CommitState commit) {
		boolean removed = false;
		synchronized (segmentLock) {
			for (Map.Entry<Long, CommitState> e : diskSegments.entrySet()) {
				// Matched by identity; another CommitState for the same directory is not removed.
				if (e.getValue() == commit) {
					removed = diskSegments.remove(e.getKey()) != null;
				}
			}
			searchersChanged.set(true);
		}
		// Queued only if it was still listed here, so a commit released twice is deleted once.
		if (removed) {
			release(commit);
		}
	}

	/**
	 * Commit directories still waiting under the partition: committed ones only (isCheck), or the
	 * staged ones too.
	 */
	@SneakyThrows
	public List<String> listPendingCommits(boolean isCheck) {
		List<String> ret = new ArrayList<String>();
		FileSystem fs = getFs();
		Path base = new Path(params.description);
		if (!fs.exists(base)) {
			return ret;
		}
		for (FileStatus status : fs.listStatus(base)) {
			String name = status.getPath().getName();
			if (name.startsWith(RealTimeDirectory.commitDirPrefix) || (!isCheck && name.startsWith(RealTimeDirectory.tmpCommitDirPrefix))) {
				ret.add(Utils.pathToString(status.getPath()));
			}
		}
		return ret;
	}

	/**
	 * Live documents on disk; unreadable segments count nothing.
	 */
	public long getDocCount() {
		long count = 0;
		for (CommitState segment : getCommits().values()) {
			// A negative count from countDocs adds 0.
			count += Math.max(RealTimeDirectorUtils.countDocs(segment.getDirectory()), 0);
		}
		return count;
	}
}
