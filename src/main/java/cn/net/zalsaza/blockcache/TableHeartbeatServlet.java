/*
 * Serves the "/table" page. Every request lists all tables in sorted order, with links for
 * heartbeat info and schema. A table parameter adds heartbeat details from ShardStatLoader,
 * optionally narrowed by partion or uuid. A schema parameter adds the raw schema config file read
 * from the Hadoop filesystem, and both extras can appear on one page. Rendering failures are
 * written to the page as a stack trace with status 200.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.TaskHeatbeatCheck;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class TableHeartbeatServlet extends HttpServlet {

	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger log = Logger.getLogger("TableListServlet");
	public static final String[] urlPatterns = {"/table"};
	
	/** GET handler. */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
			doPost(req, res);
	}
	
	/**
	 * Builds one line per table with a heartbeat link and a schema link, and tags the two
	 * task-check tables as system tables. Every line begins with the same link prefix, so sorting
	 * orders the lines by table name.
	 */
	public String[] listTables() {
		String[] tables=ShardStatLoader.getTableNames();
		List<String> lines=new ArrayList<String>();

		for(String tableName:tables){
			StringBuffer sb=new StringBuffer();					
			String sys="";
			if(TaskHeatbeatCheck.TaskCheckTable.equals(tableName)){
				sys="(系统表)";
			}
			if(TaskHeatbeatCheck.TaskCheckTable_kill.equals(tableName)){
				sys="(系统表)";
			}
			sb.append("<a href='"+urlPatterns[0]+"?table="+tableName+"' >"+tableName+"</a> (<a href='"+urlPatterns[0]+"?schema="+tableName+"' >查看表结构</a>) "+sys+"<br>");
			lines.add(sb.toString());
		}

		Collections.sort(lines);
		
		return lines.toArray(new String[lines.size()]);
	}


	protected void doPost(HttpServletRequest req, HttpServletResponse res) {
		try {
			log.debug("remote host: " + req.getRemoteHost() + ", remote port: " + req.getRemotePort()
					+ ", remoteAddr: " + req.getRemoteAddr());

			req.setCharacterEncoding("UTF-8");
			res.setCharacterEncoding("UTF-8");

			try {
				StringBuffer sb=new StringBuffer();
				String schema=req.getParameter("schema");
				sb.append("<h1>YDB数据表列表</h1>");
				// partion and uuid only matter together with table. They are passed on to
				// ShardStatLoader.getHeartbeatInfo, where partion takes precedence.
				String table=req.getParameter("table");
				String partion=req.getParameter("partion");
				String uuid=req.getParameter("uuid");
				String[] infos=listTables();
				for(String t:infos){
					sb.append(t);
				}
				sb.append("<hr>");
				
				// Request values echoed in the headings go through escapeHtml.
				if(table!=null){
					sb.append("<h2>数据表"+escapeHtml(table)+"的心跳信息 </h2>");
					if(partion!=null){
						sb.append(" 查询的分区为："+escapeHtml(partion)+"");
					}
					if(uuid!=null){
						sb.append(" 查询的wokerid为："+escapeHtml(uuid)+"");
					}
					sb.append("<br>");
					String[] hs=ShardStatLoader.getHeartbeatInfo(table,partion,uuid);
					for(String t:hs){
						sb.append(t);
					}
				}
				if(schema!=null&&schema.length()>0){
				        FileSystem hfs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
						String schemaPath = SchemaPaths.schemaConfPath(schema);
				        sb.append(escapeHtml(schemaPath)).append("<hr>");
				        if(!hfs.exists(new Path(schemaPath))){
				        	sb.append("没找到表配置").append("<br>");
				        }else{
							// The file is copied line by line into a textarea, with each line
							// ending in CRLF. A missing file shows a not-found note instead.
							BufferedReader bw=new BufferedReader(new InputStreamReader(hfs.open(new Path(schemaPath)),"UTF-8"));
							String line=bw.readLine();
							sb.append("<textarea rows='500' cols='500' style='width:100%;height:100%' >");
							while(line!=null){
								sb.append(line).append("\r\n");
								line=bw.readLine();
							}
							sb.append("</textarea>");
							bw.close();
				        }
				}
			
				
				// The header and footer come from the config and wrap the body built above.
				res.setContentType("text/html; charset=UTF-8");
				res.setStatus(200);
				res.getWriter().println(UniqConfig.INSTANCE().getWebHeader());
				res.getWriter().println(sb.toString());
				res.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
			} catch (Throwable ex) {
				res.setContentType("text/html; charset=UTF-8");
				res.setStatus(200);
				ex.printStackTrace(res.getWriter());
				log.error("sql:doPost", ex);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	/** Escapes text for safe inclusion in an HTML page. */
	private static String escapeHtml(String text) {
		// Null passes through as null. Otherwise the five HTML-special characters become entities,
		// so a<b becomes a&lt;b and 'x' becomes &#39;x&#39;.
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
