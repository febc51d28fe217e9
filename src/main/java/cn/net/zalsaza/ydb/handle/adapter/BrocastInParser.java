/*
 * Rewrites a query by finding each broadcast block between the configured begin and end markers,
 * running the block's condition as a Hive query, and replacing the block with a short reference
 * key. brocastIn drives the loop. It decodes and parses each condition, wraps it with a row limit,
 * and fetches rows through execHive, which turns each Spark Row into an Object array using
 * addNonNullColumnValue_rawspark. It then encodes the rows into a RowBatch and puts it on the
 * caller's queue. Blocks are handled left to right, and keys already resolved are substituted into
 * later conditions and into the final text by replaceMap.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.blockcache.RowBatch;
import cn.net.zalsaza.blockcache.SparkHelper;
import cn.net.zalsaza.blockcache.YdbSqlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.Attribute;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;

import scala.collection.JavaConversions;

public class BrocastInParser {
    private static Logger LOG = Logger.getLogger("BrocastInParser");

    /**
     * Demo entry point that replaces whatever pattern YbroadCastKey builds for id 0000000001 in a
     * sample condition with the mapped value, then prints the result.
     */
    public static void main(String [] args){
        HashMap<String,String> map=new HashMap<String,String>();
        map.put("0000000001","test124");
        System.out.println(BrocastInParser.replaceMap("ydb_raw_query_s like 'YBroadCastQuery@term@nickname@0@{YBroadCastId:0000000001}'",map));
    }

    /**
     * YbroadCastKey turns each entry's key into a pattern, and every match in str is replaced by
     * the entry's value. replaceAll reads the value as a replacement string, so $ and backslash in
     * it have special meaning. The order between entries follows the HashMap and is unspecified.
     */
    public static String replaceMap(String str,HashMap<String,String> map){
        for(Map.Entry<String,String> en:map.entrySet()){
            str=str.replaceAll(UniqConfig.INSTANCE().YbroadCastKey(en.getKey()),en.getValue());
        }
        return str;
    }

    // do broadcastin execute
    @SneakyThrows
    public static String brocastIn(LinkedBlockingQueue<RowBatch> broadList, HiveContext sqlContext,String query) {
        String start= UniqConfig.INSTANCE().YBrocastInBegin();
        String end=UniqConfig.INSTANCE().YBrocastInEnd();
        HashMap<String,String> map=new HashMap<String,String>();
        // Group 1 is the header before the first @, and group 2 is the body up to the end marker.
        // A match's body can never contain the text YBrocastInNot returns.
        String reg=start+"([^@]+)@(((?!("+UniqConfig.INSTANCE().YBrocastInNot()+")).)*)"+end;
        StringBuffer sb=new StringBuffer();
        
        Pattern p = Pattern.compile(reg, Pattern.DOTALL );
        Matcher d = p.matcher(query);

        // n1 is the row limit used when a header gives none. n2 is the largest limit for which a
        // SQL limit clause is wrapped around the query.
        int n1=UniqConfig.INSTANCE().BroadCastConditionBatchMaxmaxrecords();
        int n2=UniqConfig.INSTANCE().BroadCastConditionBatchMaxmaxrecordsLimit();
        // Header example: k1:500:over_rand gives key k1, maxrecords 500 and random sampling. A
        // bare k1 uses n1 and over_error. A non-numeric second field makes parseInt throw.
        while(d.find()){
            String[] limit=d.group(1).split(":");
            String key=limit[0].trim();
            
            String matchtype="over_error";
            int maxrecords=n1;
            if(limit.length>1){
                maxrecords=Integer.parseInt(limit[1]);
            }
            // Any unrecognised third field leaves the mode at over_error.
            if(limit.length>2){
                if(limit[2].equals("over_error"))matchtype="over_error";//超过限制异常
                if(limit[2].equals("over_rand"))matchtype="over_rand";//超过限制随机丢弃
                if(limit[2].equals("over_all"))matchtype="over_all";//超过限制，全表查询
            }
            // Keys resolved by earlier blocks of this query are substituted first, so a later
            // condition can use an earlier broadcast's result.
            String condition=replaceMap(d.group(2),map);
            String decodestr=YdbSqlUtils.decodeExpr(condition);

            String sql=SqlAdapter.parser(decodestr);
            
            // The limit wrapper is added only when maxrecords is at most n2. Above that, only
            // execHive's row cap applies. over_error and over_all fetch 1024 rows past maxrecords
            // so an overflow shows up, e.g. maxrecords 100 gives limit 1124.
            if(maxrecords<=n2){
                if(matchtype.equals("over_rand")){
                    //加入具体条数限制
                    sql="select * from ("+sql+") broad_cast_tmp_table_"+key+"_"+matchtype.trim()+" order by rand() limit " + maxrecords + " ";
                }
                if(matchtype.equals("over_error")||matchtype.equals("over_all")){
                    sql="select * from ("+sql+") broad_cast_tmp_table_"+key+"_"+matchtype.trim()+"  limit " + (maxrecords+1024) + " ";
            	}
            }
 		 	// Rows past maxrecords+1024 are never read, so the size checks below see at most that
 		 	// many.
 		 	ArrayList<Object[]> records=execHive(sqlContext,sql,maxrecords+1024);
            boolean over=false;
            String ekey="over_all";
            // over_error throws when the result exceeds maxrecords. over_all only marks the block
            // as over, so no batch is built and its key maps to over_all. over_rand is never
            // marked over. Example: 150 rows with maxrecords 100 throw under over_error but give
            // key over_all under over_all.
            if(matchtype.equals("over_error")){
                if(records.size()>maxrecords){//超过则扔出异常
                    over=true;
                    ekey="over_error";
                    IOException e=new IOException("broadcast exception list.size()>matchLimit "+records.size()+","+maxrecords+",sql="+sql);
                    LOG.error("brocastIn "+Arrays.toString(limit)+",matchtype:"+matchtype+",matchLimit:"+maxrecords+",maxlimit_default:"+n2+",size:"+records.size()+",sql:"+sql.replaceAll("\r", "").replaceAll("\n", "")+",encode:"+Utils.cutForLog(records),e);
                    throw e;
                }
            }else if(matchtype.equals("over_all")){
            	if (records.size() > maxrecords) {
                    over=true;
                    ekey="over_all";
            	}
            }
            // The key maps to seri: plus the batch label. offer on the caller's queue does not
            // block.
            if(!over){
                RowBatch rb=SparkHelper.encodeBroadcast(decodestr, records);
                ekey="seri:"+rb.label;
                broadList.offer(rb);
            }       
            LOG.info("brocastIn "+Arrays.toString(limit)+",broadList:"+broadList.size()+",matchtype:"+matchtype+",matchLimit:"+maxrecords+",maxlimit_default:"+n2+",size:"+records.size()+",sql:"+sql.replaceAll("\r", "").replaceAll("\n", "")+",encode:"+Utils.cutForLog(records));
            map.put(key,ekey);
            // The empty replacement drops the whole block from the output. References to its key
            // left elsewhere are replaced by replaceMap after the loop.
            d.appendReplacement(sb, "");
        }
        d.appendTail(sb);
        return replaceMap(sb.toString(),map);
    }

    /**
     * Runs sql on Spark and returns at most limit rows as Object arrays. The sql is stored in the
     * ydb.adapter.sql setting and is also the description of a new job group with a random id and
     * interruptOnCancel false.
     */
    public static ArrayList<Object[]> execHive(HiveContext sqlContext, String sql,int limit) {
        ArrayList<Object[]> ret=new ArrayList<Object[]>();
        sqlContext.setConf("ydb.adapter.sql", sql);
        String jobid=UUID.randomUUID().toString();
        sqlContext.sparkContext().setJobGroup(jobid, sql,false);
        // 使用HiveContext读取数据
        DataFrame data = sqlContext.sql(sql);
        Iterator<Row> localRc=null;
        // With incremental collect on, rows reach the driver one partition at a time. Otherwise
        // the whole result is collected into driver memory before the limit is applied.
        if (sqlContext.getConf("spark.sql.thriftServer.incrementalCollect", "false").equals("true")) {
            localRc=JavaConversions.asJavaIterator(data.rdd().toLocalIterator());
        } else {
            Row[] rs= (Row[]) data.collect();
            List<Row> rs1=Arrays.asList(rs);
            localRc=rs1.iterator();
        }
        // An empty result returns before the analyzed schema is read.
        if (!localRc.hasNext()){
            return ret;        
        }
        ArrayList<DataType> datatype=new ArrayList<DataType>();
        // Column types come from the analyzed plan's output, in column order, so datatype index i
        // matches row index i.
        for(Attribute sd:JavaConversions.asJavaList(data.queryExecution().analyzed().output())){
            datatype.add(sd.dataType());
        }
        int ncount=0;
        while (localRc.hasNext()   && ncount<limit) {
            Object []cells=null;
            Row row = (Row)localRc.next();
            cells = new Object[row.length()];
            for (int i = 0; i < row.length(); i++) {
                if (row.isNullAt(i)) {
                    cells[i]=null;
                } else {
                    cells[i]=addNonNullColumnValue_rawspark(datatype,row,i);
                }
            }
            ret.add(cells);        
            ncount++;
        }
        return ret;
    }

    /**
     * Returns the cell as the boxed Java type matching its Spark type. Any type not listed, such
     * as dates, timestamps or binary, comes back null just as a SQL null does.
     */
    public static final Object addNonNullColumnValue_rawspark(ArrayList<DataType> datatype,Row row, int i) {
        DataType cls=datatype.get(i);
        if (cls instanceof StringType) {
            return row.getString(i);
        } else if (cls instanceof IntegerType) {
            Integer ret=row.getInt(i);
            return ret;
        } else if (cls instanceof BooleanType) {
            Boolean ret=row.getBoolean(i);
            return ret;
        } else if (cls instanceof DoubleType) {
            Double ret=row.getDouble(i);
            return ret;
        } else if (cls instanceof FloatType) {
            Float ret=row.getFloat(i);
            return ret;
        }else if (cls instanceof DecimalType) {
            java.math.BigDecimal ret=row.getDecimal(i);
            return ret;
        }else if (cls instanceof LongType) {
            Long ret=row.getLong(i);
            return ret;
        }else if (cls instanceof ByteType) {
            Byte ret=row.getByte(i);
            return ret;
        }else if (cls instanceof ShortType) {
            Short ret=row.getShort(i);
            return ret;
        } else {
            return null;
        }
    }
}
