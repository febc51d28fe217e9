/*
 * Query entry point. runQuery turns a JSON array of request parameters into Solr params and checks
 * that each partition path exists. It then sends the request through one of several
 * ShardDispatcher paths and returns the outcome as a JSON string with code, networkcode, msg and
 * timetaken. Partition checks go through a shared AsyncGet cache; PathExistsTask fills it by
 * calling back into ensurePath on the Hadoop filesystem. getWorkerAddresses supplies the
 * host:port:processId list every dispatch needs, and refuses when too many workers are missing.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;

public class YdbApi {

	
	public static final Logger logger = Logger.getLogger("YdbApi");

	
	/**
	 * The failures this method checks are reported as JSON codes rather than thrown. codeRef and
	 * msgRef start at "0", are filled by the dispatcher, and are copied into code and networkcode.
	 * stop and isJdbcmode reach the group-by path; isJdbcmode is also stored in the params.
	 */
	public static String runQuery(String requestString,AtomicBoolean stop,boolean isJdbcmode) {
		AtomicReference<String> codeRef=new AtomicReference<String>("0");
		AtomicReference<String> msgRef=new AtomicReference<String>("0");
		
		long startTime = System.currentTimeMillis();

		JSONObject result = new JSONObject();
		List<String> managerIps = null;
		// Any exception from getWorkerAddresses, including its worker-count check, is logged and
		// leaves managerIps null, which yields code 1.
		try {
			managerIps = getWorkerAddresses();
		} catch (Throwable t) {
			logger.error("getManager", t);
		}
		if (managerIps == null) {
			result.put("code", "1");
			result.put("networkcode", "managerisnull");
			result.put("timetaken", System.currentTimeMillis() - startTime);			
			result.put("msg", "can not found manager");
			return result.toString();
		}

		
		JSONArray parameters=new JSONArray(requestString);
		
		ModifiableSolrParams topNparams = SqlQueryParser.jsonToSolrParams(parameters);
		topNparams.set("ydb.ismdrill.jdbc.mode", isJdbcmode);
		
		String[] v_forcetable_m_forcedate = YdbUniqPartions.getPartions(
				topNparams);
		//分区是否存在:
		String tablname=topNparams.get("ydb.tablename");
		for (String v : v_forcetable_m_forcedate) {
			String partionPath=IndexPaths.tablePath(tablname, v);
			// Paths are checked only when isCheckException is on.
			// ydbcommit.force.purger.partions=true bumps the cache counter, so the lookup cannot
			// reuse an earlier cached answer. The first missing partition returns code 3.
			if(UniqConfig.INSTANCE().isCheckException()){
				//1检查数据目录合法性
				boolean v_p=checkPathExists(partionPath,topNparams.getBool("ydbcommit.force.purger.partions",false));
				if (!v_p) {
					result.put("code", 3);
					result.put("timetaken", System.currentTimeMillis() - startTime);
					result.put("msg", "can not found ydppartion " + v + " in path "+ partionPath);
					return result.toString();
				}
			}
		}
		String exportPath=topNparams.get("export.path");
		String partitionPre=topNparams.get("join.pre.split");
		String noJoinDataget = topNparams.get("async.get");
		ArrayList<HashMap<Long, HashMap<String, Object[]>>> arrayList;
		// async.get selects status-polling mode. A value of 0 reports finish and error flags per
		// host key; any other number reports one overall pair. A non-numeric value makes parseLong
		// throw.
		if(noJoinDataget!=null){
			int shardCount = 9999;
			arrayList = (ArrayList) new ShardDispatcher().sendRequestAndGetResponse(codeRef, msgRef,topNparams,managerIps,shardCount,ThreadPoolHolder2.getPool());
			result.put("code", codeRef.get());
			result.put("networkcode", msgRef.get());
			result.put("count", 0);			
			result.put("doccount",  0);
			result.put("sharddebug", 0);
			String msg="";
			if (Long.parseLong(noJoinDataget)==0) {
				HashMap<Long, Boolean> isFinishMap=new HashMap<Long, Boolean>();
				HashMap<Long, Boolean> isErrorMap=new HashMap<Long, Boolean>();
				for (HashMap<Long, HashMap<String, Object[]>> mbks:arrayList) {
				      for (Map.Entry<Long, HashMap<String, Object[]>> global:mbks.entrySet()) {
				    	  Long globalHost = global.getKey();
				    	  HashMap<String, Object[]> values = global.getValue();
				    	  // Flags build up per host across all list entries. A host stays finished
				    	  // only while every state is finish, error or miss. It becomes errored on
				    	  // any error or miss, and msg keeps the last failing row. Example: host 7
				    	  // with states finish and miss gives isfinish true and isError true.
				    	  Boolean isFinish=isFinishMap.get(globalHost);
				    	  if (isFinish==null) {
				    		  isFinish=true;
				    	  }
				    	  Boolean isError=isErrorMap.get(globalHost);
				    	  if (isError==null) {
				    		  isError=false;
						}
				    	  for (Object[] v : values.values()) {
				    		  // v[0] holds a RequestState name; an unrecognised name makes valueOf
				    		  // throw.
				    		  RequestState _setKt= RequestState.valueOf(String.valueOf(v[0]));
				    		  if (!_setKt.equals(RequestState.finish)
								&& !_setKt.equals(RequestState.error)
								&& !_setKt.equals(RequestState.miss)) {
										isFinish=false;
									}
				    		  if (_setKt.equals(RequestState.error)
									|| _setKt.equals(RequestState.miss)) {
										isError = true;
										msg = String.valueOf(Arrays.asList(v));
									}
						}
				    	  isErrorMap.put(globalHost, isError);
				    	  isFinishMap.put(globalHost, isFinish);
				      }
				}
				result.put("isfinish", isFinishMap);				
				result.put("isError",  isErrorMap);
			}else {
				Boolean isFinish=true;
				Boolean isError=false;
				for (HashMap<Long, HashMap<String, Object[]>> mbks:arrayList) {
					      // The raw cast reads each map's values without regard to host key,
					      // pooling every row into one overall pair of flags.
					      for (Object[] o : ((HashMap<?, Object[]>) (HashMap) mbks).values()) {
					        RequestState _setKt= RequestState.valueOf(String.valueOf(o[0]));
					        if (!_setKt.equals(RequestState.finish)
								&& !_setKt.equals(RequestState.error)
								&& !_setKt.equals(RequestState.miss)) {
							//我不用break，走完全程是为了看是否有异常信息
							isFinish=false;
						}
						if (_setKt.equals(RequestState.error)
								|| _setKt.equals(RequestState.miss)) {
							isError = true;
							msg = o==null?" oo is null ":String.valueOf(Arrays.asList(o));
						}
					      }
				}
				result.put("isfinish", isFinish);
				result.put("isError",  isError);
			}
			result.put("list", arrayList);
			result.put("msg", msg);
			result.put("timetaken", System.currentTimeMillis() - startTime);
			return result.toString();
		}else if(partitionPre!=null){
			HashMap<String, Object> rt = new ShardDispatcher().sendRandomRequestDefault(codeRef, msgRef,topNparams,managerIps);
			
			result.put("code", codeRef.get());
			result.put("networkcode", msgRef.get());
			result.put("count", 0);			
			result.put("doccount",  0);
			result.put("sharddebug", 0);
			result.put("list", new JSONArray());
			result.put("msg", rt);
			result.put("timetaken", System.currentTimeMillis() - startTime);
			return result.toString();
		}else {
			logger.info("topNparams:"+topNparams.toString());
			// facet.field names the output columns in both remaining branches; a non-empty
			// facet.cross.fl selects group-by mode.
			String did[] = topNparams.getParams("facet.field");

			String avgs[] = topNparams.getParams("facet.cross.fl");

			if( avgs!=null && avgs.length>0){
				// Group-by results cannot be combined with export.path, so that pairing returns
				// code 6 before any dispatch.
				if (exportPath!=null) {
					result.put("code", 6);
					result.put("timetaken", System.currentTimeMillis() - startTime);
					result.put("msg", "group by can`t not use  export.path params");
					return result.toString();
				}

				GroupbyTopNResult _group = new ShardDispatcher().runCrossGroupBy(stop,isJdbcmode,codeRef, msgRef,
						topNparams, managerIps);
				
				result.put("code", codeRef.get());
				result.put("networkcode", msgRef.get());
				result.put("count", _group.count.getTotal());
				result.put("doccount", _group.docCount.getCount());
				result.put("sharddebug", _group.docCount.getDebugMessages());

				JSONArray jsonArray = new JSONArray();
				for (GroupByTermValue j : _group.records) {

					JSONObject groupby = new JSONObject();

					JSONObject stat = new JSONObject();

					// The i-th group value is keyed by the i-th facet.field name. Each
					// facet.cross.fl column gets avg, max, min, sum and count, with
					// YdbDocValues.NULL_VALUE as the fallback.
					for (int i = 0; i < did.length; i++) {

						groupby.put(did[i], j.getString(i));
					}

					for (int i = 0; i < avgs.length; i++) {
						JSONObject astat = new JSONObject();
						astat.put("avg", j.getAvg(i, YdbDocValues.NULL_VALUE));
						astat.put("max", j.getMax(i, YdbDocValues.NULL_VALUE));
						astat.put("min", j.getMin(i, YdbDocValues.NULL_VALUE));
						astat.put("sum", j.getSum(i, YdbDocValues.NULL_VALUE));
						astat.put("count",
								j.getCountStat(i, YdbDocValues.NULL_VALUE));
						stat.put(avgs[i], astat);
					}
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ydballcount", j.getCount());
					jsonObject.put("groupby", groupby);
					jsonObject.put("stat", stat);

					jsonArray.put(jsonObject);
				}

				result.put("list", jsonArray);

			}else {
				
						TopNResult topNResult = new ShardDispatcher().runCrossSelect(codeRef, msgRef,topNparams,
								managerIps);
						
						result.put("code", codeRef.get());
						result.put("networkcode", msgRef.get());
						// count and doccount both come from recordCount here, unlike the group-by
						// branch.
						result.put("count", topNResult.recordCount.getCount());
						result.put("doccount", topNResult.recordCount.getCount());
						result.put("sharddebug", topNResult.recordCount.getDebugMessages());
						
						JSONArray jsonArray = new JSONArray();
						for (TopNRow tmv : topNResult.list) {
							JSONObject oi = new JSONObject();
							for (int i = 0; i < did.length; i++) {
								// Rows shorter than the field list are padded with
								// YdbDocValues.NULL_STRING, so every object has all facet.field
								// keys. Example: fields a,b,c with values [x] give a=x and
								// NULL_STRING for b and c.
								if (tmv.values != null && tmv.values.length > i) {
									oi.put(did[i], tmv.values[i]);
								} else {
									oi.put(did[i], YdbDocValues.NULL_STRING);
								}
							}
							jsonArray.put(oi);
						}
						result.put("list", jsonArray);
			}
			result.put("timetaken", System.currentTimeMillis() - startTime);
			return result.toString();
		}
		
	
	}
	
	/**
	 * Counter folded into every exists-cache key. Incrementing it makes later lookups for all
	 * paths miss the entries cached under the old value.
	 */
	static AtomicLong forceCheckCount=new AtomicLong(0);
	public static void incrementForceCheckCount(){
		forceCheckCount.incrementAndGet();
	}
	private static  AsyncGet.CachePool existsCache=new AsyncGet.CachePool(2,10240,20*60,"existsPationscheck");
	private static boolean checkPathExistsAsync(String path) {
		// the counter is part of the cache key, so bumping it bypasses cached results
		List<Serializable> paramsv=Arrays.asList((Serializable)2,path,forceCheckCount.get());
		return (Boolean) AsyncGet.async(existsCache, paramsv, new PathExistsTask(path)); 
	}
	@SneakyThrows
	public static boolean ensurePath(String path){
        FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
        
		Boolean exists = fs.exists(new Path(path));
		if(path.indexOf("ydb_default_partion")>=0){//默认分区特殊处理
			if(!exists){
				fs.mkdirs(new Path(path));
			}
			exists=true;
		}
		return exists;
	}
	
	/**
	 * Value handed to each AsyncValue that PathExistsTask builds.
	 */
	public static long  asyncTimeout=5*1000;
	/**
	 * check=true bumps the shared counter before the lookup, which forces a fresh check for this
	 * path and for every other path as well.
	 */
	public static boolean checkPathExists(String path,boolean check) {
		
		if(check){
			incrementForceCheckCount();		
		}
		
		return checkPathExistsAsync(path);
	}
	
	@SneakyThrows
	public static List<String> getWorkerAddresses() {

			List<YdbWorkInfo> ydbWorkInfos = ClusterHttpClient.fetchWorkers();
			logger.info("ManagerInfo " + ydbWorkInfos.toString());

			if (ClusterHttpClient.countDistinctIndexIds(ydbWorkInfos) != SplitPlanner
					.getExecutorCount()) {
				int fromSolrWorkCount = Math.abs(SplitPlanner.getExecutorCount()
						- ydbWorkInfos.size());
				logger.info("WORK COUNT "
						+ ClusterHttpClient.countDistinctIndexIds(ydbWorkInfos) + "@"
						+ SplitPlanner.getExecutorCount());
				if (fromSolrWorkCount > UniqConfig.INSTANCE()
						.YdbworkFailCount()) {
					logger.info("WORK COUNT EROOR "
							+ ClusterHttpClient.countDistinctIndexIds(ydbWorkInfos) + "@"
							+ SplitPlanner.getExecutorCount());
					IOException ex= new IOException("you have worker didn`t start, WORK COUNT "
							+ ClusterHttpClient.countDistinctIndexIds(ydbWorkInfos) + "@"
							+ SplitPlanner.getExecutorCount());
					HeartBeatRunTimeWarnExceptions.reportException("work_count", ex);
					throw ex;
				}

			}
			// Entries follow the order of the fetched worker list, formatted as
			// localip:port:processId.
			ArrayList<String> ips = new ArrayList<String>();

			for (YdbWorkInfo ydbWorkInfo : ydbWorkInfos) {
				ips.add(ydbWorkInfo.localip + ":" + ydbWorkInfo.port + ":"
						+ ydbWorkInfo.processId);
			}
			return ips;

	}

}
