/*
 * Builds, at construction, a snapshot of the running worker process and publishes it as a
 * heartbeat record through SyslogDataReceiver. The snapshot holds the local IP, hostname, process
 * id, port, task ids, memory and limit details and a heartbeat time. The instance methods render
 * that snapshot as plain text, as HTML with links, as JSON or as a compact dated form. The static
 * helpers supply the pid, hostname and IP that the fields and constructor use. Construction throws
 * UnknownHostException when the local host cannot be resolved.
 */
package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.ydb.core.util.OSUtils;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;
import cn.net.zalsaza.blockcache.SparkHelper;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class YdbWorkInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String localip;
	public Integer port;
	public Long times;
	public Long startTimes;
	public String hostname;
	public final Integer execId;
	public final Integer indexId;

	public String toString() {
		  // Heartbeat and start times are shown in readable form, and the task list is printed
		  // through ArrayList.toString.
		  String hbstr=Utils.toReadableTime(times);
		String startstr = Utils.toReadableTime(startTimes);
		return "IP:" + this.localip+", ydb端口"+this.port + ", 心跳"
				+ hbstr + ", 启动" + startstr + ", 域名"+this.hostname+", task列表:"+tasklist+",execid:" + execId + "@"
				+ indexId+" <br>内存信息:"+memInfo+", pid:"+processId;
	}
	public String toLinkString(String ishowstr) {
		  String hbstr=Utils.toReadableTime(times);
		     		String startstr = Utils.toReadableTime(startTimes);
		// The IP, port and pid each become a link to ishowstr with the value as the indexof query
		// parameter; for example, port 9000 yields "?indexof=9000".
		return " IP:<a href='" +ishowstr+"?indexof="+this.localip+"'>"+ this.localip+"</a>" + ", ydb端口: <a href='"+ishowstr+"?indexof="+this.port
				+"'>"+this.port+ "</a> , 心跳"
				+ hbstr + ", 启动" + startstr + ", 域名"+this.hostname+", task列表:"+tasklist+",execid:" + execId + "@"
				+ indexId+"  <br>内存信息:"+memInfo+", pid:"+"<a href='"+ishowstr+"?indexof="+processId+"'>"+processId+"</a>";
	}
	public String toDetailString(String showstr) {
		  String hbstr=Utils.toReadableTime(times);
		   String startstr = Utils.toReadableTime(startTimes);
                
		// Produces the same HTML as toLinkString except for the missing leading space and the
		// single space before the br tag.
		return "IP:<a href='"+showstr+"?indexof="+this.localip+"'>"+this.localip+"</a>" + ", ydb端口: <a href='"+showstr+"?indexof="+this.port+"'>"+this.port+ "</a> , 心跳"
				+ hbstr + ", 启动" + startstr + ", 域名"+this.hostname+", task列表:"+tasklist+",execid:" + execId + "@"
				+ indexId+"<br>内存信息:"+memInfo+", pid:"+"<a href='"+showstr+"?indexof="+processId+"'>"+processId+"</a>";
	}

	public String toJsonString() {
		JSONObject ss = new JSONObject();
	   // times and startTimes are unboxed here, so a null startTimes passed to the constructor
	   // makes this method throw NullPointerException.
	   ss.put("hbstr", Utils.toReadableTime(times.longValue()));
		ss.put("hbtimes", times);
		ss.put("startstr", Utils.toReadableTime(startTimes.longValue()));
		ss.put("starttimes", startTimes);
		ss.put("localip", localip);
		ss.put("port", port);
		ss.put("hostname", hostname);
		ss.put("tasklist", tasklist);
		ss.put("execId", execId);
		ss.put("indexId", indexId);
		ss.put("memInfo", memInfo);
		ss.put("processId", processId);
		return ss.toString();
	}

	public static String pid() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Takes the text before '@' in the runtime name, so "12345@node1" gives "12345"; a name
		// without '@' makes indexOf return -1 and substring throw.
		return name.substring(0, name.indexOf('@'));
	}

	public static String hostname() throws java.net.UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		return String.valueOf(addr.getHostName());
	}

	public static String localIp() throws java.net.UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		return String.valueOf(addr.getHostAddress());
	}

	public String toYa100String() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Formats the heartbeat time as fourteen digits with no separators, in the JVM's default
		// time zone.
		String yyyymmddd = sdf.format((new Date(this.times)));
		String startstr = Utils.toReadableTime(startTimes);
	
		return "IP:" + this.localip+",hostname:"+ this.hostname+", port"+this.port+" "
				+ "<br>yyyymmmddd:"+yyyymmddd + ",start" + startstr + ""
				+ "<br>memInfo:"+memInfo+", pid:"+processId+",execid:" + execId + "@"
				+ indexId;
	}

	public ArrayList<Integer> tasklist = new ArrayList<Integer>();
	/**
	 * Field initializers run before the constructor body, so this value is computed first and then
	 * replaced at the memInfo assignment in the constructor.
	 */
	public String memInfo =MemInfo.getInfo(1024*1024);
	public String processId =pid();

	public YdbWorkInfo(Integer port, ArrayList<Integer> tasklist,
			Integer execId, Integer indexId, Long startTimes)
			throws java.net.UnknownHostException {
		// The caller's list is stored as given, so later changes to it show up in every rendering.
		this.tasklist = tasklist;
		this.execId = execId;
		this.indexId = indexId;

		this.localip = localIp();
		this.port = port;
		// The heartbeat time is fixed once here; a fresh heartbeat means constructing a new
		// instance.
		this.times = MillisecondClock.CLOCK.now();
		this.startTimes = startTimes;
		this.hostname = hostname();
		// Extends the memory text with the output of "ulimit -n" and "ulimit -u" and with
		// SparkHelper's report.
		memInfo =MemInfo.getInfo(1024*1024)+" n:"+OSUtils.getCmdInfo("ulimit -n",60*60*1000L) +" u:"+OSUtils.getCmdInfo("ulimit -u",60*60*1000L)+" "+SparkHelper.getSparkInfo();
		// LinkedHashMap keeps the keys in insertion order for the receiver.
		Map<String, String> dmap = new LinkedHashMap<String, String>();
		dmap.put("indexid_lyn", String.valueOf(this.indexId));
		dmap.put("port_lyn", String.valueOf(this.port));
		dmap.put("memInfo_syn", String.valueOf(this.memInfo));
		dmap.put("tasklist_syn", String.valueOf(this.tasklist.toString()));
		// Publishing happens inside the constructor, after all fields are set, because
		// toYa100String reads them.
		SyslogDataReceiver.enqueue("SYSTEMINFO", "WORKINFO", "HEARTBEAT", this.toYa100String(),
				dmap);
	}
}
