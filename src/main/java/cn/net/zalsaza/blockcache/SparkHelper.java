/*
 * Gathers Spark runtime facts for the block cache and passes row lists between processes through
 * Spark broadcasts. SparkEnv and SparkContext are fetched through SparkGetExecutor with a timeout,
 * and the directory and memory reports treat a null SparkEnv as nothing more to add.
 * encodeBroadcast turns a Broadcast handle into a URL-encoded MIME Base64 label, and
 * decodeBroadcast reverses those steps and returns the broadcast value. readExportLines loads the
 * rows written to an export directory into a list, up to a configured cap.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.core.util.OSUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.memory.MemoryManager;
import org.apache.spark.storage.BlockManager;
import org.apache.spark.storage.DiskBlockManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkHelper {

    public static Logger log = LoggerFactory.getLogger("SparkSomthingGet");

    /**
     * Merges two sources into one set, so a path found in both appears once: blockmgr-* globs
     * under the JVM temp dir on the local file system, then the live DiskBlockManager's local dirs
     * that still exist. A failure in the glob step is ignored. A null env, block manager, disk
     * manager or dir array returns only what the glob step found.
     */
    public static HashSet<String> getBlockManagerDirs(){
        final Configuration conf = UniqConfig.INSTANCE().getConfCache();
        final HashSet<String> blockDirs = new HashSet<String>();
        final String jdkTmpDir =  System.getProperty("java.io.tmpdir", "/tmp");
        try{
            final FileSystem fs = FileSystem.getLocal(conf);
            final Path dirPath = new Path(jdkTmpDir, "blockmgr-*");
            final FileStatus[] tmpList = fs.globStatus(dirPath);
            if(tmpList != null) {
                for (final FileStatus status : tmpList) {
                    blockDirs.add(Utils.pathToString(status.getPath()));
                }
            }
        }catch (Throwable e){
        }
        try{
            final SparkEnv sparkEnv = getSparkEnv();
            if(sparkEnv == null){
                log.info(" GetBlockManagerDir env null");
                return blockDirs;
            }
            final BlockManager blockManager = sparkEnv.blockManager();
            if(blockManager == null){
                log.info(" GetBlockManagerDir bma null");
                return blockDirs;
            }
            final DiskBlockManager bma = blockManager.diskBlockManager();
            if(bma == null){
                log.info(" diskBlockManager bma null");
                return blockDirs;
            }
            final File[] sparkDirs = bma.localDirs();
            if(sparkDirs == null){
                log.info(" diskBlockManager bma null");
                return blockDirs;
            }
            for(final File sparkDir : sparkDirs){
                if(sparkDir.exists()) {
                    blockDirs.add(Utils.pathToString(new Path(sparkDir.getAbsolutePath())));
                }
            }
        }catch (Throwable e){
            log.info(" GetBlockManagerDir conf null",e);
        }
        return blockDirs;
    }

    public static String getSparkInfo(){
        final StringBuffer resinfo = new StringBuffer();
        // s is the separator before each section: the first section written gets "storage:" and
        // later ones ":", so with both present the text reads "storage:conf=unset:spark=E:S:M
        // disk:...", with E, S and M in megabytes.
        String s = "storage:";
        try{
            final SparkEnv sparkEnv = getSparkEnv();
            if(sparkEnv == null){
                log.info(" getSparkInfo env null");
                return resinfo.toString();
            }
            final SparkConf conf = sparkEnv.conf();
            if(conf!=null){
                resinfo.append(s).append("conf="+conf.get("spark.storage.memoryFraction","unset"));
                s=":";
            }
            // 1024 * 1024 的别名  1M
            final long m = 1048576L;
            // Integer division by 1048576 floors each value to whole megabytes, so 2147483648
            // bytes of max storage shows as 2048.
            final MemoryManager memoryManager = sparkEnv.memoryManager();
            if(memoryManager!=null){
                resinfo.append(s).append("spark=")
                        .append(memoryManager.executionMemoryUsed()/m).append(":") // 执行了使用的内存
                        .append(memoryManager.storageMemoryUsed()/m).append(":")  // 保存使用的内存
                        .append(memoryManager.maxStorageMemory()/m);    // 最大存储内存

                s=":";
            }
            resinfo.append(" disk:").append(OSUtils.getBlockManager());
        }catch (Throwable e){
            log.info(" getSparkInfo conf null",e);
        }
        return resinfo.toString();
    }



    /**
     * Callers in this class treat a null result as Spark being unavailable.
     */
    public static SparkEnv getSparkEnv() {
        return (SparkEnv)SparkGetExecutor.getInstance().submitWithTimeout(new SparkEnvTask());
    }

    /**
     * Appends to list, without clearing it, every line of the plain files directly under expdir,
     * skipping subdirectories and names starting with "_". The count runs across files, and the
     * call stops once it reaches the configured maximum and returns "over_<count>_<max>". A
     * missing directory returns "nonfound" and a full read returns "ok_<count>".
     */
    public static String readExportLines(String expdir,ArrayList<String> list){
        int i =0;
        try {
            final Configuration conf = UniqConfig.INSTANCE().getConfCache();
            final FileSystem fs = FileSystem.get(conf);
            final Path pout = new Path(expdir);
            if(!fs.exists(pout)){
                return "nonfound";
            }
            final FileStatus[] fileStatuss = fs.listStatus(pout);
            final long max = UniqConfig.INSTANCE().BroadCastConditionBatchMaxmaxrecords();

            for(FileStatus fstatus : fileStatuss){
                if(fstatus.isDirectory())
                    continue;
                if(fstatus.getPath().getName().startsWith("_")){
                    continue;
                }
                final FSDataInputStream in = fs.open(fstatus.getPath());
                final BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String s;
                while((s=br.readLine())!=null) {
                    i++;
                    list.add(s);

                    if(i>=max){
                        br.close();
                        in.close();
                        return "over_"+i+"_"+max;
                    }
                }
                br.close();
                in.close();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return "ok_"+i;
    }

    static public RowBatch encodeBroadcast(final String strond,final ArrayList<Object[]> list){
        try {
            final SparkContext sc = getSparkContext();
            final JavaSparkContext jsc = JavaSparkContext.fromSparkContext(sc);
            final Broadcast bcast = jsc.broadcast(list);
            final byte[] dat = Storm_Utils.serialize(bcast);
            final Base64.Encoder encoder = Base64.getMimeEncoder();
            final RowBatch rb = new RowBatch();
            rb.rows=list;
            // MIME Base64 output can hold line breaks and '+', '/' and '=', so URL-encoding lets
            // the label pass as one parameter value; the RowBatch also keeps the local rows and
            // the Broadcast itself.
            rb.label = URLEncoder.encode(encoder.encodeToString(dat),"utf-8");
            rb.broadcastRows=bcast;
            rb.name=strond;
            return rb;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    public static Object _lock =new Object();

    static public ArrayList<Object[]> decodeBroadcast(final String dat){
        try {
            final Base64.Decoder decoder = Base64.getMimeDecoder();
            // Decoding is serialized on the public static lock, so only one decode in the process
            // runs at a time.
            synchronized (_lock){

                // The MIME decoder skips the line breaks the encoder inserted, so URL-decoding
                // followed by it recovers the serialized bytes.
                final byte[] buffer = decoder.decode(URLDecoder.decode(dat,"utf-8"));
                final Broadcast<ArrayList<Object[]>> bcast = (Broadcast<ArrayList<Object[]>>) Storm_Utils.deserialize(buffer);
                return bcast.getValue();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static SparkContext getSparkContext() {
        return (SparkContext)SparkGetExecutor.getInstance().submitWithTimeout(new SparkContextCallable());
    }

    // rethrows the original exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
