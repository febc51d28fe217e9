/*
 * Runs a select top-N export across table partitions and merges the per-partition results into one
 * map. The export method builds a list of partition sources from the request parameters and, over
 * a socket, writes a header with the total document count. Each source is then either exported
 * inline or submitted as a pooled task that writes through a shared sink. Task results are
 * collected, the pool is released and a timing record is queued, and the stream closes with an end
 * or error marker before the final merge.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import org.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectTopNExporter {
	public static Logger logger = LoggerFactory.getLogger("SelectTopNExport_IncludeYDBhive");
	/**
	 * Negative int markers that frame the output stream: start goes before the document count, end
	 * follows a successful export, and error is written when any task failed.
	 */
	public static int STREAM_ABORT = -3;
	public static int STREAM_ERROR = -4;
	public static int STREAM_END = -1;
	public static int STREAM_START = -2;
	/**
	 * 50 * 1024 * 1024 = 52428800 bytes; the chunk limit below is 10485760.
	 */
	public static int MAX_RESULT_BYTES = 1024 * 1024 * 50;
	public static int MAX_CHUNK_BYTES = 1024 * 1024 * 10;

	public static HashMap<String, Object> export( DataInputStream dis,
			DataOutputStream out ,StreamContext streamContext, SolrParams params) 
	{
		try {
			long start = System.currentTimeMillis();
			ArrayList<HashMap<String, Object>> exportresults = new ArrayList<HashMap<String, Object>>();

			final String[] partions = YdbUniqPartions.getPartions(params);

			final String tableName = params.get("ydb.tablename");
			HashSet<Integer> needShards = new HashSet<Integer>();
			String choosestr = null;

			// ydb.choose.shards is a comma list such as "1,3"; an empty set means every registered
			// shard is used, otherwise shards outside it are skipped.
			if ((choosestr=params.get("ydb.choose.shards")) != null) {
				String[] choose = choosestr.split(",");
				for (String choosestrs : choose) {
					needShards.add(Utils.parseInt(choosestrs));
				}
			}

			final IndexSchema schema = IndexSchema.INSTANCE(SchemaPaths.pathPairFor(tableName, YdbUniqPartions.getPartions(params)));
			final SolrCoreCache cache = SolrCoreCache.INSTANCE();
			final QueryList qlist = ParamsUitls.getQueryList(params, schema);

			// Row cap handed to each partition export, falling back to the configured default when
			// the request omits it.
			final int MAX_RECORDS = params.getInt(
					"max.return.docset.size",
					UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
 
			
			logger.info("select export:" + params.toString());
			final ArrayList<PartitionSource>  names = new ArrayList<PartitionSource>();

			// Each ya100 path becomes its own source with shard id "0", independent of the
			// partition list and shard filter.
			String[] ya100paths = params.getParams("ydb.ya100.path");
			if (ya100paths!=null) {
				for (String p:ya100paths) {
					PartitionSource ps = new  PartitionSource("ya100", p, "0", 0);
					names.add(ps);
				}
			}
			
			if (partions != null)
				for (String partition : partions) {
					String prefix = partition;
					for (Integer shard : PartitionRegistry.getPartitions()) {
						if (needShards.size() > 0) {
							if (!needShards.contains(shard))
								continue;
						}

						String path = IndexPaths.partPath(tableName, prefix, shard);
						// Shard directories that do not exist are dropped, so absent shards
						// produce no source and no task.
						if(!YdbApi.checkPathExists(path, params.getBool("ydbcommit.force.purger.partions",false))){
							continue;
						}
						String name = String.valueOf(shard);
						PartitionSource	 ps = new PartitionSource(partition, path, name,shard);
						names.add(ps);
					}
				}

			// The header is sent only over a socket: readers are opened once for every source just
			// to sum their live document counts, then the current registry value, STREAM_START and
			// that total are written.
			if (out!=null) {
				final AtomicLong  docnum = new AtomicLong(0l);
				for (PartitionSource node: names ) {
					final String path = node.path;
					YdbLeafReader[] readers=null; 
					try {
						readers= YdbLeafReader.ydbReder(cache.getIndexSearch(path, schema, true),path,false);
						long rownumPart = 0l;
						for (YdbLeafReader reader: readers) {
							rownumPart+=reader.contex.reader().numDocs();
						} 
						docnum.addAndGet(rownumPart);
					}catch(Throwable e) {
						throw e;
					}
				} 
				out.writeUTF(String.valueOf(PartitionRegistry.getCurrent()));
				out.writeInt(STREAM_START);
				out.writeLong(docnum.get());
				out.flush();
 			}	
			
			
			// A stream context wins over the socket; with neither, sink stays null.
			LazyWriter sink = null;
			if (streamContext!=null) {
				sink = streamContext;
			}else {
				if (out!=null) {
					sink = new SocketResultSink(new Object(),dis,out);
				}
			}

			final SqlCommandProcessor context = new SqlCommandProcessor(cache,params,schema);
			final LinkedBlockingQueue<Throwable> errorQueue = new LinkedBlockingQueue<Throwable>();
			final NamedThreadPool.AutoShutdownPool pool = ExportThreadPools.acquirePool();
			try {
				final YdbTimeoutSubmitService<HashMap<String, Object>> completionService = new YdbTimeoutSubmitService<HashMap<String, Object>>(pool);
				final Set<Future<HashMap<String, Object>>> pendingTasks = new HashSet<Future<HashMap<String, Object>>>();
				for (PartitionSource source : names) {
					IndexSearcherHandle[]  ir = null;
					YdbLeafReader[] ir2 = null;
					String name = source.shardId;
					String path = source.path;
					long startPart = System.currentTimeMillis();
					ir = cache.getIndexSearch(path, schema, true);
					ir2 = YdbLeafReader.ydbReder(ir,path,false);
					logger.info("AutoCloseReader[] "+path+","+ir.length+"@"+ir2.length);

					final ArrayList<HashMap<String, Object>> rs = new ArrayList<HashMap<String, Object>>();
					// With async.run the partition is exported on this thread into rs; otherwise
					// rs is left empty and the work goes to a pooled task.
					if (params.getBool("async.run", false)) {

						SelectTopNExport.countAndExport( start,tableName,source,ir2,MAX_RECORDS,params,schema,qlist,rs);
					} else {
						// Invoked before each submission with the result list, the pending set and
						// the per-index thread count from config.
						completionService.waitpending(exportresults, pendingTasks,
								UniqConfig.INSTANCE()
										.getInvertThreadsPerIndex());
						AtomicBoolean skipped = new AtomicBoolean(false);
						// The processor may flag the path as skipped, in which case no task is
						// submitted for it.
						context.process(path, skipped);
						if (!skipped.get()) {
							Future<HashMap<String, Object>> f = completionService
									.submitydb("ydb_hive_socket_expot@" + path,
											2 * 3600, new SocketExportTask(
													sink, cache, schema,
													params, name, path, MAX_RECORDS,
													qlist, start, errorQueue, ir2));
							pendingTasks.add(f);
						}
					}
					if (logger.isDebugEnabled()) {
						logger.debug("export_result=" + Utils.cutForLog(new JSONArray(rs).toString()));
					}
					HashMap<String, Object> tmpmp = new 	TopNMerger().merge(rs, params,schema);
					logger.info("export_timetaken="+(System.currentTimeMillis()-startPart)+","+path+","+params.toString());
					exportresults.add(tmpmp);
				}
				// Drain the remaining futures as they complete; a failed future is logged and its
				// result left out rather than aborting the loop.
				while (pendingTasks.size() > 0) {
					try {
						Future<HashMap<String, Object>> hm = completionService
								.take();
						pendingTasks.remove(hm);
						exportresults.add(hm.get());
					} catch (Throwable e) {
						logger.error("pending err:", e);
					}
				}
			} finally {
				// Runs even on failure: the pool goes back and a syslog record with the request id
				// and elapsed milliseconds is queued.
				ExportThreadPools.releasePool(pool);
				LinkedHashMap<String, String> params_syn = new LinkedHashMap<String, String>();
				params_syn.put("reqid_syn", String.valueOf(params.getLong(SqlQueryParser.globalIdKey,0l)));
				params_syn.put("timelen_lyn", String.valueOf(System.currentTimeMillis()-start));
				SyslogDataReceiver.enqueue("SQL","params_ydbhive", "timelen", String.valueOf(params.toString()),params_syn);
			}

			// Tasks report failures through errorQueue; if any arrived, the error marker is
			// written and only the first queued throwable is rethrown, wrapped.
			if (errorQueue.size() > 0) {
				if (out!=null) {
					out.writeInt(STREAM_ERROR);
				}
				throw new Exception(errorQueue.poll());
			}
			
			if (sink!=null) sink.close();
			if (needShards.size() > 0) {
				logger.info("export_result final " + new JSONArray(exportresults).toString());
			}
			if (out!=null) {
				out.writeInt(STREAM_END);
			}
			// Final merge of all per-partition maps, inline and task-produced alike.
			return new TopNMerger().merge(exportresults, params,schema);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
