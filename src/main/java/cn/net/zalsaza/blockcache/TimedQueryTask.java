/*
 * Runs one parsed SQL request through YdbApi as a Callable. It stamps the shared start time first,
 * so whoever holds the same AtomicLong can measure elapsed time.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class TimedQueryTask implements Callable {

    final AtomicLong startTime;
    final AtomicBoolean finished;
    final SqlQueryParser request;
    final boolean flag;

    TimedQueryTask(SqlQueryParser request, AtomicLong startTime, AtomicBoolean finished, boolean flag) {
        this.request = request;
        this.startTime = startTime;
        this.finished = finished;
        this.flag = flag;
    }

    public String execute() throws Exception {
        try {
            startTime.set(System.currentTimeMillis());
            return YdbApi.runQuery(request.params.toString(), finished, flag);
        } catch (Throwable ex) {
            // Any throwable, errors included, reaches the caller of call() as a checked Exception.
            throw new Exception(ex);
        }
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }

}
