/*
 * Answers GET and POST alike with a JSON string about one executor. The executor id comes from the
 * "execid" parameter. buildExecInfo looks up that executor's index in SparkExecutorTracker and
 * adds SplitPlanner's current executor and core counts. doPost decodes the query string only to
 * log it. It answers with status 200 even when it fails, and then the body is a stack trace
 * instead of JSON.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONObject;

import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ExecIdIndexServlet extends HttpServlet {
	public static final Logger logger = Logger.getLogger("ExecuterId2IndexServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] urlPatterns = { "/ya100execid" };	


	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	public String buildExecInfo(String execId)
	{		
		// Integer.parseInt throws NumberFormatException on non-numeric text, including the string
		// "null" that doPost passes when the parameter is absent; doPost's catch turns that into a
		// stack-trace reply.
		Integer execid = Integer.parseInt(execId);
		JSONObject jsonObject = new JSONObject();
		Integer index = SparkExecutorTracker.getIndexByExecId(execid.intValue());
		jsonObject.put("execId", execId);
		// Every value is stored as a string; a null index from the tracker becomes the text "null"
		// through String.valueOf.
		jsonObject.put("index", String.valueOf(index));
		jsonObject.put("executers", String.valueOf(SplitPlanner.executorCount.get()));
		jsonObject.put("cores", String.valueOf(SplitPlanner.coreCount.get()));	
		logger.info("SparkExectors worker request execId:" + execId +","+jsonObject.toString());
		return jsonObject.toString();
	}
	
	@SneakyThrows
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		if (logger.isDebugEnabled())
			logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort()
					+ ", remoteAddr: " + request.getRemoteAddr());

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String queryString = request.getQueryString();

		if (queryString != null)
			queryString = URLDecoder.decode(queryString, "UTF-8");

		logger.info("workerlist queryString " + queryString);
		// String.valueOf turns a missing parameter into the literal text "null" rather than a null
		// reference.
		String execid = String.valueOf(request.getParameter("execid"));
		try
		{

			
			    response.setContentType("text/html; charset=UTF-8");
				response.setStatus(200); 
				response.getWriter().println(buildExecInfo(execid));
			   
		} catch (Throwable e) {
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(200); 
			e.printStackTrace(response.getWriter()); 
			logger.error("sql:" + "doPost", e);
		}
		
	}
}
