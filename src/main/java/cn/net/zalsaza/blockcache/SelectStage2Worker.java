/*
 * Wraps one select second-stage request, sent to a single randomly chosen host, as a Callable that
 * returns that host's response list. The copied parameters carry the select_stage2 merger tag,
 * this task's index, the full host list and the chosen host. Failures are written to the shared
 * network code, which the dispatcher and other tasks also see.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class SelectStage2Worker implements Callable {

    final ModifiableSolrParams params;
    final int index;
    final HostList hosts;
    final AtomicReference networkCode;
    final AtomicReference errorCode;
    final ShardDispatcher worker;
    final AutoShutdownPool pool;

    SelectStage2Worker(ShardDispatcher worker, ModifiableSolrParams params_, int index, HostList hosts, AtomicReference networkCode, AtomicReference errorCode, AutoShutdownPool pool) {
        this.worker = worker;
        this.params = params_;
        this.index = index;
        this.hosts = hosts;
        this.networkCode = networkCode;
        this.errorCode = errorCode;
        this.pool = pool;
    }

    public ArrayList<Object> execute() throws Exception {
        // Works on a copy, because the same base parameters are reused by every task of this
        // stage.
        ModifiableSolrParams params_ = new ModifiableSolrParams(this.params);
        params_.set("ydb.http.merger", "select_stage2");
        params_.set("ydb.http.merger.index", index);
        params_.set("ydb.http.merger.workerlist", hosts.hosts.toArray(new String[hosts.hosts.size()]));
        String host = hosts.pickHost();
        params_.set("ydb.http.merger.host", host);
        ArrayList<Object> response = new ArrayList<Object>();
        try {
            response = worker.sendRequestAndGetResponse(networkCode, errorCode, params_, Arrays.asList(host), index, pool);
        } catch (Throwable ex) {
            // Any throwable, errors included, sets the network code to 1 and comes back as a
            // checked Exception through call().
            networkCode.set("1");
            throw new Exception(ex);
        }
        return response;
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }

}
