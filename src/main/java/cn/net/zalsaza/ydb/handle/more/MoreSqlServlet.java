/*
 * Serves the paged-SQL HTTP endpoint. doPost reads the request parameters, and moreRequest finds
 * or creates a MoreSession in a shared expiring cache keyed by reqid. A request carrying jsonlist
 * feeds callback rows into the session; any other request fetches the next page or stops the
 * session. Any exception becomes a JSON reply with code 500 and the error text.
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

import org.apache.log4j.Logger;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.ExpiringCache;

public class MoreSqlServlet extends HttpServlet {

	private static Logger LOG = Logger.getLogger("MoreSqlServlet");

	private static final long serialVersionUID = 4842677860265375344L;

	/**
	 * The first entry is also the path MoreSession puts into its callback URL, so callback rows
	 * arrive back here with their reqid.
	 */
	public static final String[] PATH = { "/ydbmore" };

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doPost(req, resp);

	}

	/**
	 * A session is created only when none is cached for reqid and sql is given. Defaults are
	 * pagesize 20, intervel 3 and isasync false; any isasync other than "true" means synchronous.
	 * A non-numeric pagesize throws and yields the 500 reply.
	 */
	public static String moreRequest(String tablename, String reqid, String sql, String pagesize, String intervel, String isasync, String jsonlist, String stop) {

		LOG.info("more " + reqid + " " + sql + " " + pagesize);
		try {
			MoreSession session = Lazy.LAZY().sessionList.get(reqid);
			if (session == null && sql != null) {
				if (pagesize == null) {
					pagesize = "20";
				}
				if (intervel == null) {
					intervel = "3";
				}
				if (isasync == null) {
					isasync = "false";
				}
				session = new MoreSession(tablename, reqid, sql, Integer.parseInt(pagesize), Integer.parseInt(intervel), "true".equals(isasync));
				session.start();
			}
			if (session != null) {
				Lazy.LAZY().sessionList.put(reqid, session);
			}

			// A jsonlist for an unknown reqid gets deny, the same answer putJsonList gives when
			// the queue is full.
			if (jsonlist != null) {
				if (session != null) {
					return session.putJsonList(jsonlist);
				} else {
					return "deny";
				}
			} else {
				// An unknown reqid without sql, or a stop request, gets the empty code 0 reply
				// below.
				if (session != null) {
					if (!"true".equals(stop)) {
						return session.more();
					} else {
						session.stop();
					}
				}

				JSONObject object = new JSONObject();
				try {
					object.put("code", 0);
					object.put("requestid", 0);
					object.put("msg", "");
					object.put("timetaken", 0);
					object.put("list", new ArrayList());
					object.put("testsplit", "");
				} catch (JSONException e) {
					LOG.error("sparkSql" + " " + " " + "JSONException  ", e);
				}

				return object.toString();

			}

		} catch (Throwable e) {
			LOG.error("sparkSql" + " " + " " + "Throwable ", e);
			JSONObject object = new JSONObject();
			try {
				object.put("code", 500);
				object.put("requestid", 0);
				object.put("msg", StormUtils.stringify_error(e));
				object.put("timetaken", 0);
				object.put("list", new ArrayList());
				object.put("testsplit", "");
			} catch (JSONException e1) {
				LOG.error("sparkSql" + " " + " " + "JSONException  ", e1);
			}

			return object.toString();
		}

	}

	/**
	 * The decoded query string is used only for logging; the parameters come from getParameter.
	 * Every session is put in the table ydb_more_session.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String queryString = req.getQueryString();

			if (queryString != null) {
				queryString = URLDecoder.decode(queryString, "UTF-8");
			}
			LOG.info("ydb more " + String.valueOf(queryString));

			req.setCharacterEncoding("UTF-8");
			resp.setCharacterEncoding("UTF-8");

			String reqid = req.getParameter("reqid");
			String sql = req.getParameter("sql");
			String pagesize = req.getParameter("pagesize");
			String intervel = req.getParameter("intervel");
			String isasync = req.getParameter("isasync");
			String jsonlist = req.getParameter("jsonlist");
			String stop = req.getParameter("stop");
			resp.setContentType("text/plain ; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_OK);

			resp.getWriter().println(moreRequest("ydb_more_session", reqid, sql, pagesize, intervel, isasync, jsonlist, stop));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/**
	 * Rethrows the given throwable unchanged, without wrapping checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * LAZY builds one shared holder on its first call, and LOCK ensures only one is created across
	 * threads. The cache's size limit and timeout come from configuration.
	 */
	public static class Lazy {
		public ExpiringCache<String, MoreSession> sessionList = new ExpiringCache<String, MoreSession>(UniqConfig.INSTANCE().SessionMaxSize(), new TimerPools("ydbmore"), UniqConfig.INSTANCE()
				.SessionTimeout(), null, null);
		private static Object LOCK = new Object();
		private static Lazy LAZYY = null;

		public static Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new Lazy();
				}
				return LAZYY;
			}

		}

	}
}
