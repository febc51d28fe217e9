/*
 * Serves the worker status page at "/worker" and provides helpers that list cluster workers. GET
 * delegates to doPost, which gives one of three replies: a JSON array of worker addresses when
 * getmanage is true, per-worker JSON from listWorkersJson when json is true, or otherwise an HTML
 * page. The HTML page joins three views of the workers: execution ids from SparkExecutorTracker,
 * workers returned by fetchWorkers, and the cluster state's worker list and master heartbeat read
 * in buildWorkerLines. fetchWorkers runs WorkerListCallable through AsyncGet on the shared static
 * cachePool. listWorkers can retry it until the count of distinct index ids matches
 * SplitPlanner.getExecutorCount().
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.CachePool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.common.params.ModifiableSolrParams;

public class ClusterHttpClient extends HttpServlet {

	public final static org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger("WorkerListServlet");

	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] urlPatterns = { "/worker" };

	/** GET handler. */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
		doPost(req, res);
	}

	/**
	 * Builds one HTML line per worker held in the cluster state and checks each against liveIds,
	 * the fetched workers keyed by indexId. An empty indexof lists every worker as a link.
	 * Otherwise only workers whose detail string contains indexof are kept, and they are shown in
	 * detail form.
	 */
	public String[] buildWorkerLines(HashMap<Integer, YdbWorkInfo> liveIds,
			String indexof) {

		ArrayList<String> list = new ArrayList<String>();
		    StormClusterState cluster=UniqConfig.getCluster();
            List<YdbWorkInfo> workList = cluster.ydb_workList();
            // The master heartbeat, when present, is checked and listed like any other worker.
            YdbWorkInfo curMaster=cluster.ydb_master_heartbeat(YdbSqlHeartBeat.YA100_MASTER);
            List<YdbWorkInfo> worksOk=new ArrayList<YdbWorkInfo>();
            if(curMaster!=null)worksOk.add(curMaster);
            worksOk.addAll(workList);
            for(YdbWorkInfo e:worksOk){
			YdbWorkInfo y = liveIds.get(e.indexId);
			StringBuffer sb = new StringBuffer();
			boolean blocked =false;
			String blockedString= "";
			// Entries whose execId is zero or negative get no flag. With a positive execId, a
			// missing live entry is marked missed, and a live entry that differs in execId,
			// processId or localip is marked replaced.
			if(e.execId.intValue()>0){
				if(y==null){
					blockedString= " <font color='red'>missed</font>";
				}else{
					if(!(y.execId.equals(e.execId)&&y.processId.equals(e.processId)&&y.localip.equals(e.localip))){
					    blocked=true;
						blockedString=" <font color='red'>replaced</font>";
					}
				}
			}
			
			String line = e.toDetailString(urlPatterns[0]);
			
			if (indexof.isEmpty()) {
				
			    sb.append(blockedString);
				sb.append(e.toLinkString(urlPatterns[0]));
				// blocked is set only when y was found, so y is non-null here. The live worker's
				// description follows the cluster state's one.
				if(blocked)sb.append("<br>").append(y.toString());
                list.add(sb.toString());
			} else if (line.indexOf(indexof) >= 0) {
			    sb.append(blockedString);
				sb.append(line);
				if(blocked)sb.append("<br>").append(y.toString());
                list.add(sb.toString());
			}
		}
		// Ordering is by plain string comparison, so the flag prefix takes part in the order of
		// the lines.
		Collections.sort(list);
		return list.toArray(new String[list.size()]);
	}
	
	 /**
	  * Shared by every fetchWorkers call across all requests.
	  */
	 private static CachePool cachePool=new CachePool(2, 10240,1200, "WorkerListServlet");
	  
	  
       /**
        * Passes a one-element id list and WorkerListCallable to AsyncGet.async, then casts the
        * result to the worker list.
        */
       public static List<YdbWorkInfo> fetchWorkers(){
           

           List<Integer> threadIds=Arrays.asList(1);
           List<YdbWorkInfo> workers=(List<YdbWorkInfo>) AsyncGet.async(cachePool, threadIds, new WorkerListCallable());
           
           return workers ;
       }

       /**
        * Maps each indexId to that worker's address details, and when two workers share an indexId
        * the later one wins. It uses listWorkers(true), so it can wait through the retry cycle and
        * can throw when too many workers are missing.
        */
       public static HashMap<Integer, HostPort> getWorkerMap() {
           List<YdbWorkInfo> workers=listWorkers(true);
           HashMap<Integer, HostPort> worker=new HashMap<Integer, HostPort>();

           for(YdbWorkInfo w:workers){
                worker.put(w.indexId,
                        new HostPort(w.localip,w.hostname,w.port,w.processId,w.execId));
           }
        return worker;
    }
       
    public static int countDistinctIndexIds(List<YdbWorkInfo> workers) {
        Set<Integer> s = new HashSet<Integer>(workers.size());
        for (YdbWorkInfo w : workers) {
            s.add(w.indexId);
        }
        return s.size();
    }

    /**
     * Retries only when retryFail is true, the executor count is positive and the number of
     * distinct index ids differs from it. Any throwable, including the IOException below, leaves
     * unwrapped through sneakyThrow.
     */
    public static List<YdbWorkInfo> listWorkers(boolean retryFail) {
        try {
            List<YdbWorkInfo> workers = fetchWorkers();
            if (retryFail && countDistinctIndexIds(workers) != SplitPlanner.getExecutorCount() && SplitPlanner.getExecutorCount() > 0) {
                // The retry count is the product of two settings. For example, 3 and 2 give 6
                // rounds with a 10-second sleep each, so up to a minute of waiting.
                int retry = UniqConfig.INSTANCE().requestTimeoutRetries() * UniqConfig.INSTANCE().requestTimeoutFailRetries();
                for (int trytimes = 0; trytimes < retry; ++trytimes) {
                    log.info("listJson retry" + countDistinctIndexIds(workers) + "@" + SplitPlanner.getExecutorCount());
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e1) {
                    }
                    workers = fetchWorkers();
                    if (workers.size() == SplitPlanner.getExecutorCount()) {
                        break;
                    }
                }

                if (countDistinctIndexIds(workers) != SplitPlanner.getExecutorCount()) {
                    // Example: 10 executors and 7 workers give a missCount of 3. With
                    // YdbworkFailCount at 2, the shortfall is reported under "work_count" and the
                    // call fails; with 3, the partial list is returned.
                    int missCount = Math.abs(SplitPlanner.getExecutorCount() - workers.size());
                    log.info("listJson WORK COUNT " + countDistinctIndexIds(workers) + "@" + SplitPlanner.getExecutorCount());
                    if (missCount > UniqConfig.INSTANCE().YdbworkFailCount()) {
                        log.info("listJson WORK COUNT EROOR " + countDistinctIndexIds(workers) + "@" + SplitPlanner.getExecutorCount());

                        Exception allRetryFail = new IOException("listJson you have worker didn`t start, WORK COUNT " + countDistinctIndexIds(workers)
                                + "@" + SplitPlanner.getExecutorCount());
                        HeartBeatRunTimeWarnExceptions.reportException("work_count", allRetryFail);
                        throw allRetryFail;
                    }
                }
            }
            return workers;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
     
    /**
     * Parses strsql into Solr params, then emits one JSON object per worker from listWorkers. The
     * partition list and the isuniqpral flag come from the query alone, so every worker object
     * carries the same values for them.
     */
    public static String listWorkersJson(String strsql,boolean retryFail) {
 
        SqlQueryParser requestParser = new SqlQueryParser(true);
        requestParser.parseSql(strsql, 9999999L);
        ModifiableSolrParams p = requestParser.toSolrParams();
        JSONArray result = new JSONArray();
        
        List<YdbWorkInfo> workers = listWorkers(retryFail);

            for (YdbWorkInfo w : workers) {
                JSONObject p1 = new JSONObject();
                p1.put("hostname", w.hostname);
                p1.put("localip", w.localip);
                p1.put("memInfo",  w.memInfo);
                p1.put("port",  w.port);
                p1.put("startTimes",  w.startTimes);
                p1.put("times",  w.times);
                p1.put("taskCount",  w.tasklist);
                p1.put("processId",  w.processId);
                p1.put("ydbindexId",  w.indexId);
                p1.put("execId",  w.execId);
                p1.put("ydb_tasks",  new JSONArray(w.tasklist));
                p1.put("ydb_partions",new JSONArray(YdbUniqPartions.mayUniqPartions(p)));
                // The query's ydb.handler.isuniqpral value wins; without it,
                // Ya100ExecutorCoresUniq from the config is used.
                p1.put("isuniqpral", p.getBool("ydb.handler.isuniqpral", UniqConfig
                        .INSTANCE().Ya100ExecutorCoresUniq()));
                result.put(p1);
            }

        log.info("listJson " + strsql);

        return result.toString();
    }


	protected void doPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("remote host: " + req.getRemoteHost() + ", remote port: " + req.getRemotePort()
						+ ", remoteAddr: " + req.getRemoteAddr());
			}

			req.setCharacterEncoding("UTF-8");
			res.setCharacterEncoding("UTF-8");
			String quireString = req.getQueryString();
			if (quireString != null) {
				quireString = URLDecoder.decode(quireString, "UTF-8");
			}
			log.info("workerlist queryString " + quireString);

			// A missing parameter becomes the text "null", which parses as false. getmanage is
			// checked before json, so it wins when both are true.
			boolean isJson = Boolean.parseBoolean(String.valueOf(req.getParameter("json")));
			boolean getworkers = Boolean.parseBoolean(String.valueOf(req.getParameter("getmanage")));

			try {
				res.setContentType("text/html; charset=UTF-8");
				res.setStatus(200);
				if (getworkers) {
					List<String> workerAddrs = YdbApi.getWorkerAddresses();
					JSONArray result = new JSONArray(workerAddrs);
					res.getWriter().println(result.toString());
				} else if (isJson) {
					String strsql = req.getParameter("strsql");
					res.getWriter().println(listWorkersJson(strsql,false));
				} else {

					String indexof = req.getParameter("indexof");
					if (indexof == null)
						indexof = "";

					StringBuffer sb = new StringBuffer();
					// Holds the live workers keyed by indexId. Null entries are skipped, and a
					// later worker with the same indexId replaces an earlier one. The map feeds
					// both the status grid and buildWorkerLines.
					HashMap<Integer, YdbWorkInfo> liveIds=new HashMap<Integer, YdbWorkInfo>();
	                
					try {
					    int executorCount=SplitPlanner.getExecutorCount();
						sb.append("list:");
						List<YdbWorkInfo> workers=fetchWorkers();
	                    if(workers!=null){
	                        for(YdbWorkInfo w:workers){
	                            if(w!=null){
	                                liveIds.put(w.indexId, w);
	                            }
	                        }
	                    }
	                    
						// Adds one grid cell per executor index from 1 to executorCount. A
						// positive execId (say 5) with a live worker gives "p:5". A positive
						// execId without one gives zkmiss, a live worker without a positive execId
						// gives sparkmiss, and neither gives miss. A line break follows every
						// tenth cell.
						for(int p=1;p<=executorCount;p++){
						    long execId = SparkExecutorTracker.getExecIdByIndex(p).intValue();
							if(execId>0){
								if(liveIds.containsKey(p)){
		                                sb.append(p+":"+execId).append(",");
	                                }else{
										sb.append("<font color=red>"+p+":"+execId+":zkmiss</font>").append(",");
	                                }
							}else if(liveIds.containsKey(p)){
	                            sb.append("<font color=red>"+p+":sparkmiss</font>").append(",");
	                        }else{
								sb.append("<font color=red>"+p+":miss</font>").append(",");
							}
							if(p%10==0)
								sb.append(" <br> ");
						}
						sb.append("<hr>");
					} catch (Throwable e) {
					    // Grid failures are only logged, so the page goes on to render its
					    // remaining sections.
					    log.error("miss", e);
					}
					
					// The output of DeleteTableServlet.dumpStatus() is added under its own heading
					// only when it is non-null and non-empty.
					String info = DeleteTableServlet.dumpStatus();
			        if (info != null && !info.isEmpty()) {
			            sb.append( "最近删表记录");
			            sb.append("<br>");
			            sb.append(info);
			            sb.append("<hr>");
			        }
					
					String[] workerlines = buildWorkerLines(liveIds, indexof);

					for (String line : workerlines) {
						sb.append(line).append("<hr>");
					}

					res.getWriter().println(UniqConfig.INSTANCE().getWebHeader());
					res.getWriter().println(sb.toString());
					res.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
				}

			} catch (Throwable e) {
				// Rendering failures still answer with status 200, using the stack trace as the
				// body.
				res.setContentType("text/html; charset=UTF-8");
				res.setStatus(200);
				e.printStackTrace(res.getWriter());
				log.error("sql:doPost", e);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the throwable leaves as-is. The RuntimeException
		// return type only lets callers write throw sneakyThrow(e), so the compiler treats that
		// branch as ending.
		throw (T) thrown;
	}

}
