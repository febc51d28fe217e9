/*
 * Serves the /monitor page, which compares the cluster's worker monitor records with the live
 * worker list and the executor slots. doPost fetches live workers into a map keyed by indexId,
 * writes one status token per executor slot and adds the drop-table status from
 * DeleteTableServlet. It then asks buildWorkerLines to label each monitor record. The json
 * parameter selects a JSON document; otherwise an HTML page is produced, filtered by the indexof
 * parameter and framed by the configured header and footer. GET requests are served the same way.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WorkerListServlet extends HttpServlet {
  public static final Logger logger = Logger.getLogger("WorkerListServlet");
  private static final long serialVersionUID = 4842677860265375344L;
  public static final String urlPatterns[] = {"/monitor"};

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doPost(req, resp);
  }

  
  /**
   * The master's monitor record, when present, comes first, followed by every worker record. A
   * record with execId above 0 is marked missed when no live worker shares its indexId, and
   * replaced when one does but its execId, processId or localip differs. Only the replaced case
   * appends the live worker's details. A filter of "" lists every record as a link, "json" gives
   * one JSON object per record, and any other text keeps only records whose detail string contains
   * it.
   */
  public String[] buildWorkerLines(HashMap<Integer, YdbWorkInfo> _map, String filter) {
    List<String> fru = new ArrayList<String>();
    StormClusterState cluster = UniqConfig.getCluster();
    List<YdbMonitorInfo> _monitor_all = cluster.ydb_workList_monitor();
    YdbMonitorInfo master =
        cluster.ydb_master_heartbeat_monitor(YdbSqlHeartBeat.YA100_MASTER);
    // all workers
    ArrayList<YdbMonitorInfo> _monitor = new ArrayList<YdbMonitorInfo>();
    if (master != null) {
      _monitor.add(master);
    }
    _monitor.addAll(_monitor_all);
    for (YdbMonitorInfo m : _monitor) {
      YdbWorkInfo h = _map.get(m.indexId);
      String status = "";
      boolean print = false;
      if (m.execId > 0) {
        if (h == null) {
          status = " <font color='red'>missed</font>";
        } else {
          if (!h.execId.equals(m.execId) || !h.processId.equals(m.processId)
              || !h.localip.equals(m.localip)) {
            status = " <font color='red'>replaced</font>";
            print = true;
          }
        }
      }
      String dd = m.toDetailString(urlPatterns[0]);

      if (filter.isEmpty()) {
        StringBuffer sb = new StringBuffer(status);
        sb.append(m.toLinkString(urlPatterns[0]));
        if (print) {
          sb.append("<br>").append(h.toString());
        }
        fru.add(sb.toString());
      } else if (filter.equals("json")) {
        JSONObject jo = new JSONObject();
        jo.put("extaInfo", status);
        jo.put("monitor", m.toJsonString());
        jo.put("printLive", print);
        if (h != null && print)
          jo.put("liveWorkInfo", h.toJsonString());
        fru.add(jo.toString());
      }

      else if (dd.indexOf(filter) >= 0) {
        StringBuffer sb = new StringBuffer(status);
        sb.append(dd);
        if (print) {
          sb.append("<br>").append(h.toString());
        }
        fru.add(sb.toString());

      }
    }
    // Sorting compares whole lines, so the status prefix takes part in the order.
    Collections.sort(fru);
    return fru.toArray(new String[fru.size()]);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("remote host: " + req.getRemoteHost() + ", " + "remote port: "
          + req.getRemotePort() + ", " + "remoteAddr: " + req.getRemoteAddr());
    }
    req.setCharacterEncoding("UTF-8");
    resp.setCharacterEncoding("UTF-8");

    String queryString = req.getQueryString();
    if (queryString != null) {
      queryString = java.net.URLDecoder.decode(queryString, "UTF-8");
    }
    logger.info("workerlist queryString " + queryString);

    // A missing json parameter becomes the string "null", which parses to false, so only a value
    // equal to "true", ignoring case, selects JSON output.
    boolean print_json = Boolean.parseBoolean(String.valueOf(req.getParameter("json")));
    try {
      resp.setContentType("text/html; charset=UTF-8");
      resp.setStatus(HttpServletResponse.SC_OK);
      if (print_json) {
        JSONObject parent = new JSONObject();

        HashMap<Integer, YdbWorkInfo> map = new HashMap<Integer, YdbWorkInfo>();
        try {
          int exe_count = SplitPlanner.getExecutorCount();
          StringBuffer fru = new StringBuffer();
          // Later workers with the same indexId overwrite earlier ones. If fetching throws, the
          // map stays partly filled or empty, and buildWorkerLines then labels records with execId
          // above 0 and no live entry as missed.
          List<YdbWorkInfo> all_live = ClusterHttpClient.fetchWorkers();
          if (all_live != null) {
            for (YdbWorkInfo info : all_live) {
              if (info != null)
                map.put(info.indexId, info);
            }
          }
          // Slots run from 1 to the executor count. An exec id above 0 with a live worker prints
          // i:id, and without one prints i:id:zkmiss in red. An exec id of 0 or below prints
          // sparkmiss when a live worker exists and miss otherwise. For example, slot 2 with exec
          // id 0 and a live worker of indexId 2 gives 2:sparkmiss.
          for (int i = 1; i <= exe_count; i++) {
            long id = SparkExecutorTracker.getExecIdByIndex(i).intValue();
            if (id > 0) {
              if (map.containsKey(i)) {
                fru.append(i + ":" + id).append(",");
              } else {
                fru.append("<font color=red>" + i + ":" + id + ":zkmiss</font>").append(",");
              }
            } else {
              if (map.containsKey(i)) {
                fru.append("<font color=red>" + i + ":" + "sparkmiss</font>").append(",");
              } else {
                fru.append("<font color=red>" + i + ":" + "miss</font>").append(",");
              }
            }
          }
          parent.put("liststatus", fru.toString());
        } catch (Throwable t) {
          logger.error("miss", t);
        }
        // drop info
        parent.put("deleteinfo", DeleteTableServlet.dumpStatus());

        // The map gathered above decides the missed and replaced labels in these lines.
        String[] fru = buildWorkerLines(map, "json");
        parent.put("list", new JSONArray(fru));
        resp.getWriter().println(parent.toString());

      } else {
        // Without indexof, every monitor record is listed as a link.
        String fff = req.getParameter("indexof");
        if (fff == null)
          fff = "";
        StringBuffer fru = new StringBuffer();
        HashMap<Integer, YdbWorkInfo> map = new HashMap<Integer, YdbWorkInfo>();
        try {
          int exe_count = SplitPlanner.getExecutorCount();
          fru.append("list:");

          List<YdbWorkInfo> all_live = ClusterHttpClient.fetchWorkers();
          if (all_live != null) {
            for (YdbWorkInfo info : all_live) {
              if (info != null)
                map.put(info.indexId, info);
            }
          }
          // Same slot tokens as the JSON branch, with a line break after every tenth slot, e.g.
          // after slots 10 and 20.
          for (int i = 1; i <= exe_count; i++) {
            long id = SparkExecutorTracker.getExecIdByIndex(i).intValue();
            if (id > 0) {
              if (map.containsKey(i)) {
                fru.append(i + ":" + id).append(",");
              } else {
                fru.append("<font color=red>" + i + ":" + id + ":zkmiss</font>").append(",");
              }
            } else {
              if (map.containsKey(i)) {
                fru.append("<font color=red>" + i + ":" + "sparkmiss</font>").append(",");
              } else {
                fru.append("<font color=red>" + i + ":" + "miss</font>").append(",");
              }
            }
            if (i % 10 == 0) {
              fru.append(" <br> ");
            }
          }
          fru.append("<hr>");
        } catch (Throwable t) {

          logger.error("miss", t);
        }

        // drop info
        String drop = DeleteTableServlet.dumpStatus();
        // The drop-table section appears only when dumpStatus returns non-empty text.
        if (drop != null && !drop.isEmpty()) {
          fru.append("最近删表记录");
          fru.append("<br>");
          fru.append(drop);
          fru.append("<hr>");
        }
        String[] lines = buildWorkerLines(map, fff);
        for (String hp : lines) {
          fru.append(hp).append("<hr>");
        }



        resp.getWriter().println(UniqConfig.INSTANCE().getWebHeader());
        resp.getWriter().println(fru.toString());
        resp.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
      }
    } catch (Throwable e) {
      // Errors are answered with status 200 and the stack trace as the body, so clients must read
      // the body rather than the status code to tell failure from success.
      resp.setContentType("text/html; charset=UTF-8");
      resp.setStatus(HttpServletResponse.SC_OK);
      e.printStackTrace(resp.getWriter());
      logger.error("sql:doPost", e);
    }

  }

}
