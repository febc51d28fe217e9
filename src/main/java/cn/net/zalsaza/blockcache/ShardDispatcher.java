/*
 * Fans query requests out to worker processes and merges what they return, in two stages for both
 * group-by and select. runCrossGroupBy and runCrossSelect first divide the workers into splits
 * with splitWorkers. With one split they call the stage methods locally; with more they run one
 * task per split in parallel, and each task sends merger keys to one host of its split, which
 * mergeWorkerResults reads to pick the matching stage method. sendRequestAndGetResponse is the
 * common fan-out: one socket task per address, results taken as they finish, and only code-0
 * payloads kept. Worker failures reach callers through the shared codeRef and networkCodeRef
 * rather than as exceptions.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class ShardDispatcher {
	/**
	 * Shared with RandomShardRequest and ShardRequestTask, which log timings and shard errors
	 * through it.
	 */
	public static final Logger logger = Logger.getLogger("ShardRequest");
	
	static DataOutputStream wrapOutput(Socket socket) throws IOException {
		OutputStream output = socket.getOutputStream();
		return new DataOutputStream(output);
		
	}
	
	static DataInputStream wrapInput(Socket socket) throws IOException {
		InputStream input = socket.getInputStream();
		return new DataInputStream(input);
		
	}

	/**
	 * Sends params to one randomly chosen worker and returns that worker's whole reply map,
	 * failure maps included. Unlike sendRequestAndGetResponse, it does not filter the reply by
	 * code. An empty work list makes work.get(0) throw, and that exception is rethrown unwrapped.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> sendRandomRequest(AtomicReference<String> codeRef,AtomicReference<String> networkCodeRef,
			ModifiableSolrParams params,List<String> work,AutoShutdownPool pool) {
		try {
			String requestId = UUID.randomUUID().toString();
			Set<Future> set = new HashSet<Future>();
			YdbTimeoutSubmitService submit=new YdbTimeoutSubmitService(pool);
			ArrayList<HashMap> result = new ArrayList<HashMap>();
			
			byte[] reqBytes = Utils.serialize(params.getMap());
			// a single worker, picked at random
			int selectIndex = (int) (Math.random()*work.size());
			String address = work.get(selectIndex);
			RandomShardRequest request = new RandomShardRequest(this, address, reqBytes, requestId, params,networkCodeRef,codeRef);
			
			Future f = submit.submitydb("shardrandomrequet",7200, request);
			set.add(f);
			
			// Each future returned by take is removed from the set, so the loop ends once every
			// submitted task has been taken.
			while (set.size() > 0) {
				Future f2 = submit.take();
				set.remove(f2);
				HashMap<String, Object> onesub = (HashMap<String, Object>) f2.get();
				result.add(onesub);
			}
			
			return result.size() > 0 ? result.get(0) : null;
		} catch (Throwable thrown) {
			// Checked exceptions from f2.get(), such as ExecutionException, leave this method
			// unchanged even though it declares no throws clause.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Uses the shared request pool for the worker sockets.
	 */
	public ArrayList<Object> sendRequestAndGetResponseDefault(AtomicReference<String> codeRef,AtomicReference<String> networkCodeRef,
			ModifiableSolrParams params, List<String> work,int index) {
		AutoShutdownPool pool = ExportThreadPools.requestPool();
		return sendRequestAndGetResponse(codeRef,networkCodeRef,params, work,index,pool);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Object> runParallel(ArrayList<Callable<ArrayList<Object>>> all,AutoShutdownPool pool) {
		try {
			long s = System.currentTimeMillis();
			Set<Future> set = new HashSet<Future>();
			YdbTimeoutSubmitService submit=new YdbTimeoutSubmitService(pool);
			ArrayList result = new ArrayList();
			
			for(Callable<ArrayList<Object>> c:all){
				Future f = submit.submitydb("pralexecute",7200, c);
				set.add(f);
			}
			
			while (set.size() > 0) {
				Future f2 = submit.take();
				set.remove(f2);
				ArrayList onesub = (ArrayList) f2.get();
				result.addAll(onesub);
			}
			long e =System.currentTimeMillis()-s;
			logger.info("PralExecute "+e+"\t"+all.size());
			return result;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	@SuppressWarnings("unchecked")
	public  ArrayList<Object>  sendRequestAndGetResponse(
			AtomicReference<String> codeRef,AtomicReference<String> networkCodeRef,
			ModifiableSolrParams params, List<String> work,int index,
			AutoShutdownPool pool) {
		try {
			String requestId = UUID.randomUUID().toString();
			logger.info("sendRequestAndGetResponse "+requestId+","+index+","+work.size()+","+params.get(SqlQueryParser.globalIdKey)+","+params.toString());
			Set<Future> set = new HashSet<Future>();
			YdbTimeoutSubmitService submit=new YdbTimeoutSubmitService(pool);
			ArrayList<HashMap> result = new ArrayList<HashMap>();
			
			byte[] reqBytes = Utils.serialize(params.getMap());

			for (String address : work) {  
				ShardRequestTask request = new ShardRequestTask(this, address, reqBytes, requestId, index, params,networkCodeRef,codeRef);
				Future f = submit.submitydb("sendrequestandgetresponse",7200, request);
				set.add(f);
			}

			while (set.size() > 0) {
				Future f2 = submit.take();
				set.remove(f2);
				HashMap<String, Object> onesub = (HashMap<String, Object>) f2.get();
				result.add(onesub);
			}

			ArrayList resultNew = new ArrayList();

			// keep only the payload of shards that answered with code 0
			for(HashMap one:result){
				// String.valueOf makes Integer 0 and "0" compare alike. The failure maps hold
				// Integer 1, which becomes "1"; a missing code becomes "null". Both are dropped.
				boolean endResult = String.valueOf(one.get("code")).equals("0");
				if (endResult) {
					resultNew.add(one.get("data"));
				}else{
					logger.error("shard exception:"+one.toString());
				}
			}
			
			return resultNew;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The split count is max(n / splitSize, splitCount), capped at n. For example, 10 workers with
	 * splitSize 4 and splitCount 3 give max(2,3) = 3 splits. Workers are grouped by the host part
	 * before ":" and dealt round-robin, so the workers of one host go to consecutive splits. With
	 * hosts a (a:1, a:2) and b (b:1), 2 splits, and a iterated first, the result is a:1 and b:1 in
	 * split 0 and a:2 in split 1. The order of the host groups follows HashMap iteration.
	 */
	public  HostList[] splitWorkers(List<String> workers) {
		int limit = Math.max(workers.size()/UniqConfig.INSTANCE().ydbRequestSplitSize(), UniqConfig.INSTANCE().ydbRequestSplitCount());
		limit = Math.min(limit, workers.size());
		HostList[] result = new HostList[limit];
		for(int i=0;i<result.length;i++){
			result[i]  = new HostList();
		}
		
		HashMap<String,ArrayList<String>> all = new HashMap<String,ArrayList<String>>();
		
		// group workers by host name, then deal them round-robin over the splits
		for(String w:workers){
			String[] sp = w.split(":");
			ArrayList<String> one = all.get(sp[0]);
			if(one==null){
				one = new ArrayList<String>();
				all.put(sp[0], one);
			}
			one.add(w);
		}
		
		int start=0;
		for(ArrayList<String> one:all.values()){
			for(String w:one){
				result[start%limit].hosts.add(w);
				start++;
			}
		}
		
		logger.info("splitManager "+result.length+","+Utils.cutForLogEnd(Arrays.toString(result), 4096));
		return result;
	}
	
	public  HashMap<String, Object> sendRandomRequestDefault(
			AtomicReference<String> codeRef,AtomicReference<String> networkCodeRef,ModifiableSolrParams params,
			List<String> work) {
		AutoShutdownPool pool = ExportThreadPools.requestPool();
		return sendRandomRequest(codeRef,networkCodeRef,params, work,pool);
	}
	
	/**
	 * Runs on the host named as merger. It reads the merger name, worker list and split index,
	 * then removes the merger name so the params passed on carry no merger key. An unknown name
	 * returns an empty map. The elapsed time is logged in finally, so it is logged even when a
	 * stage throws.
	 */
	public Map<?, ?> mergeWorkerResults(AtomicReference<String> codeRef,AtomicReference<String> networkCodeRef,ModifiableSolrParams params) {
		
		long start = System.currentTimeMillis();
		try {
			String mergerName = params.get("ydb.http.merger");
			
			String[] list = params.getParams("ydb.http.merger.workerlist");
			int index = params.getInt("ydb.http.merger.index");
			AutoShutdownPool pool = ExportThreadPools.mergerPool();
			params.remove("ydb.http.merger");
			
			if(mergerName.equals("groupby_stage1")){
				return groupByStage1(codeRef,networkCodeRef, params,Arrays.asList(list),index,pool);
			}else if(mergerName.equals("groupby_stage2")){
				return groupByStage2(codeRef,networkCodeRef, params,Arrays.asList(list),index,pool);
			}else if(mergerName.equals("select_stage1")){
				return selectStage1(codeRef,networkCodeRef, params,Arrays.asList(list),index,pool);
			}else if(mergerName.equals("select_stage2")){
				return selectStage2(codeRef,networkCodeRef, params,Arrays.asList(list),index,pool);
			}
			
			return new HashMap();
		} finally {
			long end =System.currentTimeMillis()-start;
			logger.info("WorkerMerger "+end +","+ params);
		}
	}

	/**
	 * Fans the copied params out to the given workers and merges their code-0 payloads with
	 * mergeCrossResults, using the table schema. Stage 1 derives partitions with
	 * YdbUniqPartions.getPartions, while stage 2 reads ydb.partions directly. Each payload is cast
	 * to HashMap, so a payload of another type fails here.
	 */
	public  HashMap<String, Object> groupByStage1(AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams p,
			List<String> host,int index,AutoShutdownPool pool) {
		ModifiableSolrParams params = new ModifiableSolrParams(p);
		String tableName = params.get("ydb.tablename");
		String[] tableParts = YdbUniqPartions.getPartions(params);
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		
		Object result = sendRequestAndGetResponse(codeRef,networkCodeRef, params, host,index,pool);
		ArrayList all = (ArrayList)result;
		ArrayList all1 = new ArrayList();
		for(Object hashSet:all){
			HashMap hash = ((HashMap)hashSet);
			all1.add(hash);
		}
		
		return ResultAggregator.mergeCrossResults(all1, params, schema);
	}
	
	public  HashMap<String, Object> groupByStage2(AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams p,
			List<String> host,int index,AutoShutdownPool pool) {
		ModifiableSolrParams params = new ModifiableSolrParams(p);
		String tableName = params.get("ydb.tablename");
		String[] tableParts = params.getParams("ydb.partions");
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		
		Object result = sendRequestAndGetResponse(codeRef,networkCodeRef, params, host,index, pool);
		ArrayList all = (ArrayList)result;
		ArrayList all1 = new ArrayList();
		for(Object hashSet:all){
			HashMap hash = ((HashMap)hashSet);
			all1.add(hash);
		}
		return ResultAggregator.mergeCrossResults(all1, params, schema);
	}
	
	/**
	 * Same fan-out as groupByStage1, but the payloads are combined by TopNMerger.mergeStage1
	 * instead of the group-by aggregator.
	 */
	public  HashMap<String, Object> selectStage1(AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams p,
			List<String> host,int index,AutoShutdownPool pool) {
		ModifiableSolrParams params = new ModifiableSolrParams(p);
		String tableName = params.get("ydb.tablename");
		String[] tableParts = YdbUniqPartions.getPartions(params);
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		
		Object result = sendRequestAndGetResponse(codeRef,networkCodeRef, params, host,index, pool);
		ArrayList all = (ArrayList)result;
		ArrayList all1 = new ArrayList();
		for(Object hashSet:all){
			HashMap hash = ((HashMap)hashSet);
			all1.add(hash);
		}
		
		TopNMerger merger = new TopNMerger();
		
		return merger.mergeStage1(all1, params, schema);
	}
	
	@SuppressWarnings("unchecked")
	public  Map<LongArrayKey2,Object[]> selectStage2(AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams p,
			List<String> host,int index,AutoShutdownPool pool) {
		ModifiableSolrParams params = new ModifiableSolrParams(p);
		String tableName = params.get("ydb.tablename");
		String[] tableParts = params.getParams("ydb.partions");
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		
		Object result = sendRequestAndGetResponse(codeRef,networkCodeRef, params, host,index, pool);
		ArrayList all = (ArrayList)result;
		ArrayList all1 = new ArrayList();
		for(Object hashSet:all){
			Map hash = ((Map)hashSet);
			all1.add(hash);
		}
		
		TopNMerger merger = new TopNMerger();

		return merger.mergeStage2(all1, params, schema);
	}
	
	
	/**
	 * Two-stage group-by over all workers. Both stages write into the caller's params, and offset
	 * and limit are restored only at the end. A fresh UUID is stored as mdrill.crc.key.set in
	 * stage 1 and sent back as mdrill.crc.key.get in stage 2, which ties the two stages of one
	 * query together.
	 */
	public GroupbyTopNResult runCrossGroupBy(
			AtomicBoolean crossStage1EndFlagSet,boolean onlyStage1,
			AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams params,
			List<String> host) {
		
		HostList[] splitHost = splitWorkers(host);
		
		params.set("method", "groupby");
		String mdrillCrcKey_set = UUID.randomUUID().toString();
		params.set("mdrill.crc.key.set", mdrillCrcKey_set);
		
		String stage = "stage1";
		String tableName = params.get("ydb.tablename");
		String[] tableParts = YdbUniqPartions.getPartions(params);
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		// The caller's paging is saved here, because stage 1 replaces it with offset 0 and the
		// configured maximum limit.
		int limit = params.getInt("facet.cross.limit",0);
		int offset = params.getInt("facet.cross.offset", 0);

		
		params.set("stage", stage);
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", UniqConfig.INSTANCE().defaultCrossMaxLimit());
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> endResult1 = new ArrayList<HashMap<String, Object>>();
		
		AutoShutdownPool pool = ExportThreadPools.requestPool();
		
		// With one split, the merge runs in this thread with index 0. Otherwise each split gets a
		// task on the merger pool, and each task's socket requests run on the request pool.
		if(splitHost.length==1)
		{
			Object result = groupByStage1(codeRef,networkCodeRef, params, splitHost[0].hosts,0,pool);
			endResult1.add((HashMap<String, Object>)result);
		}else{
			AutoShutdownPool pool2 = ExportThreadPools.mergerPool();
			ArrayList<Callable<ArrayList<Object>>> all = new ArrayList<Callable<ArrayList<Object>>>();
			for(int i=0;i<splitHost.length;i++){
				final int index= i;
				final HostList sublist = splitHost[i];
				all.add(new GroupByStage1Task(this, params, index,sublist, codeRef, networkCodeRef, pool));
			}
			
			ArrayList<Object> resultAll = runParallel(all, pool2);
			
			for(Object o:resultAll){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> t = (HashMap<String, Object>)o;
				endResult1.add((HashMap<String, Object>)t);
			}
		}
		// Stage 1 is merged over a window around the requested page. For example, offset 100,
		// limit 20, prefetch 50 and a maximum of 10000 give offset 50 and limit 120. An offset
		// below the prefetch clamps to 0.
		int defaultLimit = UniqConfig.INSTANCE().PreRefetch();
		int prefetch = params.getInt("ydb.prerefetch.rows",defaultLimit);
		
		params.set("facet.cross.offset", Math.max(offset-prefetch, 0));
		params.set("facet.cross.limit", Math.min(limit+prefetch*2, UniqConfig.INSTANCE().defaultCrossMaxLimit()));
		HashMap<String, Object> endResult1agg = ResultAggregator.mergeCrossResults(endResult1, params, schema);
		GroupbyTopNResult preResult = ResultAggregator.toResult(endResult1agg);
		
		// This is the maximum plus a tenth of it, but at least 10 more. A maximum of 10000 gives
		// 11000, and a maximum of 50 gives 60.
		int secondlimit = UniqConfig.INSTANCE().defaultCrossMaxLimit()+Math.max(10, UniqConfig.INSTANCE().defaultCrossMaxLimit()/10);
		stage = "stage2";
		params.set("stage", stage);
		params.set("mdrill.crc.key.get", mdrillCrcKey_set);
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", secondlimit);
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> endResult2 = new ArrayList<HashMap<String, Object>>();
		// stage 2 is only needed when stage 1 came close to the cross limit
		boolean stage1EndFlag = preResult.count.getTotal()>(UniqConfig.INSTANCE().defaultCrossMaxLimit()-10) && preResult.records.size()<=UniqConfig.INSTANCE().defaultCrossMaxLimit();
		crossStage1EndFlagSet.set(stage1EndFlag);
		if(stage1EndFlag&&!onlyStage1){
			// Stage 2 receives the group keys found by the stage-1 merge.
			params.set("facet.cross.fl.pre", ResultAggregator.toGroupKeys(endResult1agg));
			if(splitHost.length==1)
			{
				Object result = groupByStage2(codeRef,networkCodeRef, params, splitHost[0].hosts,0, pool);
				endResult2.add((HashMap<String, Object>)result);
			}else{
				AutoShutdownPool pool2 = ExportThreadPools.mergerPool();
				ArrayList<Callable<ArrayList<Object>>> all = new ArrayList<Callable<ArrayList<Object>>>();
				for(int i=0;i<splitHost.length;i++){
					final int index= i;
					final HostList sublist = splitHost[i];
					all.add(new GroupbyStage2Worker(this, params, index,sublist, codeRef, networkCodeRef, pool));
				}
				ArrayList<Object> resultAll = runParallel(all, pool2);
				
				for(Object o:resultAll){
					@SuppressWarnings("unchecked")
					HashMap<String, Object> t = (HashMap<String, Object>)o;
					endResult2.add((HashMap<String, Object>)t);
				}
			}
		}
		
		// The raw stage-1 results are merged again with offset 0 and secondlimit rather than the
		// prefetch window, and stage 2 is merged the same way. If stage 2 was skipped, its list is
		// empty. The caller's offset and limit are applied only in the final combine.
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", secondlimit);
		HashMap<String, Object> endResult1agg2 = ResultAggregator.mergeCrossResults(endResult1, params, schema);
		HashMap<String, Object> endResult2agg = ResultAggregator.mergeCrossResults(endResult2, params, schema);
		
		params.set("facet.cross.offset", offset);
		params.set("facet.cross.limit", limit);
		HashMap<String, Object> finalResultagg = ResultAggregator.mergeCrossResult(endResult1agg2, endResult2agg, params, schema);
		return ResultAggregator.toResult(finalResultagg);
	}
	
	/**
	 * Two-stage select. Each worker returns its top offset+limit rows starting at 0; offset 20 and
	 * limit 10 ask for 30 rows. Stage 1 is merged with the real offset and limit. Its CRC list and
	 * the shared key then drive stage 2. Stage 2 is skipped when stage 1 merged to nothing, but
	 * mergeStage2 and buildResult still run on the empty list.
	 */
	public TopNResult runCrossSelect(
			AtomicReference<String> codeRef,
			AtomicReference<String> networkCodeRef,ModifiableSolrParams params,
			List<String> host) {
		
		HostList[] splitHost = splitWorkers(host);
		params.set("method", "select");
		TopNMerger merger = new TopNMerger();
		String tableName = params.get("ydb.tablename");
		String[] tableParts = params.getParams("ydb.partions");
		IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName,tableParts));
		int limit = params.getInt("facet.cross.limit",0);
		int offset = params.getInt("facet.cross.offset", 0);
		// the workers are asked for offset+limit rows starting at 0
		int total = offset+limit;
		String mdrillCrcKey_set = UUID.randomUUID().toString();
		params.set("mdrill.crc.key.set", mdrillCrcKey_set);
		
		String stage = "stage1";
		params.set("stage", stage);
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", total);
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> endResult1 = new ArrayList<HashMap<String, Object>>();
		
		AutoShutdownPool pool = ExportThreadPools.requestPool();
		if(splitHost.length==1)
		{
			Object result = selectStage1(codeRef,networkCodeRef, params, splitHost[0].hosts,0, pool);
			endResult1.add((HashMap<String, Object>)result);
		}else{
			AutoShutdownPool pool2 = ExportThreadPools.mergerPool();
			ArrayList<Callable<ArrayList<Object>>> all = new ArrayList<Callable<ArrayList<Object>>>();
			for(int i=0;i<splitHost.length;i++){
				final int index= i;
				final HostList sublist = splitHost[i];
				all.add(new SelectStage1Worker(this, params, index,sublist, codeRef, networkCodeRef, pool));
			}
			ArrayList<Object> resultAll = runParallel(all, pool2);
			for(Object o:resultAll){
				@SuppressWarnings("unchecked")
				HashMap<String, Object> t = (HashMap<String, Object>)o;
				endResult1.add((HashMap<String, Object>)t);
			}
			
		}

		// The caller's paging is restored before mergeStage1, so the merge cuts the requested
		// page. It is then reset to 0 and the total for the stage-2 requests.
		params.set("facet.cross.offset", offset);
		params.set("facet.cross.limit", limit);
		HashMap<String, Object> endResult1agg = merger.mergeStage1(endResult1, params, schema);
		stage = "stage2";
		params.set("stage", stage);
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", total);
		String crcList = merger.crcList(endResult1agg);
		params.set("mdrill.crc.key.get", mdrillCrcKey_set);
		params.set("mdrill.crc.key.get.crclist", crcList);
		
		
		@SuppressWarnings("unchecked")
		ArrayList<Map<LongArrayKey2,Object[]>> endResult2 = new ArrayList<Map<LongArrayKey2,Object[]>>();
		
		if(endResult1agg.size()>0){
			if(splitHost.length==1)
			{
				Object result = selectStage2(codeRef,networkCodeRef, params, splitHost[0].hosts,0, pool);
				endResult2.add((Map<LongArrayKey2,Object[]>)result);
			}else{
				AutoShutdownPool pool2 = ExportThreadPools.mergerPool();
				ArrayList<Callable<ArrayList<Object>>> all = new ArrayList<Callable<ArrayList<Object>>>();
				for(int i=0;i<splitHost.length;i++){
					final int index= i;
					final HostList sublist = splitHost[i];
					all.add(new SelectStage2Worker(this, params, index,sublist, codeRef, networkCodeRef, pool));
				}
				ArrayList<Object> resultAll = runParallel(all, pool2);
				
				for(Object o:resultAll){
					@SuppressWarnings("unchecked")
					Map<LongArrayKey2,Object[]> t = (Map<LongArrayKey2,Object[]>)o;
					endResult2.add((Map<LongArrayKey2,Object[]>)t);
				}
			}
		}
		
		Map<LongArrayKey2,Object[]> endResult2Agg = merger.mergeStage2(endResult2, params, schema);
		
		return merger.buildResult(endResult1agg, endResult2Agg);
	}

	// rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so this throws the original object without wrapping it.
		// The RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
		// branch ends for the compiler.
		throw (T) thrown;
	}
}
