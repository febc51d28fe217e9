/*
 * Parses, validates and executes the sql request parameter through SqlQueryParser and writes the
 * returned string as the response body. One instance serves one version, fixed at construction,
 * and that version decides the flag passed to execute.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Executes the sql given in the request and writes the raw result.
 */
public class SqlServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4842677860265375344L;
	
	private static final Logger logger = Logger.getLogger("SqlServlet");
	
	public static final String[] paths = { "/sql", "/sql.jsp", "/sqljson.jsp" };
	/**
	 * Parallel to paths: entry i gives the version for paths[i], so /sql and /sql.jsp map to
	 * ydb2_0 and /sqljson.jsp to ydb1_0.
	 */
	public static final YdbVersion[] pathVersions = { YdbVersion.ydb2_0, YdbVersion.ydb2_0, YdbVersion.ydb1_0 };
	YdbVersion version;
	
	public SqlServlet(YdbVersion version) {
		this.version = version;
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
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
		
		try {
			String query = request.getQueryString();
			if (query != null) {
				URLDecoder.decode(query, "UTF-8");
			}
			
			SqlQueryParser q = new SqlQueryParser(false);
			// Parsing runs before the static validation, and both run before execute; either may
			// throw, which skips execution.
			q.parseSql(sql, 0L);
			SqlQueryParser.validateSql(sql);
			// The first argument is true only for a servlet built with ydb1_0.
			String rst = q.execute(YdbVersion.ydb1_0.equals(version), debug);
			
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(rst);
		} catch (Throwable e) {
			response.setContentType("text/plain; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			e.printStackTrace(response.getWriter());
			logger.error("sql:" + sql, e);
		}
		
	}
	
}
