/*
 * Carries what a merge produced: the document count, the highest source version and any error. The
 * error is written by the worker thread and read by the caller.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.atomic.AtomicReference;

public class MergeResult{
    public int docCount = 0;
    public long maxVersion = -2;
    AtomicReference<Throwable> error = new AtomicReference<Throwable>();
}
