/*
 * A Lucene concurrent merge scheduler that records the last merge failure instead of letting it
 * vanish on a background thread. Its daemon merge threads are named with and run at the configured
 * priority, and it routes uncaught exceptions into the same reference. A merge run calls
 * clearError before writing and takeError after closing the writer, and it fails when an error was
 * captured.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbUncaughtExceptionHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.store.Directory;

public class ErrorCapturingMergeScheduler extends ConcurrentMergeScheduler {

    /**
     * Holds only the most recent failure; a later error overwrites an earlier one.
     */
    AtomicReference<Throwable> mergeError = new AtomicReference<>( null );

    /**
     * Reads and clears the error in one atomic step, so each failure is reported to only one
     * caller.
     */
    public Throwable takeError( ) {
        return mergeError.getAndSet( null );
    }

    public void clearError( ) {
        mergeError.set( null );
    }

    @Override
    protected void handleMergeException( Directory dir, Throwable exc ) {
        mergeError.set( exc );
        // The error is stored first, so it is already visible before the parent class handles it.
        super.handleMergeException( dir, exc );
    }

    protected synchronized MergeThread getMergeThread( IndexWriter writer, MergePolicy.OneMerge merge ) {
        MergeThread thread = new MergeThread( writer, merge );
        thread.setDaemon(true);
        int Lucene_MGERGER_PRO = UniqConfig.INSTANCE().getLuceneMgerger_pro();
        thread.setName("Lucene Merge Thread " + Lucene_MGERGER_PRO + " #" + mergeThreadCount++);
        // Exceptions that escape the thread land in the same reference that takeError reads.
        thread.setUncaughtExceptionHandler(new YdbUncaughtExceptionHandler(mergeError));
        if ( thread.getPriority() != Lucene_MGERGER_PRO) {
            thread.setPriority(Lucene_MGERGER_PRO);
        }
        return thread;
    }

}
