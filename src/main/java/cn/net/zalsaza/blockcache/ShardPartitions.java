/*
 * Resolves request params into a table's schema and the index paths to search. Paths listed in
 * ydb.ya100.path come first. After them, for each requested partition name and each registered
 * partition number, the part path is added. A part path is kept only when the table path for that
 * name exists and, if ydb.choose.shards is given, when the number appears in that list.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class ShardPartitions {
	
  public IndexSchema schema;
  public String[] paths;
	
	public static ShardPartitions fromParams(ModifiableSolrParams params) {
		ShardPartitions result = new ShardPartitions();
	
		String[] partions = YdbUniqPartions.getPartions(params);
		
		String tableName = params.get("ydb.tablename");
		
		String shards = params.get("ydb.choose.shards");
		
		HashSet<Integer> choose = new HashSet<>();
		// Shard numbers come as a comma-separated list. When the param is absent the set stays
		// empty, and an empty set keeps every partition below.
		if (shards != null) {
		  String[] s = shards.split(",");
		  for (String p : s) {
		    int ip = Utils.parseInt(p);
		    choose.add(ip);
		  }
		}
		
		// The schema is looked up from the table name and the partition list.
		result.schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName, YdbUniqPartions.getPartions(params)));
		ArrayList<PartitionSource> paths = new ArrayList<>();
		
		
		String[] ya100_root = params.getParams("ydb.ya100.path");
		if (ya100_root != null) {
	    for (String s : ya100_root) {
	      paths.add(new PartitionSource("ya100", s, "0", 0));
	    }
		}
		
		
		if (partions != null) {
			for (String p : partions) {
			  String pname = p;
				for (Integer part : PartitionRegistry.getPartitions()) {
				  if (choose.size() > 0 && !choose.contains(part)) {
				    continue;
				  }
				  String spath = IndexPaths.partPath(tableName, pname, part);
				  String tpath = IndexPaths.tablePath(tableName, pname);
				  // The check is on the table path for this partition name, not the part path, so
				  // all parts of a name pass or fail together. The purger flag defaults to false.
				  if (YdbApi.checkPathExists(tpath, params.getBool("ydbcommit.force.purger.partions", false))) {
				    String ss = String.valueOf(part);
				    paths.add(new PartitionSource(p, spath, ss, part));
				  }
				}
			}
		}
		
		// Only each source's path is returned; its name and number are dropped.
		ArrayList<String> spaths = new ArrayList<>();
		for (PartitionSource e : paths) {
		  spaths.add(e.path);
		}
        result.paths = spaths.toArray(new String[spaths.size()]);
		return result;	
	}
}
