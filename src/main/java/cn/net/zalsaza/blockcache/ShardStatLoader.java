/*
 * Gathers table and partition data for the table heartbeat page. getTableNames and
 * getPartitionStats list directory entries on the Hadoop filesystem, under the schema base path
 * and under the table's index path. getHeartbeatInfo reads each live task's heartbeat from the
 * cluster state and sums record counts per partition, per worker uuid and overall. It merges the
 * per-partition sums over the filesystem partition list and returns ordered HTML fragments. Every
 * method rethrows failures unwrapped through sneakyThrow.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbTaskInfo;
import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardCount;
import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardStat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;

public class ShardStatLoader {
	private static Logger log = Logger.getLogger("TableList");
	
	/**
	 * Names come back in listing order, and a missing base path gives an empty array.
	 */
	public static String[] getTableNames() {
		try {
			List<String> list=new ArrayList<String>();
			String basePath = UniqConfig.INSTANCE().SchemaBasePath();

			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			if (fs.exists(new Path(basePath))) {
				FileStatus[] fileStats = fs.listStatus(new Path(basePath));
				for (FileStatus ss : fileStats) {
					String tableName = ss.getPath().getName();
					if (tableName.length() > 0) {
						 list.add(tableName);
					}
				}
			}
			return list.toArray(new String[list.size()]);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Each partition directory gets an empty ShardStat placeholder, and the LinkedHashMap keeps
	 * listing order. getHeartbeatInfo later uses the heartbeat counts instead wherever a task
	 * reported the partition.
	 */
	public static LinkedHashMap<String, ShardStat> getPartitionStats(String table) {
		try {
			String indexPath = IndexPaths.indexPathOf(table);
			LinkedHashMap<String, ShardStat> stats = new LinkedHashMap<String, ShardStat>();
			FileSystem hfs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			if (hfs.exists(new Path(indexPath))) {
				FileStatus[] fileStats = hfs.listStatus(new Path(indexPath));
				for (FileStatus ss : fileStats) {
					String afterPartion = ss.getPath().getName();
					if (afterPartion.length() > 0) {
						stats.put(afterPartion, new ShardStat());
					}
				}
			}
			return stats;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	public static String[] getHeartbeatInfo(String table,String partion,String uuid) {
		try {
			StormClusterState cluster=UniqConfig.getCluster();
			List<Integer> liveIds=null;
			// A failure while reading the task ids is logged and treated as no tasks, so the page
			// still shows the filesystem partitions.
			try {
				liveIds= cluster.higo_ids(table);
			} catch (Throwable e) {
				log.info("higo_ids",e);
			};
			
			if(liveIds==null){
				liveIds=new ArrayList<Integer>();
			}

			ArrayList<String> uis=new ArrayList<String>();
			ShardStat all=new ShardStat();
			HashMap<String, ShardStat> partionCount=new HashMap<String, ShardStat>();
			HashMap<String, String> workSets=new HashMap<String, String>();
			HashMap<String, ShardStat> workCount=new HashMap<String, ShardStat>();
			// Each task's partition counts are added into three sums: per partition, per worker
			// uuid and the overall total. Tasks that share a uuid add into the same worker total,
			// and workSets keeps the host info of the last such task.
			for(Integer id:liveIds){
				YdbTaskInfo ydbTaskInfo=cluster.higo_info(table, id);
				if(ydbTaskInfo!=null){
					workSets.put(ydbTaskInfo.getUuid(), ydbTaskInfo.getWorkerHostInfo());
					ShardStat uidToal=workCount.get(ydbTaskInfo.getUuid());
					if(uidToal==null) uidToal=new ShardStat();
					for(Map.Entry<String, ShardCount> ee:ydbTaskInfo.partionCount.entrySet()){
						ShardStat pat=partionCount.get(ee.getKey());
						if(pat==null) pat=new ShardStat();
						pat.add(ee.getValue().cnt);
						uidToal.add(ee.getValue().cnt);
						all.add(ee.getValue().cnt);
						partionCount.put(ee.getKey(), pat);
					}
					workCount.put(ydbTaskInfo.getUuid(), uidToal);
					StringBuffer sb=new StringBuffer();
					// partion takes precedence over uuid. With partion set, each task shows only
					// that partition's info. With uuid set, tasks that fail uuidInfo add an empty
					// string. With neither set, each task's full description is listed.
					if(partion!=null){
						if(uis.size()>0)sb.append("<hr>");
						sb.append(ydbTaskInfo.partioninfo(partion));
					}else if(uuid!=null){
						boolean isOk=ydbTaskInfo.uuidInfo(uuid);
						if(isOk){
							if(uis.size()>0)sb.append("<hr>");
							sb.append(ydbTaskInfo.toString());
						}
					}else {
						if(uis.size()>0)sb.append("<hr>");
						sb.append(ydbTaskInfo.toString());
					}
					uis.add(sb.toString());
				}
			}

			Collections.sort(uis);
			
			ArrayList<String> allparions=new ArrayList<String>();
			ArrayList<String> namelist=  IndexSchema.INSTANCE(SchemaPaths.pathPairFor(table)).getFieldNamelist();
			StringBuffer chooseFiled=new StringBuffer();
			StringBuffer matchFiled=new StringBuffer();
			String dil="";
			int fi=0;
			// Takes field names in schema order, at most 16, stopping before ydb_parse_end.
			for(String ss:namelist){
				if(fi++>15)break;
				if(ss.equals("ydb_parse_end")){
					break;
				}
				matchFiled.append(dil).append("r["+(fi-1)+"] as "+ss+"");
				chooseFiled.append(dil).append(ss);
				dil=",";
			}
			// Encoded once and used in the query string of every link below.
			String tableParam=URLEncoder.encode(table,"utf-8");
			LinkedHashMap<String, ShardStat> stats = getPartitionStats(table);
			for(Map.Entry<String, ShardStat> ee:stats.entrySet()){
				ShardStat st=ee.getValue();
				// Partitions come from the filesystem listing. Those that tasks also reported show
				// the summed heartbeat counts, and the rest show the empty placeholder.
				if(partionCount.containsKey(ee.getKey())){
					st=partionCount.get(ee.getKey());
				}
				// Builds two SQL texts per partition, a 20-row preview and a row count, each
				// wrapped in the pushdown markers and URL-encoded into a link to SqlViewServlet.
				String sqlpary="/*ydb.pushdown('->')*/ \n"
						+ "select * from "+table+" where ydbpartion='"+ee.getKey()+"' limit 20 \n"
								+ "/*('<-')pushdown.ydb*/ ";
				
				String sqlcount=" /*ydb.pushdown('->')*/\n"
						+ "select count(*) from "+table+" where ydbpartion='"+ee.getKey()+"' \n"
								+ "/*('<-')pushdown.ydb*/";
				
				String sss="<a href='"+TableHeartbeatServlet.urlPatterns[0]+"?table="+tableParam+"&partion="+ee.getKey()+"' >分区名称:"+ee.getKey()+" </a>"
						+ "(<a href='"+SqlViewServlet.paths[0]+"?sql="+URLEncoder.encode(sqlpary,"utf-8")+"' target='_blank' >数据预览</a>"
								+ ",<a href='"+SqlViewServlet.paths[0]+"?sql="+URLEncoder.encode(sqlcount,"utf-8")+"' target='_blank' >数据条数</a>)"
				+ " "+st+"<br>";
				allparions.add(sss);
			}
			
			Collections.sort(allparions);
			
			// Page order is: overall total, task count, worker count with one link per worker
			// uuid, partition count and lines, then the task heartbeat blocks. Each empty section
			// is replaced by a placeholder message.
			ArrayList<String> infos=new ArrayList<String>();
			infos.add("总统计="+all+"<br>");
			infos.add("总线程数Task:"+liveIds.size()+"<br>");
			
			
			infos.add("<b>worker总数:"+workCount.size()+"</b>,每个worker记录数(点击可以只查看该worker)<br>");
			if(workCount.size()>0){
				for(Map.Entry<String, ShardStat> e:workCount.entrySet()){
					infos.add("<a href='"+TableHeartbeatServlet.urlPatterns[0]+"?table="+tableParam+"&uuid="+e.getKey()+"' >"+workSets.get(e.getKey())+","+e.getValue()+"</a> <br>");
				}
			}else{
				infos.add("还没有启动任何work");
			}

			infos.add("<hr>");
			infos.add("<b>分区总数:"+partionCount.size()+"</b>,每个分区记录数(点击可以只查看该分区)<br>");
			if(allparions.size()>0){
				infos.addAll(allparions);
			}else{
				infos.add("无分区");
			}
			infos.add("<hr>");
			infos.add("<h3>Task心跳</h3>");
			if(uis.size()>0){
				infos.addAll(uis);
			}else{
				infos.add("还没有任何线程有数据");
			}
			
			
			return infos.toArray(new String[infos.size()]);
			}catch(Throwable e){
				throw sneakyThrow(e);
			}
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
