/*
 * Serves /ydbpage by mapping the reqid parameter to a PageSession held in an expiring cache and
 * returning that session's next page. The first request for a reqid must carry sql to create the
 * session; later requests need only reqid. A request with neither a session nor sql gets an empty
 * JSON list. A Throwable raised while handling is reported as JSON with code 500, while the HTTP
 * status stays 200.
 */
package cn.net.zalsaza.ydb.handle.more;

import org.json.JSONException;
import org.json.JSONObject;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ExpiringCache;

public class PageSqlServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger("PageSqlServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] PATH={"/ydbpage"};
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public PageSqlServlet() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		// GET and POST are handled the same way.
		doPost(request,response);
	}
	
	

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@SneakyThrows
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		String queryStr= request.getQueryString();
		if(queryStr!=null){
			// The decoded query string is used only for the log line.
			queryStr=URLDecoder.decode(queryStr, "UTF-8");
		}
		LOG.info("ydb PageSession "+ queryStr);		
		try{
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String reqid=request.getParameter("reqid");
		PageSession ps=Lazy.LAZY().sessionList.get(reqid);
		if(ps==null){
			String sql=request.getParameter("sql");
			if(sql!=null){
				String strpagesize=request.getParameter("pagesize");
				// Page size defaults to 20 and interval to 3; a non-numeric value throws and ends
				// in the error response.
				strpagesize=(strpagesize==null)?"20":strpagesize;
				String strinterviel=request.getParameter("intervel");
				strinterviel=(strinterviel==null)?"3":strinterviel;
				ps=new PageSession(reqid, sql, Integer.parseInt(strpagesize), Integer.parseInt(strinterviel));
			}
		}
		// The session is written back to the cache on every request, whether it was just created
		// or found.
		if(ps!=null){
			Lazy.LAZY().sessionList.put(reqid, ps);
		}

		if(ps!=null){
			response.setContentType("text/plain ; charset=UTF-8");
			response.setStatus(200);
			// more runs under the session's own lock, so concurrent requests for one reqid get
			// successive pages.
			response.getWriter().println(ps.more());
			return;
		}else{
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("code", 0);
				jsonObj.put("requestid", 0);
				jsonObj.put("msg", "");
				jsonObj.put("timetaken", 0);
				ArrayList<String> matchLine = new ArrayList<String>();
				jsonObj.put("list", matchLine);
				jsonObj.put("testsplit","");
			} catch (JSONException e) {
				LOG.error("sparkSql  JSONException  " ,e);
			}

			response.setContentType("text/plain ; charset=UTF-8");
			response.setStatus(200);
			response.getWriter().println(jsonObj.toString());
			return;
		}
		}catch(Throwable e){
			LOG.error("sparkSql  Throwable " ,e);
			JSONObject jsonObj1 = new JSONObject();
			try {
				// The failure shows only in this code field, since the status below is still 200,
				// so clients must read code.
				jsonObj1.put("code", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				jsonObj1.put("requestid", 0);
				jsonObj1.put("msg", StormUtils.stringify_error(e));
				jsonObj1.put("timetaken", 0);
				ArrayList<String> matchLine = new ArrayList<String>();
				jsonObj1.put("list", matchLine);
				jsonObj1.put("testsplit","");
			} catch (JSONException e1) {
				LOG.error("sparkSql  JSONException  " ,e1);
			}

			response.setContentType("text/plain ; charset=UTF-8");
			response.setStatus(200);
			response.getWriter().println(jsonObj1.toString());

		}
		
	}
	
	
	/**
	 * Process-wide holder of the session cache, created on first use; its size limit, timer pool
	 * and timeout come from UniqConfig.
	 */
	public static class Lazy {

		public ExpiringCache<String,PageSession> sessionList=new ExpiringCache<String,PageSession>(
				UniqConfig.INSTANCE().PageMaxSize(),new TimerPools("ydbpage"),UniqConfig.INSTANCE().PageTimeout(), null, null);

		private static Object LOCK = new Object();
		private static Lazy LAZYY=null;
		public static Lazy LAZY(){
			// Synchronising on LOCK makes concurrent first calls share one instance.
			synchronized(LOCK){
				if(LAZYY==null){
					LAZYY=new Lazy();
				}
				return LAZYY;
			}
		}
	}
}
