/*
 * Renders a query form that submits back to this path by GET, and, when the sql parameter is
 * non-empty, runs it and renders the JSON result below the form. Text mentioning YSQL, Yfilter or
 * ydb.pushdown goes to SparkSqlRunner; anything else is parsed, validated and executed by
 * SqlQueryParser. The result string is parsed as a JSON object: a summary line comes from code,
 * requestid, msg, timetaken, count and doccount, and the optional list array becomes an HTML
 * table. Header cells come from the first list entry's keys and each row's cells from that row's
 * own keys.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SqlViewServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4842677860265375344L;
	
	private static final Logger logger = Logger.getLogger("SqlViewServlet");
	
	public static final String[] paths = { "/sqlview" };
	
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
			StringBuffer buff = new StringBuffer();
			
			buff.append("<form method='get' enctype='application/x-www-form-urlencoded' action='" + paths[0] + "'>");
			
			buff.append("<table cellspacing='0' cellpadding='1' border='0' style='width:100%'>");
			buff.append("<tr><td>");
			// escape so the sql text cannot close the textarea
			buff.append("<textarea style='width:98%;height:100px' name='sql' id='sql' cols='500' rows='8'>"
					+ String.valueOf(sql).replace("&", "&amp;").replace("<", "&lt;") + "</textarea>");
			buff.append("</td></tr><tr><td>");
			buff.append("<input type='submit' value='查询'>");
			buff.append("</td></tr>");
			buff.append("</table>");
			buff.append("</form>");
			buff.append("<hr>");
			
			// With no sql, or an empty one, only the form is returned.
			if (sql != null && (!sql.isEmpty())) {
				String rst = "";
				
				// pushdown queries go to the spark runner, plain sql to the query parser
				if (sql.indexOf("YSQL") > -1 || sql.indexOf("Yfilter") > -1 || sql.indexOf("ydb.pushdown") > -1) {
					// The current time in milliseconds is passed to the runner along with the sql.
					long ts = System.currentTimeMillis();
					rst = SparkSqlRunner.executeSql(false, sql, ts);
				} else {
					SqlQueryParser q = new SqlQueryParser(false);
					q.parseSql(sql, 0L);
					SqlQueryParser.validateSql(sql);
					rst = q.execute(false, debug);
				}
				
				// A result that is not a JSON object throws here and is reported through the catch
				// block as a stack trace.
				JSONObject json = new JSONObject(rst);
				
				buff.append("code:" + json.optString("code")).append(",");
				buff.append("请求id:" + json.optString("requestid")).append("<br>");
				// Only the string "0" counts as success; a missing code reads as "" and is shown
				// as an error with msg.
				if (!json.optString("code").equals("0")) {
					buff.append("异常信息:" + StringEscapeUtils.escapeHtml(json.optString("msg"))).append("<br>");
				} else {
					buff.append("查询耗时:" + json.optString("timetaken")).append(",");
					if (json.has("count")) {
						buff.append("count:" + json.optString("count")).append(",");
					}
					if (json.has("doccount")) {
						buff.append("doccount:" + json.optString("doccount")).append("<br>");
					}
				}
				buff.append("<hr>");
				if (json.has("list")) {
					JSONArray jarr = json.getJSONArray("list");
					if (jarr.length() > 0) {
						
						buff.append("<table cellspacing='0' cellpadding='1' border='1' style='width:100%'>");
						buff.append("<tr>");
						
						// The first entry defines the header; grouped results contribute groupby
						// keys first, then stat keys.
						JSONObject first = jarr.getJSONObject(0);
						if (first.has("groupby") || first.has("stat")) {
							if (first.has("groupby")) {
								writeHeaderCells(first.getJSONObject("groupby"), buff);
							}
							if (first.has("stat")) {
								writeHeaderCells(first.getJSONObject("stat"), buff);
							}
						} else {
							writeHeaderCells(first, buff);
						}
						buff.append("</tr>");
						// Each row is split the same way, so cells line up with the header only
						// when every row has the same keys in the same order as the first.
						for (int i = 0; i < jarr.length(); i++) {
							buff.append("<tr>");
							JSONObject row = jarr.getJSONObject(i);
							if (row.has("groupby") || row.has("stat")) {
								if (row.has("groupby")) {
									writeRowCells(row.getJSONObject("groupby"), buff);
								}
								if (row.has("stat")) {
									writeRowCells(row.getJSONObject("stat"), buff);
								}
								
							} else {
								writeRowCells(row, buff);
							}
							buff.append("</tr>");
						}
						
						buff.append("</table>");
					}
				}
				
			}
			
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(buff.toString());
		} catch (Throwable e) {
			response.setContentType("text/plain; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			e.printStackTrace(response.getWriter());
			logger.error("sql:" + sql, e);
		}
		
	}
	
	/**
	 * Appends one escaped cell per key of the given object; the returned JSONObject is always a
	 * new empty one, so the output lives only in buff.
	 */
	public JSONObject writeHeaderCells(JSONObject row, StringBuffer buff) {
		JSONObject json = new JSONObject();
		for (Iterator<?> itr = row.keys(); itr.hasNext();) {
			String colname = String.valueOf(itr.next());
			
			buff.append("<td>").append(escapeHtml(colname)).append("</td>");
		}
		
		return json;
	}
	
	/**
	 * Escapes HTML special characters, tabs and spaces in the given string.
	 * 
	 * @param s the text to escape, may be null
	 * @return the escaped text, or an empty string for null
	 */
	static public String escapeHtml(String s) {
		// Ampersands are replaced first so the entities added afterwards are not escaped again;
		// e.g. "a <b>" becomes "a&nbsp;&lt;b&gt;" and a tab becomes two &nbsp;.
		if (s == null)
			return "";
		
		return s.replaceAll("&", "&amp;").replace("\"", "&quot;").replace("\t", "&nbsp;&nbsp;").replace(" ", "&nbsp;")
				.replace("<", "&lt;").replaceAll(">", "&gt;");
		
	}
	
	/**
	 * Values are escaped but line breaks kept: existing <br> tags become newlines, escaping runs,
	 * then newlines become <br> again, so "x<br>y" stays "x<br>y" while "<b>" becomes "&lt;b&gt;".
	 */
	public JSONObject writeRowCells(JSONObject row, StringBuffer buff) {
		JSONObject json = new JSONObject();
		for (Iterator<?> itr = row.keys(); itr.hasNext();) {
			String colname = String.valueOf(itr.next());
			
			buff.append("<td>").append(escapeHtml(row.getString(colname).replaceAll("<br>", "\n")).replaceAll("\n", "<br>"))
					.append("</td>");
		}
		
		return json;
	}
	
}
