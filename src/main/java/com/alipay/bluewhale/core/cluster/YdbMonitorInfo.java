/*
 * Captures a serializable snapshot of one worker process: network identity, heartbeat and start
 * times, cache and index counters, OS resource stats, exception reports and Kafka offsets. Most
 * counters are read by field initializers, which run before the constructor body, so each instance
 * keeps the values from the moment it was built. The constructor fills the identity fields and
 * builds a key/value map that several stats classes receive. It then sends the ya100-format text
 * and that map to SyslogDataReceiver. The to*String methods render the same fields as plain HTML,
 * linked HTML, detailed HTML or JSON.
 */
package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.blockcache.BlockCacheStats;
import cn.net.zalsaza.blockcache.ConcurrentCache;
import cn.net.zalsaza.blockcache.TopNMerger;
import cn.net.zalsaza.blockcache.HdfsBlockSource;
import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.ResultAggregator;
import cn.net.zalsaza.blockcache.SparkHelper;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;
import cn.net.zalsaza.blockcache.YdbDocValues;
import cn.net.zalsaza.ydb.core.util.OSUtils;
import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnInfo;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaMonitor;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory;
import org.apache.solr.request.mdrill.MdrillUtils;

 public class YdbMonitorInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String localip;//服务器ip地址
	public Integer port;//服务器端口
	public Long times;//时间戳
	public Long startTimes;//启动时间戳
	public String hostname;//机器名称
	public final Integer execId;//cluster id
	public final Integer indexId;//indexid
	/**
	 * Short summary; both timestamps go through Utils.toReadableTime, and Kafka text is added only
	 * when present.
	 */
	public String toString(){//输出信息得到的monitor内容
		String hbTime = Utils.toReadableTime(this.times);
		String startTime = Utils.toReadableTime(this.startTimes);
		return "IP:"+this.localip +", ydb端口"+this.port+", 心跳"+hbTime+", 启动"+startTime+", 域名" +this.hostname+", task列表:"+tasklist+",execid:"+execId+"@"+indexId+this.getKafkaInfo(true)+" <br>内存信息:" + this.memInfo + ", pid:"+this.processId;	
	}
	/**
	 * Returns an empty string when kafkaInfo is null or empty, otherwise the text after a <br>, so
	 * callers can append the result unconditionally.
	 */
	public String getKafkaInfo(boolean withBreak){
		if(kafkaInfo==null || kafkaInfo.isEmpty()){
			return "";
		}else{
			return "<br>"+this.kafkaInfo;
		}
	}
	/**
	 * Like toString, but IP, port and pid each become a link of the form url?indexof=value, and
	 * the quick exception summary is appended instead of the full report.
	 */
	public String toLinkString(String url){//输出信息得到的monitor内容
		String hbTime = Utils.toReadableTime(this.times);
		String startTime = Utils.toReadableTime(this.startTimes);
		StringBuilder sb=new StringBuilder();
		sb.append(" IP:<a href='").append(url).append("?indexof=").append(this.localip).append("'>").append(this.localip).append("</a>");
		sb.append( ", ydb端口: <a href='").append(url).append("?indexof=").append(String.valueOf(this.port)).append("'>").append(String.valueOf(this.port)).append("</a> , 心跳"+hbTime+", 启动"+startTime+", 域名" +this.hostname+", task列表:" + this.tasklist+",execid:"+this.execId+"@"+this.indexId+this.getKafkaInfo(true)+"  <br>内存信息:" );
		sb.append( this.memInfo).append( ", pid:");
		sb.append("<a href='").append(url).append("?indexof=").append(this.processId).append("'>").append(this.processId).append("</a>");
		sb.append("");
		sb.append(this.exception);
		return sb.toString();
	}
	/**
	 * Stat entries are picked by index (2 hdfsfile, 0 blockfile, 5 fq, 4 groupby, 3 select, 1
	 * crc), matching the fill order of the stat array. Reordering that array changes the labels
	 * here, in toJsonString and in toYa100String.
	 */
	public String toDetailString(String url){//详细信息
		String hbTime = Utils.toReadableTime(this.times);
		String startTime = Utils.toReadableTime(this.startTimes);
		StringBuilder sb=new StringBuilder();
		sb.append( "IP:<a href='").append(url).append("?indexof=").append(this.localip).append("'>").append(this.localip).append("</a>");
		sb.append( ", ydb端口: <a href='").append(url).append("?indexof=").append(String.valueOf(this.port)).append("'>").append(String.valueOf(this.port)).append("</a> , 心跳"+hbTime+", 启动"+startTime+", 域名" +this.hostname+", task列表:" + this.tasklist+",execid:"+this.execId+"@"+this.indexId+"<br> logdir:"+logdir+this.getKafkaInfo(false));
		sb.append("<br>内存信息:" + this.memInfo + ", pid:");
		sb.append("<a href='").append(url).append("?indexof=").append(this.processId).append("'>").append(this.processId).append("</a>");
		sb.append("<br>资源打开情况：" );
		sb.append("<br>hdfsfile:[");
		sb.append(this.stat[2]);
		sb.append("],docvalues:[").append(YdbDocValues.describeStats(this.docvalues));
		
		sb.append( ",<br>系统资源:").append(OSUtils.PrintStat(this.systemResource));
		sb.append("");
		sb.append( "<br>索引打开情况："+"<br>reader:[").append(IndexSearcherHandle.describeStats(readerInfo, readerLru));
		sb.append( "],searcher:[").append(SolrCoreCache.PrintStat(autocloseInfo));
		sb.append("],shard:[").append(SolrCoreCacheDirectory.printStat(dirInfo)).append("]");
		sb.append("<br>缓存Cache占用情况：" );
		sb.append("<br>blockfile:[").append(this.stat[0]);
		sb.append("],fq:[").append(this.stat[5]);
		sb.append("],reader:[groupby:").append(this.stat[4]).append(",select:").append(this.stat[3]);
		sb.append("],crc:[").append(this.stat[1]).append("]");


		// Ends with the quick exception summary and then the full report, both captured at
		// construction rather than at display time.
		sb.append("<br>其他统计：<br>").append(BlockCacheStats.formatStats(blockHitInfo)).append("");
		sb.append(exception);
		sb.append("");
		sb.append(report);
		return sb.toString();
	}
	
	
	/**
	 * Each array-backed stat is stored twice, as formatted text and under a _raw key holding the
	 * array itself, so consumers can use either.
	 */
	public String toJsonString(){//工作信息json
		JSONObject object = new JSONObject();
		object.put("hbstr", Utils.toReadableTime(this.times.longValue()));
		object.put("hbtimes", this.times);
		object.put("startstr", Utils.toReadableTime(this.startTimes.longValue()));
		object.put("starttimes", this.startTimes);

		object.put("localip", this.localip);
		object.put("port", this.port);
		object.put("hostname", this.hostname);
		object.put("tasklist", this.tasklist);
		object.put("execId", this.execId);
		object.put("indexId", this.indexId);
		object.put("logdir", this.logdir);
		
		object.put("kafkainfo", this.getKafkaInfo(false));
		object.put("memInfo", this.memInfo);
		object.put("processId", this.processId);
		
		object.put("hdfsfile", this.stat[2]);
		object.put("docvalues", YdbDocValues.describeStats(this.docvalues));
		object.put("docvalues_raw", this.docvalues);
		object.put("systemResource", OSUtils.PrintStat(this.systemResource));
		object.put("systemResource_raw", this.systemResource);
		
		object.put("reader", IndexSearcherHandle.describeStats(this.readerInfo, this.readerLru));
		object.put("reader_raw", this.readerInfo);
		object.put("searcher", SolrCoreCache.PrintStat(this.autocloseInfo));
		object.put("searcher_raw", this.autocloseInfo);
		object.put("shard", SolrCoreCacheDirectory.printStat(this.dirInfo));
		object.put("shard_raw", this.dirInfo);
		
		object.put("blockfile", this.stat[0]);
		object.put("fq", this.stat[5]);
		object.put("reader_groupby", this.stat[4]);
		object.put("reader_select", this.stat[3]);
		object.put("crc_array", this.stat[1]);
		
		object.put("otherstat", BlockCacheStats.formatStats(this.blockHitInfo));
		object.put("exception", this.exception);
		
		object.put("report", this.report);
		
	   return object.toString();
	}
	
	/**
	 * Builds the text logged at the end of the constructor. The heartbeat time is formatted as a
	 * 14-digit yyyyMMddHHmmss string in the default time zone, while the start time uses
	 * Utils.toReadableTime. It uses the same stat index layout as toDetailString.
	 */
	public String toYa100String(){//刷ya100Log格式的日志
		String addtime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(this.times));
		
		String startTime = Utils.toReadableTime(this.startTimes);
		StringBuilder sb=new StringBuilder();
		sb.append("IP:");
		sb.append(this.localip).append(",hostname:").append(this.hostname).append(", port");
		sb.append(this.port).append(" ");
		sb.append("<br>yyyymmmddd:").append(addtime).append(",start");
		sb.append(startTime).append(this.getKafkaInfo(false)).append("<br>memInfo:");
		sb.append(this.memInfo).append(", pid:");
		sb.append(this.processId).append(",execid:").append(this.execId).append("@").append(this.indexId);
	
		
		sb.append( "<br>资源打开情况：" );
		sb.append("<br>hdfsfile:[");
		sb.append(this.stat[2]);
		sb.append("],docvalues:[").append(YdbDocValues.describeStats(this.docvalues));
		
		sb.append( ",<br>系统资源:").append(OSUtils.PrintStat(this.systemResource));
		sb.append("");
		sb.append( "<br>索引打开情况："+"<br>reader:[").append(IndexSearcherHandle.describeStats(readerInfo, readerLru));
		sb.append( "],searcher:[").append(SolrCoreCache.PrintStat(autocloseInfo));
		sb.append("],shard:[").append(SolrCoreCacheDirectory.printStat(dirInfo)).append("]");
		sb.append("<br>缓存Cache占用情况：" );
		sb.append("<br>blockfile:[").append(this.stat[0]);
		sb.append("],fq:[").append(this.stat[5]);
		sb.append("],reader:[groupby:").append(this.stat[4]).append(",select:").append(this.stat[3]);
		sb.append("],crc:[").append(this.stat[1]).append("]");


		sb.append("<br>其他统计：<br>").append(BlockCacheStats.formatStats(blockHitInfo)).append("");
		
		sb.append(exception);
		sb.append("");
		sb.append(report);
		
		return sb.toString();
	} 
	
	/**
	 * Evaluated when the instance is created, in this order: red quick error report, purple quick
	 * warning report, then SQL warnings.
	 */
	public  String exception = "<font color=red>"+HeartBeatRunTimeExceptions.GetReportQuick()+"</font>"+"<font color=purple>"+HeartBeatRunTimeWarnExceptions.GetReportQuick()+"</font>"+HeartBeatRunTimeSqlWarnExceptions.GetReportQuick(); //异常信息收集
	
	/**
	 * Full counterpart of exception that also includes HeartBeatRunTimeWarnInfo; only the
	 * detailed, JSON and ya100 outputs show it.
	 */
	public  String report ="<font color=red>"+HeartBeatRunTimeExceptions.GetReport()+"</font>"+"<font color=purple>"+HeartBeatRunTimeWarnExceptions.GetReport()+"</font>"+HeartBeatRunTimeWarnInfo.GetReport()+""+HeartBeatRunTimeSqlWarnExceptions.GetReport(); //异常信息收集
	
	/**
	 * Reader, searcher and shard counters are taken at construction and later formatted by the
	 * describe or print method of the class that produced them.
	 */
	public LinkedHashMap<String,List<Long>> blockHitInfo = BlockCacheStats.collectStats();
	public int[] readerInfo = IndexSearcherHandle.collectStats();
	public String readerLru = IndexSearcherHandle.summaryStats();
	public int[] autocloseInfo = SolrCoreCache.INSTANCE().getStat();
	public int[] dirInfo = SolrCoreCache.INSTANCE().getStatCache();
	/**
	 * The six counters are addressed by index 0 to 5 in every rendering method, so a new counter
	 * added at the end leaves the existing indexes intact.
	 */
	public int[] stat = new int[] {
			ConcurrentCache.size(),//blockhdfsfile的个数
			MdrillUtils.CRC_CACHE_SIZEMap().f(),//crc的存储大小
			HdfsBlockSource.fileCount(),//hdfsfile的个数
			TopNMerger.cacheSize(),//reader select
			ResultAggregator.cacheSize(),//reader groupby
			ParamsUitls.FqCacheSize(),//reader fq
		};
	
	public long[] systemResource = OSUtils.getStat();//系统资源
	public int[] docvalues = YdbDocValues.getCacheStats();//docvalues的信息
	/**
	 * The constructor replaces this list with its argument, so the caller's list is shared, not
	 * copied.
	 */
	public ArrayList<Integer> tasklist = new ArrayList<Integer>();
	public String memInfo = MemInfo.getInfo(1024*1024);//本机可用内存
	public String processId = pid();//进程
	public String kafkaInfo = KafkaMonitor.getMonitor();//kafka偏移量
	
	/**
	 * RuntimeMXBean names usually take the form pid@host, so the text before '@' is the process
	 * id; a name without '@' makes substring(0, -1) throw.
	 */
	public static String pid(){
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(0, name.indexOf('@'));
	}
	/**
	 * Both this method and localIp read InetAddress.getLocalHost, which throws
	 * UnknownHostException when the local name cannot be resolved; the constructor passes that
	 * exception on.
	 */
	public static String hostname() throws UnknownHostException{
		InetAddress hostname = InetAddress.getLocalHost();
		return String.valueOf(hostname.getHostName());
	}
	public static String localIp() throws UnknownHostException{
		InetAddress hostname = InetAddress.getLocalHost();
		return String.valueOf(hostname.getHostAddress());
	}
	public String logdir = "";
	
	/**
	 * Field initializers have already run when this body starts. It overwrites tasklist, logdir
	 * and memInfo, sets the identity fields and then reports.
	 */
	public YdbMonitorInfo(Integer port,ArrayList<Integer> tasklist,Integer execId,Integer indexId ,Long startTimes) throws UnknownHostException{//初始化监控信息
		this.tasklist = tasklist;
		// String.valueOf turns a missing property or environment variable into the text "null".
		// replaceAll treats "stdout" as a regex and swaps each occurrence in the stdout log URL
		// for ya100.log.
		this.logdir =   String.valueOf(System.getProperty("spark.yarn.app.container.log.dir"))+"\n<br>"+String.valueOf(System.getenv("SPARK_LOG_URL_STDOUT")).replaceAll("stdout", "ya100.log");
		this.execId=execId;
		this.indexId=indexId;
		this.localip =  localIp();// 获取本机ip
		this.port = port;
		this.times = MillisecondClock.CLOCK.now();
		this.startTimes=startTimes;
		this.hostname =  hostname();// 获取本机host
		// Extends the memory text with the output of ulimit -n and ulimit -u plus Spark info; each
		// command call gets 60*60*1000L, i.e. 3,600,000, as its second argument.
		this.memInfo =  MemInfo.getInfo(1024*1024)+" n:"+ OSUtils.getCmdInfo("ulimit -n", 60*60*1000L)+" u:"+OSUtils.getCmdInfo("ulimit -u", 60*60*1000L)+" "+SparkHelper.getSparkInfo();//本机可用内存
		// This local map shadows the String field report; toYa100String still appends the field,
		// the HTML exception report.
		LinkedHashMap<String, String> report =  new LinkedHashMap<String, String>();
		report.put("indexid_lyn", String.valueOf(this.indexId));
		report.put("port_lyn", String.valueOf(this.port));
		report.put("memInfo_syn", String.valueOf(this.memInfo));
		
		report.put("logdir_syn", String.valueOf(this.logdir));
		report.put("tasklist_syn", String.valueOf(this.tasklist.toString()));


		// The same map goes to each stats class in turn, so any entries they add follow the
		// identity entries in LinkedHashMap insertion order.
		IndexSearcherHandle.exportStats(report);
		SolrCoreCache.INSTANCE().getStat(report);
		SolrCoreCache.INSTANCE().getStatCache(report);
		OSUtils.getStat(report);
		
		// Runs last so that toYa100String sees every field set above. The text and the map are
		// enqueued together under the SYSTEMINFO, WORKMONITORINFO and HEARTBEAT labels.
		SyslogDataReceiver.enqueue("SYSTEMINFO", "WORKMONITORINFO","HEARTBEAT",  toYa100String(), report);
	}
}
