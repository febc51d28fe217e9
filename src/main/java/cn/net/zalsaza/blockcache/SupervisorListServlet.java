/*
 * Builds an HTML page describing every supervisor registered in the cluster state from UniqConfig.
 * listSupervisors reads each supervisor id's info and formats host name, id, work ports, last
 * heartbeat time and uptime into one block. The blocks are sorted, separated by <hr> and wrapped
 * in the configured web header and footer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.daemon.supervisor.SupervisorInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SupervisorListServlet extends HttpServlet {
	
	private static final long serialVersionUID = 4842677860265375344L;
	
	private static final Logger logger = Logger.getLogger("SupervisorListServlet");
	
	public static final String[] paths = { "/supervisor" };
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		this.doPost(request, response);
	}
	
	public String[] listSupervisors() {
		List<String> ret = new ArrayList<String>();
		
		StormClusterState cluster = UniqConfig.getCluster();
		// Each listed id is looked up again for its details, so the page reflects the cluster
		// state at the moment of the request.
		List<String> supervisors = cluster.supervisors(null);
		for (String sid : supervisors) {
			SupervisorInfo info = cluster.supervisor_info(sid);
			StringBuffer buff = new StringBuffer();
			buff.append("机器域名：" + info.getHostName() + "<br>");
			buff.append("机器id：" + sid + "<br>");
			buff.append("启动的端口号：" + info.getWorkPorts().toString() + "<br>");
			// A fresh formatter per iteration; SimpleDateFormat is not thread-safe, so it is not
			// shared across requests.
			SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The heartbeat time is stored in seconds and multiplied by 1000 for Date's
			// milliseconds, then formatted in the JVM's default time zone.
			String tim = sdf3.format(new Date(info.getTimeSecs() * 1000L));
			buff.append("最后一次心跳时间：" + tim + "<br>");
			// Integer division truncates, so 7199 seconds of uptime shows as 1 hour.
			buff.append("运行时间：" + info.getUptimeSecs() / 3600 + "小时<br>");
			
			ret.add(buff.toString());
		}
		// Sorting compares whole blocks, which start with the host name, so the list is ordered by
		// host name and then by id.
		Collections.sort(ret);
		return ret.toArray(new String[ret.size()]);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort() + ", remoteAddr: "
				+ request.getRemoteAddr());
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		try {
			StringBuffer buff = new StringBuffer();
			
			String[] items = listSupervisors();
			for (String c : items) {
				buff.append(c).append("<hr>");
			}
			
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println(UniqConfig.INSTANCE().getWebHeader());
			response.getWriter().println(buff.toString());
			response.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
		} catch (Throwable e) {
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			e.printStackTrace(response.getWriter());
			logger.error("sql:doPost", e);
		}
		
	}
	
}
