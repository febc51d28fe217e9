/*
 * Wraps an IndexReader with a small expiring store and RAM accounting. The reader sits in an
 * atomic reference. When the wrapper is garbage-collected, finalize takes the reader out at most
 * once, records stats and hands it to ReaderCloseTask on the finalize pool. IndexSearcherHandle
 * shares its accessSeq counter with each wrapper and treats a null getReader as a reader that must
 * be reopened.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.ReaderRamKb;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.utils.FinalizeThreads;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.IndexReader;

public class TrackedReader {
    /**
     * Size and timeout come from configuration; each expired entry adds one to the doc value stats
     * through ReaderCacheListener.
     */
    ExpiringStore<Object, Object> cache = new ExpiringStore<Object, Object>(UniqConfig.INSTANCE().DocValuesSizeSegmentBIG(),
            UniqConfig.INSTANCE().DocValuesSizeBIGTimeout(), 3, new ReaderCacheListener(this));

    public void maintain() {
        cache.maintain();
        synchronized (IndexSearcherHandle.registryLock) {
            // WeakHashMap.size clears entries whose keys were collected, so this call prunes the
            // registry.
            IndexSearcherHandle.trackedReaders.size();
        }
    }

    /**
     * Registers the key in the weak registry before storing it, so trackedCount includes it.
     */
    public void put(Object key, Object val) {
        synchronized (IndexSearcherHandle.registryLock) {
            IndexSearcherHandle.trackedReaders.put(key, IndexSearcherHandle.presentMarker);
        }

        cache.put(key, val);
        cache.maintain();
    }

    private AtomicReference<IndexReader> readerRef = new AtomicReference<IndexReader>(null);
    AtomicLong accessSeq;
    final boolean trackRam;
    public final String name;

    public TrackedReader(String name, IndexReader reader, AtomicLong accessSeq, boolean trackRam) {
        super();
        // Set first so getReader already returns the reader while the constructor measures RAM
        // below.
        this.readerRef.set(reader);
        this.accessSeq = accessSeq;
        this.trackRam = trackRam;
        this.name = name;
        if (trackRam) {
            BlockCacheStats.onReaderOpen(computeRamKb());
        }
    }

    /**
     * getAndSet(null) hands the reader out at most once, and the shared accessSeq moves to a new
     * counter value at the same time.
     */
    private IndexReader detachReader() {
        accessSeq.set(IndexSearcherHandle.idCounter.incrementAndGet());
        return readerRef.getAndSet(null);
    }

    public IndexReader getReader() {
        return readerRef.get();
    }

    boolean ramComputed = false;
    int ramKb = -1;
    Object ramLock = new Object();
    long ramComputedAt = 0;

    public int computeRamKb() {
        synchronized (ramLock) {
            // recompute at most every 10 minutes
            if (!ramComputed || MillisecondClock.CLOCK.now() - ramComputedAt > 600000L) {
                ramComputedAt = MillisecondClock.CLOCK.now();
                int oldRam = this.ramKb;
                this.ramKb = ReaderRamKb.ramUsedKb(this);
                this.ramComputed = true;

                // ramKb starts at -1, so the first measurement is logged as init.
                String type = oldRam < 0 ? "init" : (oldRam == this.ramKb ? "same" : "change");

                IndexSearcherHandle.logger.info(name + " " + type + " ReaderRamKb from " + oldRam + " to " + this.ramKb + " "
                        + ReaderRamKb.getDebugInfo(this.getReader()));

            }
            return this.ramKb;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        int atomReaderSize = cache.size();
        BlockCacheStats.addDocValueSize(atomReaderSize);
        IndexSearcherHandle.logger.info("finalize AtomReader " + atomReaderSize);
        IndexReader reader = detachReader();
        if (reader != null) {
            if (trackRam) {
                // Reports the last computed ramKb, not a fresh measurement.
                BlockCacheStats.onReaderField(ramKb);
            }
            FinalizeThreads.getPool().execute(new ReaderCloseTask(this, reader));
        }
    }

}
