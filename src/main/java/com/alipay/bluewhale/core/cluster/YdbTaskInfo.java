/*
 * Holds a serializable heartbeat snapshot of one task on a worker: host identity, pid, memory
 * text, timestamps and a map from partition key to ShardCount. The constructor fills everything
 * from the local host, the clock and YdbWorkerServer. toString renders every partition as HTML and
 * partioninfo renders a single key. ShardCount pairs a ShardStat with a sync time and its own
 * creation time, and ShardStat sums record, shard and byte counters.
 */
package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.blockcache.YdbWorkerServer;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

public class YdbTaskInfo implements Serializable{
	/**
	 * Unit labels for toReadableSize; each step is 1024 times the one before.
	 */
	static String[] readable = {"b","kb","mb","gb","tb"};
	private static final long serialVersionUID = 1L;
	public String localip;// 服务器ip地址
	public Integer port;//服务器端口
	public Long times;//时间戳
	public Long startTimes;//启动时间戳
	public String hostname;//机器名称
	public String workerUUID;//workerId
	public int taskIndex;//第几个
	public String toString(){//输出信息得到的monitor内容
		return 
		"<b>workerId:"+workerUUID+" TaskId:"+taskIndex+" 分区数:"+ this.partionCount.size()+"</b><br> "+""+getWorkerHostInfo()+"  " +
		"<br>"+this.getTimeInfo()+"<br> "+ " 内存信息=" + this.memInfo
				+"<br> " +" "+(this.partionCount.size()>0?String.valueOf(this.partionCount):"无分区心跳")+"";	
	}
	/**
	 * Same layout as toString but shows one partition; a key absent from the map prints as null.
	 */
	public String partioninfo(String key){
		return 
				 "<b>workerId:"+workerUUID+" TaskId:"+taskIndex+" 分区数:"+ this.partionCount.size()+"</b><br> "+""+ getWorkerHostInfo()+"  " +
				 "<br>"+this.getTimeInfo()+"<br> "+ " 内存信息=" + this.memInfo
						 +"<br> "+key+"=" +this.partionCount.get(key)+"";	
	}
	/**
	 * Matches when find is null, meaning no filter, or when it equals this worker's UUID.
	 */
	public boolean uuidInfo(String find){
		if(find!=null&&!this.getUuid().equals(find)){
			return false;
		}
		return true;
	}
	public String getTimeInfo(){
		String hbTime = Utils.toReadableTime(this.times);
		String startTime = Utils.toReadableTime(this.startTimes);
		return "心跳"+hbTime+", 启动"+startTime+"";
	}
	public Long getTimes(){
		return times;
	}
	public String getWorkerHostInfo(){
		return "域名:" +this.hostname+"("+this.localip +":"+ this.port+"),pid:"+this.processId;
	}
	public String getUuid(){
		return this.workerUUID;
	}

	public HashMap<String,ShardCount> partionCount= new HashMap<String,ShardCount>(); 
	public String memInfo = MemInfo.getInfo(1024*1024);//本机可用内存
	public String processId = pid();
	/**
	 * Takes the text before '@' in the runtime name; a name without '@' makes substring throw.
	 */
	private static  String    pid() {
	    String name = ManagementFactory.getRuntimeMXBean().getName();
	    return name.substring(0, name.indexOf('@'));
	}
	/**
	 * An UnknownHostException from getLocalHost is rethrown unchecked through sneakyThrow, so
	 * callers need no throws clause.
	 */
	public YdbTaskInfo(int taskIndex,Integer port,HashMap<String,ShardCount> partionCount ,Long startTimes ){//初始化监控信息
		try {
			this.taskIndex = taskIndex;
			this.partionCount = partionCount;
			this.localip =  InetAddress.getLocalHost().getHostAddress();
			this.port = port;
			this.times = MillisecondClock.CLOCK.now();
			this.startTimes=startTimes;
			this.hostname =  String.valueOf(InetAddress.getLocalHost().getHostName());// 获取本机host
			this.memInfo =  MemInfo.getInfo(1024*1024);//本机可用内存
			this.workerUUID = YdbWorkerServer.getServerId();
		} catch (UnknownHostException e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class ShardCount implements Serializable{
		private static final long serialVersionUID = 1L;
		public ShardCount(ShardStat cnt, Long syncts){
			this.syncts = syncts;
			this.cnt = cnt;
		}
		public ShardStat cnt ;
		public Long syncts;
		public Long times = new Date().getTime();
		
		/**
		 * True once more than 1000*3600*6 = 21,600,000 ms (six hours) have passed since this entry
		 * was created, not since syncts.
		 */
		public boolean isTimeout(){
			return (new Date().getTime()-times>1000*3600*6);
		}
		public String toString(){
			String hbTime = Utils.toReadableTime(this.times);
			String ts = Utils.toReadableTime(this.syncts);
			// A syncts below 1000 counts as never synced, so 0 shows 还未请求 instead of a time.
			if(syncts<1000){
				ts="还未请求";
			}
			return "{"+cnt.toString()+", 心跳"+hbTime+", 数据"+ts+"}<br>";
		}
	}

	public static class ShardStat implements Serializable{
		private static final long serialVersionUID = 1L;
		public Long cnt = 0l;
		public Long shardcount = 0l;
		public Long shardSize = 0l;
		/**
		 * Sums field by field so that totals can be built across shards.
		 */
		public void add( ShardStat r){
			this.cnt +=r.cnt;
			this.shardcount +=r.shardcount;
			this.shardSize += r.shardSize;
		}
		public String toString(){
			return "记录数:"+this.cnt+",碎片数:"+this.shardcount+",占hdfs空间:"+this.toReadableSize();
		}
		/**
		 * Divides by 1024 until the value is under 1024 and takes that step's unit: 1536 becomes
		 * 1.5 at i=1 and prints as 1.5kb. The #.0 pattern keeps one decimal and drops a zero
		 * integer part, so 512 prints as 512.0b and 0 as .0b.
		 */
		private String toReadableSize(){
			double v = this.shardSize;
			String unit = YdbTaskInfo.readable[0];
			for(int i=0;i<YdbTaskInfo.readable.length;i++){
				if(v<1024){
					unit = YdbTaskInfo.readable[i];
					break;
				}
				v = v/1024;
			}
			DecimalFormat decimalFormat=new DecimalFormat("#.0");
			String   s  = decimalFormat.format(v);
			return s+unit;
		}
	}
	
}
