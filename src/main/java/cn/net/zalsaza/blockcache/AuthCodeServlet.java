/*
 * Serves a fixed HTML notice: doGet hands off to doPost, which places a constant block of text
 * between the configured web header and footer. The text inside the pre block does not depend on
 * the request. The only request data used is the caller's address, which goes to the debug log. If
 * building or writing the page throws, the stack trace is written into the response and the error
 * is logged.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthCodeServlet extends HttpServlet {
  private static final long serialVersionUID = 4842677860265375344L;
  private static final Logger logger = Logger.getLogger("AuTableServlet");
  /**
   * Paths this servlet is meant to answer on; other code reads the array to build links or
   * register the servlet.
   */
  public static final String[] urlPatterns = { "/au" };

  /**
   * @see HttpServlet#HttpServlet ()
   */
  public AuthCodeServlet() {
    super();
  }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    // GET and POST give the same page.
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
    try {
      StringBuffer sb = new StringBuffer();

      sb.append(UniqConfig.INSTANCE().getWebHeader());
      sb.append("YDB企业版免费试用授权码有效期为7天，过期后请去官方(vendor.example)购买正版授权码<br>");
      sb.append("将下列配置粘贴到到ydb_site.yaml中，然后重启Ydb与YdbHttpServer<br>");
      sb.append("<pre>");

      sb.append("已失效");

      sb.append("</pre>");
      response.setContentType("text/html; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);
      response.getWriter().println(sb.toString());
      response.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
    } catch (Throwable ex) {
      response.setContentType("text/html; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);
      ex.printStackTrace(response.getWriter());
      logger.error("insert:", ex);
    }
  }
}
