/*
 * Serves an HTML form whose textarea is prefilled from the sql parameter and which submits to the
 * first SparkSqlServlet URL pattern, opening the result in a new window. GET is handled the same
 * way as POST. The method parameter picks the form's submit method, and a link on the page reloads
 * this view with method=post so the next submission uses POST.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Renders the form that submits a query to the spark sql servlet.
 */
public class SparkViewServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4842677860265375344L;
	
	private static final Logger logger = Logger.getLogger("SparkViewServlet");
	
	public static final String[] paths = { "/sparkview" };
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// GET and POST share one handler, so form fields and query parameters are read
		// identically.
		this.doPost(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort() + ", remoteAddr: "
				+ request.getRemoteAddr());
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		
		String sql = request.getParameter("sql");
		boolean debug = String.valueOf(request.getParameter("debug")).equals("true");
		// String.valueOf turns a missing parameter into "null", so anything but the exact text
		// "post" yields a GET form.
		boolean ispost = String.valueOf(request.getParameter("method")).equals("post");
		try {
			String query = request.getQueryString();
			if (query != null) {
				URLDecoder.decode(query, "UTF-8");
			}
			StringBuffer buff = new StringBuffer();
			buff.append("<form method='" + (ispost ? "post" : "get") + "' enctype='application/x-www-form-urlencoded' action='"
					+ SparkSqlServlet.urlPatterns[0] + "' target='_blank'>");
			
			buff.append("<table cellspacing='0' cellpadding='1' border='0' style='width:100%'>");
			buff.append("<tr><td>");
			// escape so the sql text cannot close the textarea
			buff.append("<textarea style='width:98%;height:500px' name='sql' id='sql' cols='500' rows='8'>"
					+ String.valueOf(sql).replace("&", "&amp;").replace("<", "&lt;") + "</textarea>");
			buff.append("</td></tr><tr><td>");
			// The link points back at this servlet's own path with method=post, re-rendering the
			// form in POST mode; the isasync field is sent along with the sql.
			buff.append("<input type='submit' value='查询'  />&nbsp;&nbsp; &nbsp; &nbsp; <label>后台提交:<input type='text' value='false' size='6' name='isasync' /> </label>&nbsp;&nbsp; &nbsp; &nbsp; <label><a href='"
					+ paths[0] + "?method=post' >post方式提交</a> </label>");
			buff.append("</td></tr>");
			buff.append("</table>");
			buff.append("</form>");
			buff.append("<hr>");
			
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(buff.toString());
		} catch (Throwable e) {
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			e.printStackTrace(response.getWriter());
			logger.error("sql:" + sql, e);
		}
		
	}
	
}
