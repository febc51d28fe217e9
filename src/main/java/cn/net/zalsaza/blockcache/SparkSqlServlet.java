/*
 * Is the HTTP entry point for SQL requests. It reads "sql" and decides old-API output from a
 * parameter or a config version flag. When the shared ThreadPoolHolder queue is over its
 * configured size it refuses the request with code 301. Otherwise it submits a SparkSqlTask to the
 * facet service with a timeout. Synchronous calls block for the result string and write it;
 * asynchronous calls answer at once with a submit-success envelope. Failures inside the servlet
 * answer code 501 with status 200.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class SparkSqlServlet extends HttpServlet {

	static Logger logger = Logger.getLogger("SparkSqlServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] urlPatterns = { "/sparksql" };

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	@SneakyThrows
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort()
				+ ", remoteAddr: " + request.getRemoteAddr());

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		final String testsql = request.getParameter("sql");
		// A missing parameter becomes the text "null", so only the exact value "true" turns the
		// option on; the config flag can force the old API regardless.
		boolean oldapi = String.valueOf(request.getParameter("oldapi")).equals("true")||UniqConfig.INSTANCE().isVersion110Format();
		boolean isasync = String.valueOf(request.getParameter("isasync")).equals("true");
		try {
			String queryString = request.getQueryString();

			if (queryString != null)
				queryString = URLDecoder.decode(queryString, "UTF-8");
			long taskTimeTaken = System.currentTimeMillis();

			logger.info("sparkSql  run :sparksql:"+ testsql+","+ queryString);
			// A null or empty sql writes no body at all.
			if (testsql != null && !testsql.isEmpty()) {
				  

				// The pools must exist before facetQueue is read below.
				ThreadPoolHolder.ensurePools();

				logger.info("execute pending:" + ThreadPoolHolder.facetQueue.size() + "@"+UniqConfig.INSTANCE().requestMaxPral()+"@"+UniqConfig.INSTANCE().requestQueuesize()+",sql"+testsql);

				// For example, with requestQueuesize 100 and 101 pending requests, the reply is
				// code 301 whose message holds the pending count, the parallel limit and the queue
				// size.
				if (ThreadPoolHolder.facetQueue.size() > UniqConfig.INSTANCE().requestQueuesize()) {
					final JSONArray jrst = new JSONArray();
					JSONObject jObject = new JSONObject();
					jObject.put("code", 301);
					jObject.put("msg", "目前积累的请求太多了，请稍后:" +   ThreadPoolHolder.facetQueue.size()+"@"+UniqConfig.INSTANCE().requestMaxPral()+"@"+UniqConfig.INSTANCE().requestQueuesize());
					jObject.put("timetaken", 0);
					jObject.put("requestid", 0);
					jObject.put("list", new ArrayList<String>());
					jObject.put("testsplit", "");

					logger.info("executeJson LinkQueue.over:" + ThreadPoolHolder.facetQueue.size() + ",sql"+testsql);
					jrst.put(jObject);

					response.setContentType("text/plain ; charset=UTF-8");
					response.setStatus(200);
					if (oldapi)
						response.getWriter().println(jrst.toString());
					else
						response.getWriter().println(jObject.toString());

				} else {
					YdbTimeoutSubmitService srv = ThreadPoolHolder.getFacetService(false);
					// Synchronous requests get a one-hour limit; asynchronous ones get 7 × 24 ×
					// 3600 = 604800 seconds.
					int secTimeout = 3600;
                    if(isasync) secTimeout = 7 * 24 * 3600;
					srv.submitydb("sparksql"+testsql, secTimeout, new SparkSqlTask(this, oldapi, testsql, taskTimeTaken));
                     
					if(!isasync)
				{
					// Blocks this request thread until srv.take() hands back a future, then writes
					// its string as is; the runner already shaped it for the old or new API.
					String rst = (String) srv.take().get();
					response.setContentType("text/plain ; charset=UTF-8");
					response.setStatus(200);
					response.getWriter().println(rst);
				}
				else
				{
				 // The async reply only confirms submission; the query's own result is not
				 // returned to this client.
				 JSONObject jrst = new JSONObject();
				try
				{
				 jrst.put("code", 0);
                 jrst.put("requestid", 0);
                 jrst.put("msg", "submit success "+ testsql);
                 jrst.put("timetaken", 0);
                 jrst.put("list", new ArrayList<String>());
                 jrst.put("testsplit", "");
                }
				catch(JSONException ee)
				{
					logger.error("sparkSql  JSONException  "+testsql,ee);
				}
                 if (oldapi)
                  {
                	  JSONArray jarry_ = new JSONArray();
                	  jarry_.put(jrst);
                	response.getWriter().println(jarry_.toString());
                  }
                 else
				  response.getWriter().println(jrst.toString());
                 
				}
				}
			}
		} catch (Throwable e) {

			response.setContentType("text/plain ; charset=UTF-8");
			response.setStatus(200);
		    logger.error("sparkSql  Throwable "+testsql,e);
			
			JSONObject jrst = new JSONObject();
			 try
			{
                // 501 marks failures raised in the servlet, while the runner's own failures use
                // 500.
                jrst.put("code", 501);
                jrst.put("requestid", 0);
                jrst.put("msg", StormUtils.stringify_error(e));
                jrst.put("timetaken", 0);
                jrst.put("list", new ArrayList<String>());
                jrst.put("testsplit", "");
			}catch(JSONException ee)
			{
				logger.error("sparkSql  JSONException  "+testsql,ee);
			}
			 if (oldapi)
	                  {
	                	  JSONArray jarry_ = new JSONArray();
	                	  jarry_.put(jrst);
	                	  response.getWriter().println(jarry_.toString());
	                  }
	                 else
			response.getWriter().println(jrst.toString());
			logger.error("sql:" + testsql, e);
		}
		
	}
}
