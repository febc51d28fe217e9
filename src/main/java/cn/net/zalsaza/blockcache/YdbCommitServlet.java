/*
 * Exposes /ydbcommit, which hands the json, jobid, taskid and ydbindex request parameters to
 * YdbOutputCommitter2.recordTask and writes the returned status as plain text. GET is handled
 * exactly like POST.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class YdbCommitServlet extends HttpServlet {
  private static final long serialVersionUID = 4842677860265375344L;
  private static final Logger logger = Logger.getLogger("YdbInsertCommit");


  public static final String urlPatterns[] = {"/ydbcommit"};

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    doPost(req, resp);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    logger.debug("remote host: " + req.getRemoteHost() + ", " + "remote port: "
        + req.getRemotePort() + ", " + "remoteAddr: " + req.getRemoteAddr() + ",query:"
        + req.getQueryString());
    req.setCharacterEncoding("UTF-8");
    resp.setCharacterEncoding("UTF-8");
    try {
      // The body is marked as an attachment named export.txt; encoding the name to UTF-8 and
      // decoding it again yields the same text.
      resp.setHeader("Content-disposition",
          "attachment; filename=" + new String(new String("export.txt").getBytes("utf-8"), "utf-8")
              + "");
      String json = req.getParameter("json");
      String jobid = req.getParameter("jobid");
      String taskid = req.getParameter("taskid");
      String ydbindex = req.getParameter("ydbindex");


      resp.setContentType("text/plain; charset=utf-8");
      resp.setStatus(HttpServletResponse.SC_OK);


      // Missing request parameters are passed on as null.
      String status = YdbOutputCommitter2.recordTask(json, jobid, taskid, ydbindex);
      resp.getWriter().println(status);

    } catch (Throwable e) {
      // Any failure, including one thrown inside recordTask, is answered with status 200 and the
      // stack trace as the body. It is also logged together with the query string.
      resp.setContentType("text/plain; charset=utf-8");
      resp.setStatus(HttpServletResponse.SC_OK);
      e.printStackTrace(resp.getWriter());
      logger.error("sql:" + req.getQueryString(), e);
    }

  }


}
