/*
 * Wraps one index directory and hands out a TrackedReader for it, reusing an open reader where it
 * can. openReader looks first at a weak reference held here, then at the shared ReaderCaches
 * (bigCache for persistent directories, ramCache for RamDirectory), and opens a new reader only
 * when both miss or a reopen is forced. It then updates the cache entries. This runs under a
 * per-key lock from ReaderCaches, which clean also takes to drop the reader from every cache.
 * Static helpers report cache sizes and the size of a weak registry of keys stored through
 * TrackedReader.put.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.FinalizeThreads;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.store.Directory;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexSearcherHandle {
    public static Logger logger = LoggerFactory.getLogger("AutoCloseReader");
    private Directory directory;
    private String key;
    private IndexSchema schema;
    public String label;
    private String name;

    /**
     * Expects the six-element array from collectStats in its order: quick size, big primary size,
     * big size, finalize pool size, ram size, schema count.
     */
    public static String describeStats(int[] st, String bigcacheprobe) {
        return "quick:" + st[0] + ",big:" + st[1] + "@" + st[2] + //
                ",buckets:" + bigcacheprobe + //
                "" + ",finalize:" + st[3]//
                + ",ram:" + st[4] + ",schema:" + st[5];
    }

    public static int[] collectStats() {
        return new int[] { ReaderCaches.getInstance().quickCache.size(), ReaderCaches.getInstance().bigCache.primarySize(),
                ReaderCaches.getInstance().bigCache.size(), FinalizeThreads.getPoolSize(),
                ReaderCaches.getInstance().ramCache.size(), IndexSchema.getSize() };
    }

    public static String summaryStats() {
        return "quick:" + ReaderCaches.getInstance().quickCache.describe() + //
                ",big:" + ReaderCaches.getInstance().bigCache.describe() + //
                ",ram:" + ReaderCaches.getInstance().ramCache.describe();
    }

    /**
     * Writes five of those counts and leaves out the schema count.
     */
    public static void exportStats(Map<String, String> out) {
        out.put("reader_quick_lyn", String.valueOf(ReaderCaches.getInstance().quickCache.size()));
        out.put("reader_big_lyn", String.valueOf(ReaderCaches.getInstance().bigCache.size()));
        out.put("reader_bigram_lyn", String.valueOf(ReaderCaches.getInstance().bigCache.primarySize()));

        out.put("reader_finalize_lyn", String.valueOf(FinalizeThreads.getPoolSize()));
        out.put("reader_ram_lyn", String.valueOf(ReaderCaches.getInstance().ramCache.size()));
    }

    public Directory getDirectory() {
        return directory;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    /**
     * key, taken from forLogRelativeName, is both the cache key and the key for the per-key lock.
     */
    public IndexSearcherHandle(String name, String label, Directory directory, String forLogRelativeName, IndexSchema schema) {
        super();
        this.name = name;
        this.label = label;
        this.directory = directory;
        this.key = forLogRelativeName;
        this.schema = schema;
        // Seeds accessSeq from the shared counter; the same AtomicLong goes to each TrackedReader,
        // which bumps it again when its reader is detached.
        accessSeq.set(idCounter.incrementAndGet());
    }

    /**
     * Shared by all handles and by TrackedReader.detachReader, so each value it hands out is
     * distinct.
     */
    static AtomicLong idCounter = new AtomicLong(0);
    private AtomicLong accessSeq = new AtomicLong(0);

    /**
     * Returns the last timestamp, the creation time and the access sequence, in that order.
     */
    public List<Long> getAccessInfo() {
        return Arrays.asList(lastTimestamp.get(), createdAt, accessSeq.get());
    }

    /**
     * Forces a new reader and stores it in bigCache as well, replacing whatever the caches held
     * for this key.
     */
    public void refresh() {
        nextTimestamp();
        openReader(true, false);
    }

    /**
     * Keeps lastTimestamp strictly increasing: if it is 1000 and the clock also reads 1000, it
     * becomes 1001.
     */
    private void nextTimestamp() {
        synchronized (timestampLock) {
            long now = MillisecondClock.CLOCK.now();
            while (lastTimestamp.get() >= now) {
                now++;
            }
            lastTimestamp.set(now);
        }
    }

    private AtomicLong lastTimestamp = new AtomicLong(0);
    private Object timestampLock = new Object();
    private long createdAt = MillisecondClock.CLOCK.now();

    public String getKey() {
        return key;
    }

    /**
     * Any directory other than RamDirectory counts as persistent.
     */
    private boolean isPersistent() {
        return !(directory instanceof RamDirectory);
    }

    /**
     * clean all localcache for me
     */
    public void clean() {
        nextTimestamp();
        synchronized (ReaderCaches.getInstance().lockFor(key)) {
            // Setting the reference to null is why openReader checks cached for null.
            cached = null;
            logger.info("CleanReader:" + key + "," + ReaderCaches.getInstance().bigCache.size());
            ReaderCaches.getInstance().bigCache.remove(key);
            ReaderCaches.getInstance().quickCache.remove(key);
            ReaderCaches.getInstance().ramCache.remove(key);
        }

    }

    /**
     * A weak reference, so this handle alone does not keep a reader alive; once the reader is
     * collected, openReader falls back to the caches.
     */
    WeakReference<TrackedReader> cached = new WeakReference<TrackedReader>(null);

    /**
     * retrive AtomReader with file key
     */
    public TrackedReader openReader(boolean skipBigCache) {
        // Uses a cached reader unless none is found or the one found has no reader.
        return openReader(false, skipBigCache);
    }

    /**
     * retrive AtomReader with file key
     */
    public TrackedReader openReader(boolean forceOpen, boolean skipBigCache) {
        TrackedReader indexReader = null;
        boolean isPersistent = isPersistent();

        synchronized (ReaderCaches.getInstance().lockFor(key)) {
            TrackedReader old = null;
            if (cached != null) {
                old = cached.get();
            }

            try {
                // getReader returns null once a TrackedReader has been finalized and detached, so
                // such a wrapper counts as missing.
                if (forceOpen || old == null || old.getReader() == null) {
                    if (isPersistent) {
                        old = ReaderCaches.getInstance().bigCache.get(key);
                    } else {
                        old = ReaderCaches.getInstance().ramCache.get(key);
                    }

                    // forceOpen always opens a new reader, even when a cache held one.
                    if (forceOpen || old == null || old.getReader() == null) {
                        old = new TrackedReader(Utils.cutForLogEnd(key, 64),
                                RealTimeDirectorUtils.openReader(schema, directory, true), accessSeq, isPersistent);
                        logger.info("open " + Utils.cutForLogEnd(key, 64) + "," + old.getReader().maxDoc() + "," + label);
                    }
                    cached = new WeakReference<TrackedReader>(old);
                }
                indexReader = old;
                // Persistent readers always go into quickCache and go into bigCache unless
                // skipBigCache is set; RAM readers go only into ramCache.
                if (isPersistent) {
                    if (!skipBigCache) {
                        ReaderCaches.getInstance().bigCache.put(key, indexReader);
                        logger.info(" set big true " + Utils.cutForLogEnd(key, 64) + "," + indexReader.getReader().maxDoc() + "," + label);
                    } else {
                        logger.info(" set big false " + Utils.cutForLogEnd(key, 64) + "," + indexReader.getReader().maxDoc() + "," + label);
                    }
                    ReaderCaches.getInstance().quickCache.put(key, indexReader);
                } else {
                    ReaderCaches.getInstance().ramCache.put(key, indexReader);
                }
            } catch (Throwable e) {
                HeartBeatRunTimeWarnExceptions.reportException("openreadererror", e);
                logger.error("open error" + directory.toString(), e);
            }
            // Runs the reader's upkeep on each access before it is returned.
            old.maintain();

            return old;
        }
    }

    /**
     * Used as a weak set: each key maps to presentMarker and drops out once it is no longer
     * strongly referenced; every access goes through registryLock.
     */
    public static WeakHashMap<Object, Object> trackedReaders = new WeakHashMap<Object, Object>();
    public static Object presentMarker = new Object();
    public static Object registryLock = new Object();

    public static int trackedCount() {
        synchronized (registryLock) {
            return trackedReaders.size();
        }
    }
}
