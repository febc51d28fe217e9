/*
 * Serves requests on a worker node. handleRequest deserializes a parameter map and runs exactly
 * one branch, in this order of precedence: merger, async status lookup, join index build, then
 * method and stage. It ends by serializing a map that holds data, networkcode, code and errormsg.
 * The merger, join and method branches catch failures and turn them into code 1 plus a message.
 * preprocess is a separate entry point: it prepares socket-export parameters and then exports
 * locally.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerRequestHandler {

    public static Logger log = LoggerFactory.getLogger("WorkerRequestHandle");

    /**
     * Expands an export.socket.sql statement into Solr parameters, fills in defaults and partition
     * overrides, and counts the query as a local group-by or select. It then exports through the
     * given socket writer. The socket branch of handleRequest repeats the same preparation, so
     * keep the two in step.
     */
    public static void preprocess(ModifiableSolrParams params, StreamContext localSocketWriter, IndexSchema schema) {
        //处理export.socket sql
        String sql = params.get("export.socket.sql");
        if (sql != null) {
            // The global id defaults to 0 when absent. The parsed parameters are added rather than
            // set, so values already present stay alongside them.
            long globalId = params.getLong(SqlQueryParser.globalIdKey, 0);
            SqlQueryParser sqlQueryParser = new SqlQueryParser(true);
            sqlQueryParser.parseSql(sql, globalId);
            params.add(sqlQueryParser.toSolrParams());
        }

        // Writes the null string back so it is always present downstream, with the literal "null"
        // as the default.
        String nullstr = params.get("ydb.request.nullstr", "null");
        params.set("ydb.request.nullstr", nullstr);
        //ydb.partions overwirte
        String[] send_overwirte_partitions = params.getParams("ydb.partions.overwirte");
        // A non-empty override list, after YdbUniqPartions processes it, replaces ydb.partions
        // entirely; an empty or absent one leaves ydb.partions unchanged.
        if (send_overwirte_partitions != null && send_overwirte_partitions.length > 0) {
            params.set("ydb.partions", YdbUniqPartions.getPartions(send_overwirte_partitions));
        }

        String[] groupbys = params.getParams("facet.cross.fl");
        // Any facet.cross.fl value counts the query as a group-by in the statistics; otherwise it
        // counts as a select.
        if (groupbys != null && groupbys.length > 0) {
            BlockCacheStats.onSearch(QueryType.groupbylocal);
        } else {
            BlockCacheStats.onSearch(QueryType.selectTonNlocal);
        }
        LocalExport.exportLocal(localSocketWriter, params, schema);

    }

    /* worker端所有的响应执行
     * 1. select stage1
     * 2. select stage2
     * 3. groupby stage1 
     * 4. groupby stage2 
     * 
     * 5. worker merge
     * 
     * 6. socket export
     * 7. select export
     */
    public static byte[] handleRequest(DataInputStream input, DataOutputStream output, byte[] bytes) {

        // stage and method stay empty unless the method branch runs, and they feed only the timing
        // log at the end.
        String stage = "";
        String method = "";
        long time_beg = System.currentTimeMillis();
        Map property = (Map) Utils.deserialize(bytes);
        Map<String, Object> result = new HashMap<String, Object>();

        // Both codes start as the string "0". The merger and shard calls may overwrite them, and a
        // non-zero errorCode later becomes the reply code.
        AtomicReference networkCode = new AtomicReference("0");
        AtomicReference errorCode = new AtomicReference("0");
        int code = 0;
        ArrayList<java.lang.String> errorMsg = new ArrayList<String>();

        ModifiableSolrParams params = new ModifiableSolrParams(property);


        if (log.isDebugEnabled()) {
            log.debug(" worker request handle " + params.toString());
        }

        String merge = params.get("ydb.http.merger");
        String asyncGet = params.get("async.get");
        String joinPreIndex = params.get("join.pre.index");

        // Only the first present key among ydb.http.merger, async.get and join.pre.index is
        // handled; method and stage are read only when none of them is set.
        if (merge != null) {
            try {
                Object r = new ShardDispatcher().mergeWorkerResults(errorCode, networkCode, params);
                result.put("data", r);
            } catch (Throwable ex) {
                // A merger failure also records a network code naming the merger, on top of the
                // generic code 1.
                networkCode.set("worker_shard_merger");
                log.error("WorkerMerger exception", ex);
                code = 1;
                errorMsg.add(String.valueOf(ex.getMessage()));
            }
        } else if (asyncGet != null) {
            // The value must parse as a long: 0 asks for every tracked status, and any other
            // number asks for that one request. This branch has no catch, so a bad value
            // propagates out of handleRequest.
            long requestId = Long.parseLong(asyncGet);
            if (requestId == 0) {
                result.put("data", AsyncResultHolder.getAllStatus());
            } else {
                result.put("data", AsyncResultHolder.getStatus(requestId));
            }
        } else if (joinPreIndex != null) {
            try {
                Object r = MakeJoinIndex.executeJoin(params);
                result.put("data", r);
            } catch (java.lang.Exception ex) {
                log.error("handler exception", ex);
                code = 1;
                errorMsg.add(String.valueOf(ex.getMessage()));
            }
        } else {
            method = params.get("method", "undefine");
            stage = params.get("stage", "undefine");

            String exportSolr = params.get("export.path");
            //manager端心跳检测
            try {
                // Heartbeat: echoes the hbkey value back unchanged as data.
                if (method.equals("hb")) {
                    Object hbkey = params.get("hbkey");
                    result.put("data", hbkey);
                    log.info("receive work hb " + String.valueOf(params));
                } //处理export.socket
                else if (exportSolr != null && exportSolr.equals("socket")) {
                    String sql = params.get("export.socket.sql");
                    if (sql != null) {
                        long globalId = params.getLong(SqlQueryParser.globalIdKey, 0);
                        SqlQueryParser sqlQueryParser = new SqlQueryParser(true);
                        sqlQueryParser.parseSql(sql, globalId);
                        params.add(sqlQueryParser.toSolrParams());
                    }
                    String nullstr = params.get("ydb.request.nullstr", "null");
                    params.set("ydb.request.nullstr", nullstr);
                    //ydb.partions overwirte
                    String[] overwirte_partitions = params.getParams("ydb.partions.overwirte");
                    if (overwirte_partitions != null && overwirte_partitions.length > 0) {
                        params.set("ydb.partions", YdbUniqPartions.getPartions(overwirte_partitions));
                    }
                    String[] groupbys = params.getParams("facet.cross.fl");
                    if (groupbys != null && groupbys.length > 0) {
                        BlockCacheStats.onSearch(QueryType.groupbySocket);
                    } else {
                        BlockCacheStats.onSearch(QueryType.selectTonNSocket);
                    }
                    // Without export.schema.info the top-N exporter streams over the connection;
                    // with it, SocketExport handles the export.
                    if (params.get("export.schema.info") == null) {
                        Object r = SelectTopNExporter.export(input, output, null, params);
                        result.put("data", r);
                    } else {
                        Object r = SocketExport.exportSocket(input, output, params);
                        result.put("data", r);
                    }
                } //select
                else if (method.equals("select")) {
                    BlockCacheStats.onSearch(QueryType.selectTonNSocket);
                    // stage is checked by two separate ifs, so any other stage leaves data unset
                    // and still replies with code 0.
                    if (stage.equals("stage1")) {

                        if (exportSolr == null) {
                            Object r = SelectTopNShard.selectStage1(params);
                            result.put("data", r);
                        } //分区导出直接执行
                        else {
                            String nullstr = params.get("ydb.request.nullstr", "null");
                            params.set("ydb.request.nullstr", nullstr);
                            Object r = SelectTopNExporter.export(null, null, null, params);
                            result.put("data", r);
                        }
                    }

                    if (stage.equals("stage2")) {
                        Object r = SelectTopNShard.selectStage2(params);
                        result.put("data", r);
                    }

                } //groupby
                else if (method.equals("groupby")) {
                    // ydb.sql.command sends the call to the SQL shard query and skips both the
                    // group-by statistics and the stage handling.
                    if (params.getBool("ydb.sql.command", false)) {
                        Object r = SqlShardQuery.executeQuery(params);
                        result.put("data", r);
                    } else {
                        BlockCacheStats.onSearch(QueryType.groupbySocket);
                        if (stage.equals("stage1")) {
                            Object r = GroupbyTopNShard.executeStage1(params);
                            result.put("data", r);
                        }

                        if (stage.equals("stage2")) {
                            Object r = GroupbyTopNShard.executeStage2(params);
                            result.put("data", r);
                        }
                    }
                }

            } catch (java.lang.Throwable ex) {
                log.error("handler exception", ex);
                code = 1;
                errorMsg.add(String.valueOf(ex.getMessage()));
            }
        }
        // A caught exception's code 1 takes priority. Otherwise a non-zero errorCode is parsed as
        // the reply code, so shard-level errors still show up when nothing threw.
        if (code == 0 && !"0".equals(errorCode.get())) {
            code = Utils.parseInt((String) errorCode.get());
        }
        result.put("networkcode", networkCode.get());
        result.put("code", code);
        result.put("errormsg", errorMsg);

        log.debug("worker send to manager, result: " + new JSONObject(result));
        log.debug("timetaken:" + (System.currentTimeMillis() - time_beg) + "," + stage + "," + method + "," + params.toString());
        // Serializes the reply map for the caller to send back; errormsg is an empty list on
        // success.
        byte[] output_b = Utils.serialize(result);
        return output_b;
    }
}
