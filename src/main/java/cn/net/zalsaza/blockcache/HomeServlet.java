package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.server.YdbHttpServer;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HomeServlet extends HttpServlet {

  private static final Logger logger = Logger.getLogger("AllServlet");

  private static final long serialVersionUID = 4148298844190786260L;

  public static final String URL_PATTERN = "/*";

  /**
   * @see HttpServlet#HttpServlet()
   */
  public HomeServlet() {
    super();
  }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    doPost(request, response);
  }

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    logger.debug("remote host: " + request.getRemoteHost() + ", remote port: "
        + request.getRemotePort() + ", remoteAddr: " + request.getRemoteAddr());

    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");

    StringBuffer sb = new StringBuffer();
    sb.append(UniqConfig.INSTANCE().getWebHeader());

    // The machine list is linked only when not running on Ya100.
    if (YdbHttpServer.isRunonYa100 == false)
      sb.append("<a href='" + SupervisorListServlet.paths[0] + "' target='_blank'>机器列表</a> <br>");
    // SparkConf.get throws when spark.ui.port is unset, and the Throwable catch also covers a
    // missing context; either way only the Spark UI link is lost.
    try {
      String sparkuiport = SparkHelper.getSparkContext().getConf().get("spark.ui.port");
      sb.append("<a href='http://" + Utils.getDebugIp() + ":" + sparkuiport
          + "' target='_blank'>SparkSql的UI页面</a> <br>");
    } catch (Throwable e) {
      logger.error("spakr ui", e);
    }
    sb.append("<a href='" + ClusterHttpClient.urlPatterns[0]
        + "' target='_blank'>YARN Container工作进程列表</a> <br>");
    sb.append("<a href='" + WorkerListServlet.urlPatterns[0]
        + "' target='_blank'>YARN Container Monitor(系统监控)</a> <br>");
    sb.append("<a href='" + TableHeartbeatServlet.urlPatterns[0]
        + "' target='_blank'>数据表心跳监控</a> <br>");
    sb.append("<a href='" + CreateTableServlet.urlPatterns[0]
        + "' target='_blank'>创建数据表</a> <br>");
    response.setContentType("text/html; charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);

    response.getWriter().println(sb.toString());
    response.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
  }
}
