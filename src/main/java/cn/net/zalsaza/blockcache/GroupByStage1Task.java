/*
 * Runs the first group-by stage for one split of workers as a pool task. It copies the query
 * parameters, adds keys that make one host of the split the merger for the whole split (merger
 * name, split index, full worker list, merger host), and sends that single request through the
 * dispatcher. If the send fails, the shared code reference is set to "1" before the error is
 * rethrown wrapped, so the caller can see the failure.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class GroupByStage1Task  implements Callable {
	
	final ModifiableSolrParams params;
	final int shardIndex;
	final HostList split;
	final AtomicReference codeRef;
	final AtomicReference networkCodeRef;
	final AutoShutdownPool pool;
	final ShardDispatcher dispatcher;
	
	GroupByStage1Task(ShardDispatcher dispatcher,ModifiableSolrParams params, int shardIndex,HostList split,
			AtomicReference codeRef,AtomicReference networkCodeRef, AutoShutdownPool pool){
		this.dispatcher = dispatcher; 
		this.params = params;
		this.shardIndex = shardIndex;
		this.split = split;
		this.codeRef = codeRef;
		this.networkCodeRef = networkCodeRef;
		this.pool = pool;
	}
	
	public ArrayList<Object> executeGroupByStage1() throws Exception{

		// one host of the split merges stage 1 for the whole split
		ModifiableSolrParams subparamt = new ModifiableSolrParams(params);
		// The keys go on the copy made above rather than on params, because runCrossGroupBy hands
		// the same params object to every split task, and parallel tasks would otherwise overwrite
		// each other's index and host.
		subparamt.set("ydb.http.merger", "groupby_stage1");
		subparamt.set("ydb.http.merger.index", shardIndex);
		subparamt.set("ydb.http.merger.workerlist",split.hosts.toArray(new String[split.hosts.size()]));
		// The host picked here is both the only address contacted and the merger named in the
		// request, so the worker list tells it which peers to gather from.
		String host =split.pickHost();
		subparamt.set("ydb.http.merger.host", host);
		ArrayList<Object> result = new ArrayList<Object>();
		
		try {
			// Only one address is sent to, and the dispatcher keeps only payloads whose code is
			// "0", so the returned list holds at most one merged map.
			return  dispatcher.sendRequestAndGetResponse(codeRef,networkCodeRef,subparamt,Arrays.asList(host),shardIndex,pool);
		} catch (Throwable e1) {
			codeRef.set("1");
			throw new Exception(e1);
		}
		
	}

	public Object call() throws Exception {
		return this.executeGroupByStage1();
	}
}
