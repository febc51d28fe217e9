/*
 * Holds the process-wide YDB configuration as one lazily created instance and turns its key-value
 * store into typed settings with defaults. One of three initializers loads the store from the YDB
 * yaml file, a SparkConf or a Hadoop Configuration. A Hadoop source outranks Spark, and Spark
 * outranks yaml; all three run under the instance lock. Every getter reads through getStormconf,
 * so a later, higher-ranked initializer changes what subsequent calls return. Many defaults scale
 * with the JVM heap through a one-percent figure fixed in the constructor. The merged Storm map
 * and the cluster state are cached in static fields for the life of the process.
 */
package cn.net.zalsaza.ydb.utils;

import backtype.storm.Config;
import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.handle.log4jServer.ServerOnlyInitOnce;
import cn.net.zalsaza.ydb.utils.UniqConfigKv.HashMapKVget;
import cn.net.zalsaza.ydb.utils.UniqConfigKv.MixKVget;
import cn.net.zalsaza.blockcache.SplitModeGuard;
import cn.net.zalsaza.blockcache.StoreType;

import com.alipay.bluewhale.core.cluster.Cluster;
import com.alipay.bluewhale.core.cluster.StormClusterState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;

/**
 * Most public getters follow one pattern: look up a key, and fall back to a default when the key
 * is absent. Some defaults are fixed, some scale with heap size, and some chain to another key.
 * The typed readers near the end do the parsing, so a present but malformed value throws instead
 * of falling back.
 */
public class UniqConfig {

    private static Logger LOG = Logger.getLogger("UniqConfig");

    /**
     * Holds the single instance that INSTANCE creates on first use; every static initializer goes
     * through it.
     */
    private static AtomicReference<UniqConfig> INSTANCEREF = new AtomicReference<>(null);


    /**
     * 通过YDB的yaml配置文件构造，仅在尚未初始化时生效
     */
    public static void initByYamlConf() {
        // Reads the YDB yaml settings as a plain map; they are applied only if no other
        // initializer has run yet.
        Map map = Storm_Utils.readYdbConf();
        INSTANCE().initByYaml_interval(map);
    }

    /**
     * 通过Spark Conf 构造，可覆盖{@link UniqConfig#initByYamlConf}的初始化
     *
     * @param conf
     */
    public static void initBySparkConf(SparkConf conf) {
        // Applied only while the current source is none or yaml, so a SparkConf replaces yaml
        // settings but never Hadoop ones.
        INSTANCE().initBySpark_interval(conf);
    }

    /**
     * 通过Hadoop Conf 构造，可覆盖{@link UniqConfig#initByYamlConf}与{@link UniqConfig#initBySparkConf}的初始化
     * @param configuration
     */
    public static void initByHadoopConf(Configuration configuration) {
        // Applied unless a Hadoop configuration was already loaded, so the first Hadoop call wins
        // and later calls are ignored.
        INSTANCE().initByHadoopConf_interval(configuration);
    }

    /**
     * Sources in ascending precedence; each initializer accepts only the sources that rank below
     * it.
     */
    enum InitType {
        none,
        yaml,
        sparkconf,
        hadoopconf
    }

    /**
     * Records which source produced the current store; it is read and written only while holding
     * the instance lock.
     */
    static InitType INIT_TYPE = InitType.none;

    private void initByYaml_interval(Map map) {
        synchronized (lock) {
            // Only the very first initialization can come from yaml; once any source is set, this
            // call does nothing.
            if (INIT_TYPE.equals(InitType.none)) {
                LOG.info("initByMap_interval last  is " + INIT_TYPE.toString());
                INIT_TYPE = InitType.yaml;
                reInit(new HashMapKVget(map), null);
            }
        }
    }

    private void initBySpark_interval(SparkConf conf) {
        synchronized (lock) {
            // A second SparkConf call after a Spark initialization is ignored, because sparkconf
            // is not in the accepted set.
            if (INIT_TYPE.equals(InitType.none) || INIT_TYPE.equals(InitType.yaml)) {
                LOG.info("initBySpark_interval last  is " + INIT_TYPE.toString());
                INIT_TYPE = InitType.sparkconf;
                reInit(new MixKVget(conf), null);
            }
        }
    }

    private void initByHadoopConf_interval(Configuration configuration) {
        synchronized (lock) {
            // Every source except hadoopconf may be replaced here, which makes Hadoop the final
            // word once it arrives.
            if (INIT_TYPE.equals(InitType.none) || INIT_TYPE.equals(InitType.yaml) || INIT_TYPE.equals(InitType.sparkconf)) {
                LOG.info("initByHadoopConf_interval last  is " + INIT_TYPE.toString());
                INIT_TYPE = InitType.hadoopconf;
                // The store and the cached Configuration are built from the result of clone2Conf,
                // not from the object the caller passed in.
                Configuration configuration_ = HadoopConfClone.clone2Conf(configuration);
                reInit(new MixKVget(configuration_), configuration_);
            }
        }
    }

    /**
     * Must be called with the lock held. It swaps the store first, because hadoopConfDir below
     * reads the new store to find the Hadoop configuration directory.
     */
    private void reInit(ConfigKVget stormconf, Configuration confcache) {
        this.stormconf = stormconf;
        // Points grabConfiguration at the configured Hadoop directory and at the working directory
        // "."; for yaml and Spark sources confcache is null here.
        HadoopUtil.grabConfiguration(new String[]{hadoopConfDir(), "."}, confcache);
        this.confcache = confcache;
        // Setting -1 makes RealTimeDoclistBufferSZ read its size again from the new store on its
        // next call.
        doclistBufferSize.set(-1);
    }

    /**
     * Synchronized on the class, so concurrent first calls create exactly one instance.
     * ServerOnlyInitOnce.init is invoked on every call, before the instance is returned.
     */
    public static synchronized UniqConfig INSTANCE() {
        ServerOnlyInitOnce.init();
        UniqConfig _instance = INSTANCEREF.get();
        if (_instance == null) {
            _instance = new UniqConfig();
            INSTANCEREF.set(_instance);
            LOG.info("INSTANCE UniqConfig");
        }
        return _instance;
    }

    /**
     * Built once from the merged Storm map and then reused; later re-initialization does not
     * rebuild it.
     */
    private static StormClusterState higozkCluster = null;
    private static Object mapLock = new Object();

    public static StormClusterState getCluster() {
        synchronized (mapLock) {
            // The first caller builds the cluster state from getStormMap, which may itself trigger
            // the first instance creation.
            if (higozkCluster == null) {
                higozkCluster = Cluster.mk_storm_cluster_state(Cluster.mk_distributed_cluster_state(getStormMap()));
            }
        }
        return higozkCluster;
    }

    private static Map newmapG = null;
    private static Object mapLockG = new Object();

    /**
     * Merges the Storm configuration with YDB overrides once and caches the result in newmapG for
     * every later caller.
     */
    public static Map getStormMap() {
        synchronized (mapLockG) {
            if (newmapG == null) {
                Map map = Storm_Utils.readStormConfig();
                // Only keys that already exist in the Storm configuration are overridden. A key
                // present only in the YDB store is not added, and a key whose YDB value is null
                // keeps its Storm value.
                Map newmap = new HashMap(map);
                //用YDB配置中的同名项覆盖Storm配置
                ConfigKVget st = INSTANCE().getStormconf();
                for (Object key : map.keySet()) {
                    Object obj = st.get(String.valueOf(key));
                    if (obj != null) {
                        newmap.put(key, obj);
                    }
                }
                newmapG = newmap;
            }
        }
        return newmapG;
    }

    /**
     * Captures the local address and the heap-derived buffer unit. If the host name cannot be
     * resolved, the static localip is set to 127.0.0.1.
     */
    public UniqConfig() {
        try {
            localip = InetAddress.getLocalHost().getHostAddress();

        } catch (UnknownHostException e) {
            localip = "127.0.0.1";
        }
        LOG.info("init local ip #########" + localip);
        myRun = Runtime.getRuntime();
        // Takes the larger of max heap and current heap and caps it at 8 GiB; the L suffix keeps
        // the product in long arithmetic and stops int overflow.
        long max = Math.min(Math.max(myRun.maxMemory(), myRun.totalMemory()), 1024 * 1024 * 1024 * 8L);
        // Stores 1% of that heap figure. For a 4 GiB heap this is 42949672 bytes, and
        // RamTotalForGb turns it back into 4. Many size defaults below build on this value.
        buffersizeper2 = (long) ((double) (max) * 0.01D);
        // -1 marks the two doclist figures as not yet read; RealTimeDoclistBufferSZ and
        // RealTimeDoclistBufferMB fill them lazily.
        this.doclistBufferSize = new AtomicInteger(-1);
        this.doclistBufferbytes = new AtomicInteger(-1);
        this.mb100 = 1024 * 1024 * 100L;
    }

    /**
     * Reads the store reference under the lock, so a getter sees either the old or the new store
     * and never a half-finished swap.
     */
    public ConfigKVget getStormconf() {
        synchronized (lock) {
            return stormconf;
        }
    }

    /**
     * Starts as an empty map, so before any initializer runs every getter returns its default.
     */
    public ConfigKVget stormconf = new HashMapKVget(new HashMap());
    /**
     * Non-null only after a Hadoop initialization; otherwise getConfCache builds one on first
     * request.
     */
    private Configuration confcache = null;

    /**
     * Lazily builds a fresh Configuration from the Hadoop configuration directory and ".", then
     * keeps returning that same object until the next re-initialization.
     */
    public Configuration getConfCache() {
        synchronized (lock) {
            if (confcache == null) {
                Configuration conf_ = new Configuration();
                HadoopUtil.grabConfiguration(new String[]{hadoopConfDir(), "."}, conf_);
                confcache = conf_;
            }
            return confcache;
        }
    }

    /**
     * Boolean getters of this shape return their default when the key is absent. Otherwise they
     * return true only if the value, lowercased, equals true; any other text counts as false.
     */
    public boolean ydbInvert() {
        Object isInvert = getStormconf().get("ydb.docvalues.isallow.invert");
        if (isInvert == null) {
            return true;
        }
        return String.valueOf(isInvert).toLowerCase().equals("true");
    }

    public boolean ydbSystemLog() {
        Object isInvert = getStormconf().get("ydb.reader.ydb_syslog");
        if (isInvert == null) {
            return false;
        }
        return String.valueOf(isInvert).toLowerCase().equals("true");
    }

    public boolean ya100SocketDebug() {
        Object isInvert = getStormconf().get("ya100.socket.debugmode");
        if (isInvert == null) {
            return false;
        }
        return String.valueOf(isInvert).toLowerCase().equals("true");
    }

    public static String YDB_READER_CLASS_KEY = "ydb.reader.read.class";
    public static String YDB_PARSER_CLASS_KEY = "ydb.reader.parser.class";
    public static String YDB_PARSER_CLASS_PATH = "ydb.reader.rawdata.hdfs.path";

    /**
     * The speed-limit file paths default to files under ydbPath()/speedlimit. One key per
     * consumer: reader, ram schedule, writer and HDFS read.
     */
    public String ydbSpeedLimit() {
        Object reader = getStormconf().get("ydb.reader.speed.limit.file");
        if (reader == null) {
            return ydbPath() + "/speedlimit/reader.txt";
        }
        return String.valueOf(reader);
    }

    public String ydbSpeedLimitForSchedule() {
        Object reader = getStormconf().get("ydb.ram.speed.limit.file");
        if (reader == null) {
            return ydbPath() + "/speedlimit/ram.txt";
        }
        return String.valueOf(reader);
    }

    public String ydbSpeedLimitForWriter() {
        Object reader = getStormconf().get("ydb.writer.speed.limit.file");
        if (reader == null) {
            return ydbPath() + "/speedlimit/writer.txt";
        }
        return String.valueOf(reader);
    }

    public String ydbSpeedLimitForHdfs() {
        Object reader = getStormconf().get("ydb.hdfsread.speed.limit.file");
        if (reader == null) {
            return ydbPath() + "/speedlimit/hdfsread.txt";
        }
        return String.valueOf(reader);
    }

    /**
     * When ydb.hdfs.path is absent, String.valueOf(null) yields the text null, so derived paths
     * such as TableBasePath become null/index.
     */
    public String ydbPath() {
        return String.valueOf(getStormconf().get("ydb.hdfs.path"));
    }

    /**
     * Any failure, including no interface bound to the local address or no hardware address, is
     * caught and yields local_host.
     */
    public static String getMac() {
        try {
            return getLocalMac(InetAddress.getLocalHost()).toUpperCase();
        } catch (Throwable e) {
            return "local_host";
        }

    }

    /**
     * Formats the hardware address as colon-separated, upper-case, two-digit hex. For example, the
     * bytes 0x0A and 0xFF become 0A:FF.
     */
    private static String getLocalMac(InetAddress ia) throws SocketException {
        //获取网卡，获取地址
        byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < mac.length; i++) {
            if (i != 0) {
                sb.append(":");
            }
            //字节转换为整数
            int temp = mac[i] & 0xff;
            // The byte was masked with 0xff just above, so negative bytes print as two hex digits
            // instead of a sign-extended int.
            String str = Integer.toHexString(temp);

            // toHexString drops leading zeros, so single-digit values are padded; 0x05 becomes 05.
            if (str.length() == 1) {
                sb.append("0" + str);
            } else {
                sb.append(str);
            }
        }
        return sb.toString().toUpperCase();
    }

    public static String titleHeader = "<table><tr><td><img border='0' src='http://images.example/logo/123.jpg' width=100 hight=100></td><td><h1>星河YDB</h1></td></tr></table><hr>";

    /**
     * Builds the HTML header from the configured text, the MAC, the software and Spark versions,
     * the current time and the split-mode guard's summary and detail.
     */
    public String getWebHeader() {
        StringBuffer sb = new StringBuffer();
        sb.append(getString("ydb.web.info.header", ""));
        sb.append("当前识别的MAC：" + getMac() + "<br>");
        sb.append("当前软件版本：" + UniqConfig.INSTANCE().getString("ydb.svn.version", "未定义") + "<br>");
        sb.append("当前Spark版本：" + SparkAdapter.SPARK_VERSION.get() + "<br>");
        sb.append("当前系统时间：" + DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(MillisecondClock.CLOCK.now())) + "<br>");
        sb.append(SplitModeGuard.describe());
        sb.append("<hr>");
        try {
            // Any failure in appendDetail is logged and swallowed, so the page still gets a header
            // with the closing rule.
            SplitModeGuard.appendDetail(sb, false);
        } catch (Throwable e) {
            LOG.error("", e);
        }
        sb.append("<hr>");
        return sb.toString();
    }

    public String getWebFooder() {

        StringBuffer sb = new StringBuffer();
        sb.append("<hr>");
        sb.append(getString("ydb.web.info.fooder", "YDB") + "  系统时间:" + DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(MillisecondClock.CLOCK.now())));
        return sb.toString();
    }

    /**
     * Same null-to-text behavior as ydbPath: with no hadoop.conf.dir, the directory passed to
     * grabConfiguration is the string null.
     */
    public String hadoopConfDir() {
        return String.valueOf(getStormconf().get("hadoop.conf.dir"));
    }

    /**
     * Index and schema roots default to subdirectories of ydbPath unless their own key is set.
     */
    public String TableBasePath() {
        Object reader = getStormconf().get("ydb.hdfs.path.index");
        if (reader == null) {
            return ydbPath() + "/index";
        }
        return String.valueOf(reader);
    }


    public String SchemaBasePath() {
        Object reader = getStormconf().get("ydb.hdfs.path.schema");
        if (reader == null) {
            return ydbPath() + "/schema";
        }
        return String.valueOf(reader);
    }


    public boolean isUseFqCache() {
        Object isuse = getStormconf().get("ydb.fq.cache");
        if (isuse == null) {
            return true;
        }
        return String.valueOf(isuse).toLowerCase().equals("true");
    }

    public long isUseFqCacheSize() {
        return getLong("ydb.fq.cache.max.bits", 1000000);
    }

    /**
     * Default is 32 entries per heap GB, capped at 128. A 4 GiB heap gives 128. The count-cache
     * variant below uses 64 per GB, capped at 512.
     */
    public int FqCacheSize() {
        return getInt("ydb.fq.cache.size", (int) Math.min(32 * RamTotalForGb(), 128));
    }

    public int FqCacheCountSize() {
        return getInt("ydb.fq.cache.count.size", (int) Math.min(64 * RamTotalForGb(), 512));
    }

    public int FqCacheThreads() {
        return getInt("ydb.fq.cache.threads", 8);
    }

    public int WorkerListZookeeperCacheTime() {
        return getInt("ydb.workerlist.zookeeper.cache.secs", 30);
    }

    public int deletetable_retry1() {
        return getInt("ydb.deletetable.sql.wait.retry1", 30);
    }

    public int deletetable_retry2() {
        return getInt("ydb.deletetable.sql.wait.retry2", 600);
    }

    public int WorkerListZookeeperCacheTimeMiss() {
        return getInt("ydb.workerlist.zookeeper.cache.miss.secs", 10);
    }

    public int maxRecordsLen() {
        return getInt("ydb.records.max.records.len", 1024 * 1024 * 10);
    }

    public int FqCacheCountThreads() {
        return getInt("ydb.fq.cache.count.threads", 2);
    }

    public int lazyqueuebyteSize() {
        // Default block size is 1 MiB times 1 plus half the heap GB, capped at 10 extra. A 4 GiB
        // heap gives 3 MiB, or 3145728 bytes.
        return getInt("ya100.lazyqueue.block.byte.size", 1024 * 1024 * (1 + (int) Math.min(0.5 * RamTotalForGb(), 10)));
    }

    public int lazySocketbyteSize() {
        return getInt("ya100.lazyqueue.block.socket.byte.size", 1024 * 1024 * (1 + (int) Math.min(0.5 * RamTotalForGb(), 10)));
    }

    public int lazyqueueSize() {
        // Default is 5120 plus 5120 per heap GB, with the variable part capped at 51200. A 4 GiB
        // heap gives 25600. The socket variant below doubles both figures.
        return getInt("ya100.lazyqueue.block.size", 1024 * 5 + (int) Math.min(1024 * 5 * RamTotalForGb(), 1024 * 50));
    }

    public int lazySocketSize() {
        return getInt("ya100.lazyqueue.block.socket.size", 1024 * 10 + (int) Math.min(1024 * 10 * RamTotalForGb(), 1024 * 100));
    }

    public int kroylazySocketSize() {
        // Default is 1 MiB times 10 plus the heap GB, with the heap part capped at 20. A 4 GiB
        // heap gives 14 MiB.
        return getInt("ya100.lazyqueue.block.socket.kroy.byte.size", (int) (1024 * 1024 * (10 + (int) Math.min(1 * RamTotalForGb(), 20))));
    }

    public int lazySocketCount() {
        return getInt("ya100.lazyqueue.block.socket.count", 3);
    }

    public int lazyqueueCount() {
        return getInt("ya100.lazyqueue.block.count", 4);
    }

    public int MaxLimit() {
        return getInt("ydb.sql.max.limit", 10000);
    }

    public int DescriptorPral() {
        return getInt("ydb.hdfs.input.stream.pral", 10);
    }

    public int Ya100ExecutorCoresMax() {
        return getInt("spark.executor.max.usedcores", 2);
    }

    public String ydbUniqVcores() {
        return getString("ydb.executor.core.uniq", "false");
    }

    public boolean Ya100ExecutorCoresUniq() {
        // Both uniqueness flags fall back to ydb.executor.core.uniq, whose own default is false;
        // only a value that equals true when lowercased enables them.
        return getString("spark.executor.core.uniq", ydbUniqVcores()).toLowerCase().equals("true");
    }

    public boolean YdbExecutorPartionsUniq() {
        return getString("spark.executor.partions.uniq", ydbUniqVcores()).toLowerCase().equals("true");
    }

    public String ydbDefaultDatabase() {
        return getString("ydb.database.default.name", "default");
    }

    public String combineFlStart() {
        return getString("ydb.field.combine.fl.start", "ystartfl");
    }

    public String combineFlEnd() {
        return getString("ydb.field.combine.fl.end", "yendfl");
    }


    /**
     * The default schedule is a list of elapsed-seconds:interval pairs, and the static overload
     * picks the interval that applies.
     */
    public long hbintervel(long start) {
        Object m = getStormconf().get("ydb.hb.task.intervel.secs");
        if (m == null) {
            m = "300:30;900:40;1800:50;3600:60;7200:120;0:300";
        }
        return hbintervel(start, String.valueOf(m));
    }

    /**
     * Spout heartbeats use a tighter default schedule. After 2000 seconds the 3600:20, 7200:25 and
     * 0:30 entries apply, giving 20.
     */
    public long hbSpoutintervel(long start) {
        Object m = getStormconf().get("ydb.hb.spout.intervel.secs");
        if (m == null) {
            m = "300:10;1800:15;3600:20;7200:25;0:30";
        }
        return hbintervel(start, String.valueOf(m));
    }

    /**
     * Returns seconds between heartbeats, chosen from elapsed time since start in milliseconds. An
     * entry applies when elapsed seconds are below its threshold, or when its threshold is zero or
     * negative; the smallest applicable interval wins.
     */
    public static long hbintervel(long start, String itervel_str) {
        String[] keys = String.valueOf(itervel_str).split(";");
        // Starts at one day, so a schedule in which no entry applies yields 86400.
        long tomin = 86400;
        long useTime = (MillisecondClock.CLOCK.now() - start) / 1000;
        for (String key : keys) {
            try {
                // Entries without a colon are skipped, and entries with non-numeric parts are
                // dropped by the empty catch.
                String[] kvs = key.split(":");
                if (kvs.length >= 2) {
                    long k = Long.parseLong(kvs[0].trim());
                    long v = Long.parseLong(kvs[1].trim());
                    // With the task default, 100 s elapsed matches every entry, giving 30. 1000 s
                    // matches 1800, 3600, 7200 and 0, giving 50. 10000 s matches only 0:300,
                    // giving 300.
                    if (useTime < k || k <= 0) {
                        tomin = Math.min(tomin, v);
                    }
                }
            } catch (Throwable e) {

            }
        }
        // The result is never below 10 seconds, whatever the schedule says.
        return Math.max(tomin, 10);
    }

    public long taskTimeoutSecs() {
        return getLong("ydb.task.wait.timeout.secs", 180);
    }

    public long maxPurger() {
        return getLong("ydb.binlog.max.purger.secs", 3600);
    }

    public long minPurger() {
        return getLong("ydb.binlog.max.purger.secs", 3600 * 24 * 2);
    }

    public long FQCacheTimes() {
        return getLong("ydb.fq.cache.secs", 3600);
    }

    public long SQLCommandRealtimeSecs() {
        return getLong("ydb.sql.command.pause.secs", 3600);
    }

    public boolean isUseCompoundfileRam2disk() {
        Object isuse = getStormconf().get("ydb.index.compoundfile.hdfs");
        if (isuse == null) {
            return true;
        }
        return String.valueOf(isuse).toLowerCase().equals("true");
    }

    public boolean usedPremerger() {

        Object useper = getStormconf().get("ydb.index.ram2disk.premerger.isuse");
        if (useper == null) {
            return true;
        }
        return String.valueOf(useper).toLowerCase().equals("true");
    }

    /**
     * hdfs读取时使用的块缓存区的块数
     */
    public int CacheSize() {
        // bufferSizeDiv100 is 1% of heap, so the product is the percentage of heap in bytes,
        // divided by the block length. A 4 GiB heap at 16% with 15-bit blocks gives 687194752 /
        // 32768 = 20971 blocks.
        return (int) (bufferSizeDiv100() * getInt("ydb.directory.blockbuffer.percent", 16) / (1 << blockSize()));

    }


    public int ydbSpeedLimitKb() {
        return getInt("ydb.reader.speed.limit.kb", 1000 * 1024 * 1000);
    }


    public int ydbSpeedLimitKbForWrite() {
        return getInt("ydb.writer.speed.limit.kb", 100 * 1024);
    }

    public int ydbSpeedLimitKbForSchedule() {
        return getInt("ydb.ram.speed.limit.kb", 1000 * 1024);
    }

    public int ydbSpeedLimitKbForread() {
        return getInt("ydb.hdfsread.speed.limit.kb", 1000 * 1024 * 1000);
    }

    public int ya100SqlHbIntervel() {
        return getInt("ydb.ya100.sql.hb.secs", 300);
    }

    public int ydbBuffer() {
        return getInt("ydb.reader.buffer", 1024 * 100);
    }

    private static String spacemaybe = "\\s*?";

    /**
     * Guards the store, the confcache and INIT_TYPE; getters take it only briefly through
     * getStormconf.
     */
    public Object lock = new Object();

    /**
     * The replace match and replace string share the same default text.
     */
    public String YSQLReplaceMent() {
        return getString("ydb.sql.adapter.replace.match", "ydb@not@match@str@nothing");
    }

    public String YSQLReplaceStr() {
        return getString("ydb.sql.adapter.replace.str", "ydb@not@match@str@nothing");
    }

    public String YSQLBegin() {
        return getString("ydb.sql.adapter.begin", "/\\*" + spacemaybe + "ydb\\.pushdown" + spacemaybe + "\\(" + spacemaybe + "'-[>]*'" + spacemaybe + "\\)" + spacemaybe + "\\*/");
    }


    public String YSQLEnd() {
        return getString("ydb.sql.adapter.end", "/\\*" + spacemaybe + "\\(" + spacemaybe + "'[<]*-'" + spacemaybe + "\\)" + spacemaybe + "pushdown\\.ydb" + spacemaybe + "\\*/");
    }

    public int BroadCastConditionBatchMaxLoop() {
        return getInt("ydb.brocast.max.loop", 20140);
    }

    public int BroadCastConditionBatchMaxmaxrecords() {
        return getInt("ydb.brocast.max.records.rows", 500000);
    }

    public int BroadCastConditionBatchMaxmaxrecordsLimit() {
        return getInt("ydb.brocast.max.records.limit", 300000);
    }

    public int BroadCastConditionBatch() {
        return getInt("ydb.sql.brocast.condition.term.batch", 1024 * 4);
    }

    public int BroadCastConditionQueryBatch() {
        // 1024 / 4 is integer arithmetic, so the default is 256.
        return getInt("ydb.sql.brocast.condition.query.batch", 1024 / 4);
    }

    public String YbroadCastParams() {
        return "\\{YBroadCastparam\\}";
    }

    /**
     * Produces a regex that matches a literal brace-wrapped token such as {YBroadCastId:key}; the
     * braces are escaped because they are regex metacharacters.
     */
    public String YbroadCastKey(String key) {
        return "\\{" + getString("ydb.sql.brocast.in.begin", "YBroadCastId") + ":" + key + "\\}";
    }

    public String YBrocastInBegin() {
        return getString("ydb.sql.brocast.in.begin", "YBroadCastBlock@");
    }

    public String YBrocastInNot() {
        return getString("ydb.sql.brocast.in.not", "YBroadCastBlock");
    }

    public String YBrocastInEnd() {
        return getString("ydb.sql.brocast.in.end", "@YBroadCastBlock");
    }

    public int YdbworkFailCount() {
        // Reads the current key first, then the older topoplgy spelling, then defaults to 0.
        return getInt("ydb.topology.worker.allowfail.count", getInt("ydb.topoplgy.worker.allowfail.count", 0));
    }

    public int DirtyCommitCleanDays() {
        return getInt("ydb.hdfs.index.dirty.commit.clean.nums", 30);
    }

    public int DirtyCleanDays() {
        // Same two-key fallback: the nums key wins, then the days key, then 7.
        return getInt("ydb.hdfs.index.dirty.clean.nums", getInt("ydb.hdfs.index.dirty.clean.days", 7));
    }

    public int DirtyCleanUnit() {
        return getInt("ydb.hdfs.index.dirty.clean.unit", 24 * 3600);
    }

    public int maxHeartBeat() {
        // Default is 32 plus 32 per heap GB, capped at 256 extra. A 4 GiB heap gives 160.
        return getInt("ydb.heartbeat.max.partions", 32 + (int) Math.min(32 * RamTotalForGb(), 256));
    }


    public int workTimeout() {
        return getInt("ydb.work.timeout.secs", 600);
    }

    public int SessionTimeout() {
        return getInt("ydb.export.more.session.timeout", 3600 * 24 * 3);
    }


    public int PageTimeout() {
        return getInt("ydb.export.page.session.timeout", 3600);
    }

    public int HbErrorTimeout3() {
        return getInt("ydb.hb.info.timeout.recent", 3600);
    }

    public int HbErrorTimeout4() {
        return getInt("ydb.hb.info.timeout.report", 1800);
    }

    public int HbErrorTimeout1() {
        return getInt("ydb.hb.exception.timeout.recent", 3600);
    }

    public int HbErrorTimeout2() {
        return getInt("ydb.hb.exception.timeout.longtime", 3600 * 24);
    }

    public int HbWarnTimeout2() {
        return getInt("ydb.hb.warn.timeout.longtime", 3600 * 4);
    }

    public int SessionMaxSize() {
        // 2 << 10 is 2048, the default for both session size limits.
        return getInt("ydb.export.more.session.size", 2 << 10);
    }

    public int PageMaxSize() {
        return getInt("ydb.export.page.session.size", 2 << 10);
    }

    public int hbErrors() {
        return getInt("ydb.hb.exception.size", 10);
    }

    public int dropTableOp() {
        return getInt("ydb.drop.table.op.size", 32);
    }

    public int hbrepErrors() {
        return getInt("ydb.hb.exception.rep.size", 1240);
    }

    public int hbWarnErrors() {
        return getInt("ydb.hb.exception.warn.size", 10);
    }

    public int hbSubErrors() {
        return getInt("ydb.hb.exception.sub.size", 3);
    }

    public int hbSubErrors2() {
        return getInt("ydb.hb.info.sub.size", 3);
    }

    public int HDFSmaxOpens() {
        // The heap term is capped at 16, so for any heap above about 32 MiB the default is 272.
        return getInt("ydb.hdfs.files.maxopen.count", 256 + (int) Math.min(512 * RamTotalForGb(), 16));
    }

    public int HDFSopentimes() {
        return getInt("ydb.hdfs.files.opentimes.secs", 1800);
    }

    public int BufferSize() {
        return getInt("ydb.directory.read.buffersize", 4096);
    }

    public int sqlCommendWait() {
        return getInt("ydb.sqlcommand.wait.secs", 1200);
    }

    public int BufferSizeSince_randomaccess() {
        return getInt("ydb.directory.read.buffersize.randomaccess", 1024);
    }

    public int BufferSizeSince_fixedbinary() {
        return getInt("ydb.directory.read.buffersize.fixedbinary", 512);
    }

    public int BufferSizeSince_varbinary() {
        return getInt("ydb.directory.read.buffersize.varbinary", 512);
    }

    public int BufferSizeSince_terms() {
        return getInt("ydb.directory.read.buffersize.terms", 512);
    }

    public int BufferSizeWrite() {
        return getInt("ydb.directory.write.buffersize", 65536);
    }

    public int DocValuesSizeBIG() {
        return getInt("ydb.docvalues.timecache.size", 1024 * 5 + (int) Math.min(1024 * 5 * RamTotalForGb(), 1024 * 100));
    }

    public int DocValuesSizeSegmentBIG() {
        return getInt("ydb.docvalues.segment.fields.size", 2048);
    }

    public int DocValuesReaderSegmentBIG() {
        return getInt("ydb.docvalues.reader.segments.version.size", 3);
    }

    public int DocValuesSizeBIGTimeout() {
        return getInt("ydb.docvalues.timecache.secs", (int) (3600 * 6));
    }

    public int SchemaCacheSize() {
        return getInt("ydb.schema.cache.size", (int) (128 + Math.min(128 * RamTotalForGb(), 4096)));
    }

    public int SchemaCacheSecs() {
        return getInt("ydb.schema.cache.secs", 86400);
    }

    public int DocValueOrdSizeSoft() {
        return getInt("ydb.docvalues.soft.cache.size", (int) (32 + Math.min(32 * RamTotalForGb(), 1024)));
    }

    public int Reader_monitor_secs() {
        return getInt("ydb.reader.rawdata.hdfs.monitor.secs", 600);
    }

    public int StartDelay() {
        return getInt("ydb.reader.rawdata.start.delay.secs", 120);
    }

    public int blockSizeByteLen() {
        // Converts the bit count into bytes; the default 15 bits gives 32768.
        return 1 << blockSize();
    }


    public int blockSize() {
        return getInt("ydb.directory.blockbuffer.blocksize.bits", 15);
    }

    public int more_maxReturnRows() {
        return getInt("ydb.more.max.seg.return.rows", 1024 * 100);
    }

    public int booleanQsetMaxClauseCount() {
        return getInt("ydb.fq.max.clause.count", 1024 * 100);
    }

    public int booleanQsetMaxTermConstantCount() {
        return getInt("ydb.fq.max.term.constant.count", 1024);
    }

    public int SmallSetSize() {
        return getInt("ydb.fq.smallset.size", 1024 * 100);
    }

    public int indexSchemaCachesecs() {
        return getInt("ydb.index.schema.cache.secs", 3600);
    }

    public int FieldValueReuseBlockQueueblockSize() {
        return getInt("ydb.directory.fieldvalue.reuse.blocksize", 0);
    }

    public int overskipTimes() {
        return getInt("ydb.export.overskip.times", 2);
    }

    public int YdbTaskServerPral() {
        return getInt("ydb.taskserver.threads", 8);
    }

    public int YdbTaskServerTryPort() {
        return getInt("ydb.taskserver.tryport", 51110);
    }

    public boolean isUseSqlAdapter() {
        return getString("ydb.isuse.sql.adapter.waiting", "true").toLowerCase().equals("true");
    }

    public boolean isUseYdbMultiTermQuery() {
        return getString("ydb.isuse.ydb.multi.term.query", "true").toLowerCase().equals("true");
    }

    public int YdbTaskServerTimeout() {
        return getInt("ydb.taskserver.timeout.secs", 600);
    }

    public int kroy() {
        return getInt("ydb.kroy.byte.size", 1024 * 1024 * (1 + (int) Math.min(1 * RamTotalForGb(), 10)));
    }

    public int requestTimeout() {
        return getInt("ydb.request.thread.timeout.secs", 300);
    }

    public int requestTimeoutRetries() {
        return getInt("ydb.request.thread.timeout.retries", 30);
    }

    public int requestTimeoutFailRetries() {
        return getInt("ydb.request.thread.timeout.fail.retries", 8);
    }

    public int requestMaxPral() {
        return getInt("ydb.request.max.pral", 16);
    }

    public int requestMaxmorePral() {
        return getInt("ydb.request.max.more.pral", 16);
    }

    public int requestQueuesize() {
        return getInt("ydb.request.max.queue.size", 1024 * 10);
    }

    public static String localip = "127.0.0.1";

    Runtime myRun;
    long buffersizeper2;
    AtomicInteger doclistBufferSize;
    AtomicInteger doclistBufferbytes;
    private long mb100;

    public boolean Realtime_UsedBinlog() {
        Object ob = getStormconf().get("ydb.realtime.binlog.usebinlog");
        if (ob == null) {
            return false;
        } else {
            return String.valueOf(ob).toLowerCase().equals("true");
        }
    }

    public boolean BinlogIshsync() {
        Object ob = getStormconf().get("ydb.realtime.binlog.usehsync");
        if (ob == null) {
            return true;
        } else {
            return String.valueOf(ob).toLowerCase().equals("true");
        }
    }


    public boolean YSQLtoMdrill() {
        Object ob = getStormconf().get("ydb.sql.ismdrill.first");
        if (ob == null) {
            return true;
        } else {
            return String.valueOf(ob).toLowerCase().equals("true");
        }
    }

    public boolean isInvert() {
        Object ob = getStormconf().get("ydb.invert.sort.optimize");
        if (ob == null) {
            return false;
        } else {
            return String.valueOf(ob).toLowerCase().equals("false");
        }
    }

    public int IndexReaderCacheSize() {
        int usemax = IndexReaderCacheSizePergb();
        // The per-GB figure is both the base and the per-GB step. With the default 32 and a 4 GiB
        // heap this gives 32 + 128 = 160.
        return getInt("ydb.index.reader.maxopen", usemax + (int) Math.min(usemax * RamTotalForGb(), 4096));
    }

    public long IndexReaderCacheRamSize() {
        // Percent of heap, returned in KiB. For a 4 GiB heap, 42949672 * 24 / 1024 = 1006632.
        double ramsize = getDouble("ydb.index.reader.maxopen.ram.percent", 24);
        //也是double的
        return (long) ((double) (bufferSizeDiv100() * ramsize / 1024));
    }

    public long IndexReaderCacheRamRamSize() {
        // The default percent follows the two realtime write percentages. With their defaults it
        // is 1.5 * (0.5 + 2) = 3.75, so changing either one moves this default too.
        double ramsize = getDouble("ydb.index.reader.maxopen.ram.ram.open.percent", 1.5D * (getDouble("ydb.realtime.buffer.ram.writepartion.each.percent", 0.5) + getDouble("ydb.realtime.ram.ram.writepartion.each.percent", 2)));
        //也是double的
        return (long) ((double) (bufferSizeDiv100() * ramsize / 1024));
    }

    public long IndexReaderCacheQuickRamSize() {
        double ramsize = getDouble("ydb.index.reader.maxopen.ram.min.open.percent", 2);
        //也是double的
        return (long) ((double) (bufferSizeDiv100() * ramsize / 1024));
    }


    /**
     * Prints a few derived values for a quick check from the command line.
     */
    public static void main(String[] args) {
        UniqConfig conf = UniqConfig.INSTANCE();
        System.out.println(conf.YSQLBegin());
        System.out.println(conf.YSQLEnd());
        System.out.println(conf.bufferSizeDiv100());
        System.out.println(conf.IndexReaderCacheRamSize());
    }

    public boolean IndexReaderCacheRamSizeIsForbid() {
        Object kv = getStormconf().get("ydb.index.reader.maxopen.ram.percent.forbid");
        if (kv == null) {
            return false;
        }
        // Accepts either yes or true, in any case, as enabling the ban.
        return String.valueOf(kv).toLowerCase().equals("yes") || String.valueOf(kv).toLowerCase().equals("true");

    }

    public boolean DocValuesCacheRamSizeIsForbid() {
        Object kv = getStormconf().get("ydb.docvalues.maxopen.ram.percent.forbid");
        if (kv == null) {
            return false;
        }
        return String.valueOf(kv).toLowerCase().equals("yes") || String.valueOf(kv).toLowerCase().equals("true");

    }


    public long DocValuesCacheRamSize() {
        double ramsize = getDouble("ydb.docvalues.maxopen.ram.percent", 2);
        //也是double的
        return (long) ((double) (bufferSizeDiv100() * ramsize / 1024));
    }


    public int IndexReaderCacheSizePergb() {
        return getInt("ydb.index.reader.maxopen.pergb", 32);
    }

    public int rowIdCacheSize() {
        return getInt("ydb.index.reader.rowid.cache.size", 1024 * 10);
    }

    public int rowIdCacheSizesecs() {
        return getInt("ydb.index.reader.rowid.cache.secs", 3600 * 6);
    }

    public int IndexReaderCacheSizesecs() {
        return getInt("ydb.index.reader.maxopen.secs", 86400 * 15);
    }

    public int SyslogDropSize() {
        return getInt("ydb.syslog.queue.drop.size", 1024);
    }

    public int IndexReaderCacheRamOpenSecs() {
        return getInt("ydb.index.reader.ram.min.open.secs", 3600);
    }

    public int IndexReaderCacheMinOpenSecs() {
        return getInt("ydb.index.reader.min.open.secs", 60 * 10);
    }

    public int Stagesnapshop() {
        return getInt("ydb.request.stagetwo.snapshop.cache.secs", 60 * 5);
    }


    public int WorkerHbTimeout() {
        return getInt("ydb.worker.hb.info.timeout.secs", 3600);
    }

    public int CleanInfoHbTimeout() {
        return getInt("ydb.driver.cleaninfo.info.timeout.secs", 3600);
    }


    public int IndeWriterCacheSize() {
        return getInt("ydb.index.max.writer", 32 + (int) Math.min(32 * RamTotalForGb(), 1024));
    }

    public int IndeWriterCacheSecs() {
        return getInt("ydb.index.max.writer.secs", 3600 * 3);
    }


    private double RamTotalForGb() {
        // Reverses the 1% scaling and converts bytes to GB. It uses float arithmetic, so the
        // result is approximate; a 4 GiB heap comes out at 4.
        return bufferSizeDiv100() * 100F / 1024F / 1024F / 1024F;
    }

    private long bufferSizeDiv100() {
        return buffersizeper2;
    }

    /**
     * Divides the 1% unit by ydb.buffersize.div, default 1. A configured 0 throws
     * ArithmeticException here.
     */
    public long bufferSizeDiv() {
        int Div = getInt("ydb.buffersize.div", 1);
        return buffersizeper2 / Div;
    }

    public long mallocTimeoutTs() {
        return getLong("ydb.malloc.execid.timeout.ts", 1000 * 60 * 30);
    }

    public long mallocTimeoutVersion() {
        return getLong("ydb.malloc.execid.timeout.version", 5);
    }

    public int maxLimit() {
        return getInt("ydb.page.sessions.maxlimit", 1024);
    }

    public int flushdoclistwaitsecs() {
        return getInt("ydb.flushdoclist.wait.secs", 180);
    }

    /**
     * A table-specific key, suffixed with the name found by foundTable, is used only when
     * positive; otherwise the global key or 30 applies. For a path ending tbl/index/p0,
     * ydb.realtime.buffer.flush.secs.tbl is consulted first.
     */
    public int RealTimeBufferFlushSecs(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.buffer.flush.secs." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        return getInt("ydb.realtime.buffer.flush.secs", 30);
    }

    public int RealTimeBufferFlushSecsThread(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.buffer.flush.thread.check.secs." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        return getInt("ydb.realtime.buffer.flush.thread.check.secs", 300);
    }

    public int RealTimeLocalFlushSecs() {
        return getInt("ydb.realtime.ram.localflush.secs", 600);
    }

    public int RealTimeDoclistFlushSecs(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.doclist.flush.secs." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        return getInt("ydb.realtime.doclist.flush.secs", 30);
    }

    public int RealTimeBinlogFlushSecs(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.binlog.flush.secs." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        return getInt("ydb.realtime.binlog.flush.secs", 30);
    }

    public int YDB_FQ_MAX_ROW() {
        return getInt("ydb.fq.max.return.docset.size", 1000 * 1000 * 1000);
    }

    public int YDB_Export_MAX_ROW() {
        return getInt("ydb.export.max.return.docset.size", 1000 * 1000 * 1000);
    }

    //从路径末尾向上查找，取第一个index目录的上一级目录名
    public static ArrayList<String> foundTable(String path) {
        // Walks from the last path component toward the root. The first component seen after an
        // index component becomes the single table name: for /data/tbl/index/p0 it is tbl. With no
        // index component the list is empty, and callers use their global keys.
        ArrayList<String> tableNames = new ArrayList<>();
        Path p = new Path(path);
        boolean foundIndex = false;
        // Hadoop Path returns null for the parent of the root, which ends the walk.
        for (; p != null; p = p.getParent()) {
            String name = p.getName();
            if (name.equals("index")) {
                foundIndex = true;
            } else if (foundIndex) {
                tableNames.add(name);
                // Returns as soon as a name is found, so the list holds at most one entry and the
                // index closest to the leaf decides.
                return tableNames;
            }
        }
        return tableNames;
    }

    public int RealTimeDoclistFlushSecsThread(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.doclist.flush.thread.check.secs." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        return getInt("ydb.realtime.doclist.flush.thread.check.secs", 30);
    }

    public int checkInterview(String path) {
        ArrayList<String> tableNames = foundTable(path);
        for (String tableName : tableNames) {
            int tt = getInt("ydb.realtime.check.doclist.buffsize." + tableName, -1);
            if (tt > 0) {
                return tt;
            }
        }
        // With no per-table value, the default is the doclist buffer count capped at 32.
        return getInt("ydb.realtime.check.doclist.buffsize", Math.min(RealTimeDoclistBufferSZ(), 32));
    }


    public int RealTimeDoclistBufferSZ() {
        // The count is cached after its first read and re-read only after reInit resets it to -1.
        // Its default is 256 plus 256 per heap GB, capped at 2048; a 4 GiB heap gives 1280.
        int size = doclistBufferSize.get();
        if (size < 0) {
            size = getInt("ydb.realtime.doclist.buffsize", (int) Math.min(256 + 256 * RamTotalForGb(), 1024 * 2));
            doclistBufferSize.set(size);
        }
        return size;
    }

    public int RealTimeDoclistBufferMB() {
        int sizebt = doclistBufferbytes.get();
        if (sizebt < 0) {
            // The heap-derived multiplier is truncated to a whole number of MiB, at most 2. An 8
            // GiB heap gives 0.2 + 0.2 * 8 = 1.8, truncated to 1, or 1048576 bytes.
            sizebt = getInt("ydb.realtime.doclist.buffbyte", 1024 * 1024 * (int) Math.min((0.2D + 0.2D * RamTotalForGb()), 2D));
            doclistBufferbytes.set(sizebt);
        }
        return sizebt;
    }

    public int PendingDoclistPral() {
        // Configured values above 3 are clamped down to 3.
        return Math.min(getInt("ydb.realtime.doclist.pending.thread.pral", 3), 3);
    }


    public int RealTimeMergerOneTimelen() {
        //30分钟，刷一次
        return getInt("ydb.realtime.index.mergerone.timeslen.secs", 60 * 30);
    }

    public int RealTimeMergerOnehourbegin() {
        //半夜1点开始合并
        return getInt("ydb.realtime.index.mergerone.hourbegin", 1);
    }


    public int RealTimeMergerOnehourend() {
        //晚上十一点结束合并
        return getInt("ydb.realtime.index.mergerone.hourend", 23);
    }


    public int MaybeRepCheckCacheSize() {
        return getInt("ydb.realtime.repeat.size", 0);
    }


    public long logSyncIntervel() {
        return getLong("ydb.realtime.binlog.sync.intervel", 4096);
    }

    public long logKafkaCommitIntervel() {
        // Defaults chain: with the sync interval at 4096, the commit interval is 3072 and the
        // total interval is 5 times that, 15360.
        return getLong("ydb.realtime.kafka.commit.intervel", (logSyncIntervel() * 3 / 4));
    }

    public long logKafkaCommitTotalIntervel() {
        return getLong("ydb.realtime.kafka.commit.total.intervel", logKafkaCommitIntervel() * 5);
    }

    public long mergerMaxFileSize(boolean isfinal) {
        if (isfinal) {
            // The final-merge limit defaults to three times the ordinary limit: 3 GiB when the
            // ordinary limit is its 1 GiB default.
            return getLong("ydb.realtime.index.final.maxfilesize", 3 * getLong("ydb.realtime.index.maxfilesize", 1024 * 1024 * 1024L));
        } else {
            return getLong("ydb.realtime.index.maxfilesize", 1024 * 1024 * 1024L);
        }
    }


    public long mergerMaxFileMinpercent() {
        return getLong("ydb.realtime.index.livedocid.minpercent", 90);
    }

    public boolean mergerCheckLive() {
        Object ob = getStormconf().get("ydb.realtime.index.livedocid.check");
        if (ob == null) {
            return true;
        } else {
            return String.valueOf(ob).toLowerCase().equals("yes") || String.valueOf(ob).toLowerCase().equals("true");
        }
    }

    public long SQLFileCleanTsCheckInterview() {
        return getLong("ydb.sql.log.clean.check.interview", 3);
    }

    public long SQLDataCleanTs() {
        return getLong("ydb.syslog.clean.ts", 3600L * 24 * 3 * 1000);
    }

    public long SQLFileCleanTs() {
        return getLong("ydb.sql.log.clean.ts", 3600L * 24 * 1000);
    }


    public long logRollTimelen() {
        return getLong("ydb.realtime.binlog.roll.timelen.ms", 120000);
    }

    public long logSyncTimelen() {
        return getLong("ydb.realtime.binlog.timeout.sync.ms", 10000);
    }

    public long logkafkaSyncTimelen() {
        return getLong("ydb.realtime.kafka.timeout.sync.ms", 5000);
    }

    public long logkafkaRebalanceTimelen() {
        return getLong("ydb.realtime.kafka.timeout.rebalance.ms", 600000);
    }

    public long YdbThreadPoolThreadClean() {
        return getLong("ydb.pool.thread.local.clean.secs", 3600 * 6);
    }

    public long YdbDocvaluesThreadLocalClean() {
        return getLong("ydb.doc.values.thread.local.clean.secs", 60);
    }

    public long YdbSparkThreadLocalClean() {
        return getLong("ydb.spark.something.thread.local.clean.secs", 60);
    }

    public int LuceneMergerPoos() {
        return getInt("ydb.thread.lucene.merger.threads", 16);
    }

    public int LuceneMergerRetry() {
        return getInt("ydb.thread.lucene.merger.retry", 8);
    }

    public int LuceneMergerMinTimeout() {
        return getInt("ydb.thread.lucene.min.timeout", 3600);
    }

    public int LuceneMergerTimeoutPerGb() {
        return getInt("ydb.thread.lucene.timeout.pergb", 3600 * 2);
    }

    public int LuceneMergerTimeoutPer100w() {
        return getInt("ydb.thread.lucene.timeout.per100w", 60);
    }

    public int RealTimeDelete() {
        //20分钟执行一次
        return getInt("ydb.realtime.index.lazydelete.timelen.secs", 60 * 20);
    }

    public int RealTimeDeleteRam() {
        return getInt("ydb.realtime.index.ram.lazydelete.timelen.secs", 4000);
    }

    public int RealTimeDeleteForRam() {
        return getInt("ydb.realtime.index.purgerreader.timelen.secs", 4000);
    }

    public int RealTimeMaxIndexCountBuffer() {
        return getInt("ydb.realtime.buffer.maxcount", 128);
    }

    public int RealTimeMergeFactorBuffer() {
        return getInt("ydb.realtime.buffer.merger.factor", 32);
    }

    private int RealTimeMaxIndexCount() {
        return getInt("ydb.realtime.index.maxcount", 32);
    }

    public int RealTimeMaxIndexCountDiskConf(StoreType type) {
        // Stores other than ydb may override this with the hivemode key, which itself falls back
        // to the general disk count.
        int conf = getInt("ydb.realtime.index.disk.maxcount", RealTimeMaxIndexCount());
        if (!type.equals(StoreType.ydb)) {
            conf = getInt("ydb.realtime.index.disk.hivemode.maxcount", conf);
        }
        return conf;
    }


    public int RealTimeMaxRamIndexCountDisk() {
        return getInt("ydb.realtime.ram.ram.maxcount", RealTimeMaxIndexCount());
    }


    private int RealTimeMergeFactor() {
        return getInt("ydb.realtime.index.merger.factor", 6);
    }

    public int RealTimeMergeFactorDisk() {
        return getInt("ydb.realtime.index.disk.merger.factor", RealTimeMergeFactor());
    }

    public int RealTimeMergeFactorRam() {
        return getInt("ydb.realtime.ram.merger.factor", 16);
    }

    public int RealTimeMergeFactorOne() {
        return getInt("ydb.realtime.index.merger.final.factor", RealTimeMergeFactor());
    }

    public int RealTimeMergefinalcountConf(StoreType type, long spanMs) {
        // For ydb stores the result depends on the span: spans up to one merge period, 1800 s by
        // default, allow the full disk count. Longer spans subtract one merge factor per started
        // period of change days, never going below the basic count.
        int basic = getInt("ydb.realtime.index.merger.final.maxcount", 2);
        int conf = basic;
        if (!type.equals(StoreType.ydb)) {
            conf = getInt("ydb.realtime.index.merger.final.hivemode.maxcount", conf);
        } else {
            int m = RealTimeMaxIndexCountDiskConf(type);
            if (spanMs <= 1000L * RealTimeMergerOneTimelen()) {
                conf = m;
            } else {
                // With the defaults of 32, a factor of 6 and 3 days: a one-day span gives 32 - 6 =
                // 26. A 7-day span gives 32 - 3 * 6 = 14. A 30-day span gives max(2, -34) = 2.
                conf = Math.max(conf, m - (1 + (int) (spanMs / (1000L * 3600 * 24 * RealTimeMergerOneTimelenDays()))) * RealTimeMergeFactorOne());
            }
        }
        return conf;
    }


    public int RealTimeMergerOneTimelenDays() {
        return getInt("ydb.realtime.index.mergerone.change.days", 3);
    }


    public long RealTimeBufferSize() {
        // Unlike the reader-cache sizes, these results stay in bytes. The percent scales the 1%
        // unit after the buffersize divisor: 0.5 for buffers, 2 for ram.
        double ramsize = getDouble("ydb.realtime.buffer.ram.writepartion.each.percent", 0.5);
        //也是double的
        return (long) ((double) (bufferSizeDiv() * ramsize));
    }

    public long RealTimeRamSize() {
        double ramsize = getDouble("ydb.realtime.ram.ram.writepartion.each.percent", 2);
        //也是double的
        return (long) ((double) (bufferSizeDiv() * ramsize));
    }


    public int getInvertThreads2() {
        int biff = 32;
        // Default is 64 plus 32 per heap GB, capped at 256 extra. A 4 GiB heap gives 192 request
        // threads.
        int more = 64 + (int) Math.min(biff * RamTotalForGb(), 256);
        return getInt("ydb.request.threads", more);
    }

    public int getInvertThreadsPerSegments() {
        return getInt("ydb.threads.per.request.segment.min", 8);
    }

    public int getInvertThreadsPerIndex() {
        return getInt("ydb.threads.per.request.index", 8);
    }


    public int SyslOGThread() {
        return getInt("ydb.syslog.sender.thread", 3);
    }

    public int MaxPoolsCount() {
        //一次查询最多6个表并发
        return getInt("ydb.threads.index.pool.count", 6);
    }

    public int MaxSegmentsPoolsCount() {
        return getInt("ydb.threads.segment.pool.count", 8);
    }

    public int getInvertya100SegmetnsThreads() {
        //ya100 线程池
        return getInt("ydb.ya100.threads", 8);
    }

    public int getInvertThreadsRate() {
        // Chains to ydb.threads.div.persistent, default 3. The segments rate below chains to this
        // one in turn.
        return getInt("ydb.request.threads.div.persistent", getThreadsRate());
    }

    public int getInvertThreadsSetmentsRate() {
        return getInt("ydb.segments.threads.div.persistent", getInvertThreadsRate());
    }

    public boolean isUsedSchedule() {
        return getString("ya100.isuse.spark.schedule", "true").toLowerCase().equals("true");
    }

    public boolean isCheckException() {
        return getString("ydb.partions.check.throw.exception", "true").toLowerCase().equals("true");
    }

    public boolean isCheckGcOOM() {
        return getString("ydb.service.ischeck.gc.oom", "true").toLowerCase().equals("true");
    }

    public boolean isCheckShardMiss() {
        return getString("ydb.service.ischeck.shard.miss", "true").toLowerCase().equals("true");
    }

    public boolean isCheckSqlMiss() {
        return getString("ydb.service.ischeck.sql.miss", "true").toLowerCase().equals("true");
    }


    public boolean isCheckSocketLiveMiss() {
        return getString("ydb.service.ischeck.socket.live.exit.miss", "true").toLowerCase().equals("true");
    }

    public int SQLCheckDieSecs() {
        return getInt("ydb.service.check.sql.die.ts", 3600 * 48);
    }

    public boolean ISprintBlockRead() {
        return getString("ydb.debug.print.block.read", "false").toLowerCase().equals("true");
    }

    public boolean isVersion110Format() {
        return getString("ydb.version110.format", "false").toLowerCase().equals("true");
    }

    public boolean kafkaRebalancCommit() {
        return getString("kafka.rebalancing.commit", "true").toLowerCase().equals("true");
    }

    public boolean kafkaReadTimeoutCommit() {
        return getString("kafka.readtimout.commit", "true").toLowerCase().equals("true");
    }

    public int getHttpThreads() {
        return getInt("ydb.request.http.threads", 8);
    }

    public int getfinalizeThreads() {
        return getInt("ydb.finalize.http.threads", 8);
    }

    public int recoverWait1() {
        return getInt("ydb.binlog.recover.wait.stage1.secs", 30);
    }

    public boolean recoverTimeoutError() {
        return getString("ydb.binlog.recover.wait.timeout.exception", "true").toLowerCase().equals("true");
    }

    public String more_zookeeper_ydb_root() {
        return getString("ydb.more.zookeeper.root", "/zalsaza/ydb_more_dlck");
    }

    public String more_zookeeper_ydb_zk() {
        // With no explicit connection string, it falls back to the Storm ZooKeeper servers built
        // by getZookeeperConnstr.
        return getString("ydb.more.zookeeper.str", getZookeeperConnstr());
    }


    public String getZookeeperConnstr() {
        Map map = getStormMap();
        List<String> servers = null;
        Object serverss = map.get(Config.STORM_ZOOKEEPER_SERVERS);
        // The server setting may be one comma-separated string or a list; both are turned into a
        // list of host names.
        if (serverss instanceof String) {
            servers = Arrays.asList(String.valueOf(serverss).split(","));
        } else {
            servers = (List) serverss;
        }

        Object port = map.get(Config.STORM_ZOOKEEPER_PORT);
        List<String> serverx = new ArrayList<>();
        // Appends the single configured port to every host, so h1,h2 with port 2181 becomes
        // h1:2181,h2:2181.
        for (String zk : servers) {
            serverx.add(zk + ":" + Storm_Utils.getInt(port));
        }
        return StringUtils.join(serverx, ",");
    }

    public int recoverWait2() {
        return getInt("ydb.binlog.recover.wait.secs", 30);
    }

    public int getTimeCacheThreads() {
        return getInt("ydb.time.cache.timeout.threads", 8);
    }

    public int getHttpThreadsMerger() {
        return getInt("ydb.request.http.merger.threads", 8);
    }

    public int getThreadsRate() {
        return getInt("ydb.threads.div.persistent", 3);
    }


    public int ydbRequestSplitCount() {
        return getInt("ydb.request.split", 1);
    }

    public int ydbRequestSplitSize() {
        return getInt("ydb.request.split.size", 12);
    }

    public int getAsyncThreads() {
        return getInt("ydb.async.threads", 8);
    }


    public int getDirectory_queuesize() {
        return getInt("ydb.priority.index.queuesize", 1024 * 2);
    }

    public int getDirectory_threadshigh() {
        return getInt("ydb.priority.index.high.threads", 12);
    }

    public int getLuceneMgerger_pro() {
        return getInt("ydb.lucene.index.merger.threads.pro", 4);
    }


    public long getNonSchedulePrority() {
        return getLong("ydb.priority.index.poolprority.nonschedule", 40000);
    }


    public long getRamSchedulePrority() {
        return getLong("ydb.priority.index.poolprority.ramschedule", 60000);
    }

    public boolean ISpriorityForbidNull() {
        Object ret = getStormconf().get("ydb.priority.index.poolprority.forbid.usednull");
        if (ret == null) {
            return false;
        } else {
            return String.valueOf(ret).toLowerCase().equals("true");
        }
    }

    public long getDirectory_prority(String role, String poolname, long goalPrority) {
        // goalPrority is not consulted; the result depends only on role and pool.
        return getDirectory_prority(role, poolname);
    }

    public HashMap<Long, String> getProrityMap() {
        // Keyed by priority value with labels such as 30010@ram_read. Two roles that share a value
        // keep only the later label; with the defaults, all twelve values differ.
        HashMap<Long, String> maps = new HashMap<Long, String>();
        {
            long prority = getDirectory_prority("ram_read", "default");
            maps.put(prority, prority + "@ram_read");
        }

        {
            long prority = getDirectory_prority("disk_read", "default");
            maps.put(prority, prority + "@disk_read");
        }

        {
            long prority = getDirectory_prority("ram2disk_write", "default");
            maps.put(prority, prority + "@ram2disk_write");
        }

        {
            long prority = getDirectory_prority("ram_write", "default");
            maps.put(prority, prority + "@ram_write");
        }

        {
            long prority = getDirectory_prority("buffer_write", "default");
            maps.put(prority, prority + "@buffer_write");
        }

        {
            long prority = getDirectory_prority("doclist_write", "default");
            maps.put(prority, prority + "@doclist_write");
        }


        {
            long prority = getDirectory_prority("buffer_read", "default");
            maps.put(prority, prority + "@buffer_read");
        }
        {
            long prority = getDirectory_prority("doclist_read", "default");
            maps.put(prority, prority + "@doclist_read");
        }

        {
            long prority = getDirectory_prority("disk_write", "default");
            maps.put(prority, prority + "@disk_write");
        }

        {
            long prority = getDirectory_prority("final_write", "default");
            maps.put(prority, prority + "@final_write");
        }


        {
            long prority = getDirectory_prority("lazy_write", "default");
            maps.put(prority, prority + "@lazy_write");
        }

        {
            long prority = getDirectory_prority("default", "default");
            maps.put(prority, prority + "@default");
        }

        return maps;
    }


    /**
     * Each role tries three keys in order: pool plus role, then pool default, then default pool
     * plus role, then a per-role constant. For pool default and role disk_read, the keys are
     * ydb.priority.index.default.disk_read.prority, then
     * ydb.priority.index.default.default.prority, then 30020.
     */
    private long getDirectory_prority(String role, String poolname) {
        if (role.equals("ram_read")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 30010L)));
        }
        if (role.equals("disk_read")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 30020L)));
        }
        if (role.equals("ram_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 51020L)));
        }
        if (role.equals("buffer_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 51030L)));
        }
        //doclist写
        if (role.equals("doclist_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 51040L)));
        }

        if (role.equals("buffer_read")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 53010L)));
        }

        if (role.equals("doclist_read")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 53020L)));
        }
        if (role.equals("ram2disk_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 70000L)));
        }
        if (role.equals("disk_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 80000L)));
        }

        if (role.equals("final_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 90000L)));
        }

        if (role.equals("lazy_write")) {
            return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", 30030L)));
        }

        // Roles not listed above get one more fallback, the default.default key, before the
        // constant 55000.
        return getLong("ydb.priority.index." + poolname + "." + role + ".prority", getLong("ydb.priority.index." + poolname + ".default.prority", getLong("ydb.priority.index.default." + role + ".prority", getLong("ydb.priority.index.default.default.prority", 55000L))));

    }


    public long getDirectory_scheduletimeoutsecs() {
        return getLong("ydb.priority.index.tasktimeout.secs", 3600 * 24 * 1);
    }

    public int flushdoclistPral() {
        return getInt("ydb.realtime.doclist.flush.process.threads", 4);
    }

    public int threadpools_binlog() {
        return getInt("ydb.realtime.threadpools.threads.binlog.recover", 4);
    }

    public int threadpools_maybeflush() {
        return getInt("ydb.realtime.threadpools.threads.maybe.doclistflush", 4);
    }

    public int threadpools_commtertobuffer() {
        return getInt("ydb.realtime.threadpools.threads.committer.tobuffer", 4);
    }

    public int threadpools_commtertodisk() {
        return getInt("ydb.realtime.threadpools.threads.committer.todisk", 4);
    }

    public int threadpools_commtertomergerone() {
        return getInt("ydb.realtime.threadpools.threads.committer.mergerone", 3);
    }


    public int threadpools_sqlcommand() {
        return getInt("ydb.realtime.threadpools.threads.committer.sqlcommand", 3);
    }

    public int getCrcCacheTimeoutSecs() {
        return getInt("ydb.selecttopn.crccache.timeout", 60 * 20);
    }

    public Integer ShardMaxGroups() {
        // Default is the cross-group limit (10010 unless set) plus 10240 per heap GB, capped at
        // 102400. A 4 GiB heap gives 50970.
        return getInt("ydb.groupby.topmaps.maxgroups", defaultCrossMaxLimit() + (int) Math.min(1024 * 10 * RamTotalForGb(), 1024 * 100));
    }

    public Integer docValuesMaxOrd() {
        return getInt("ydb.docvalues.max.ords", 128 + (int) Math.min(128 * RamTotalForGb(), 1024 * 40));
    }

    public String GroupJoinString() {
        return "@";
    }

    public String GroupJoinTagString() {
        return "m";
    }

    public Integer defaultCrossMaxLimit() {
        return getInt("ydb.groupby.maxgroups", 10000 + 10);
    }

    public Integer PreRefetch() {
        return getInt("ydb.prerefetch.rows", 50);
    }

    /**
     * An absent key yields the default. A present value is parsed from its string form, so text
     * that is not a plain integer, such as 10.0, throws NumberFormatException instead of falling
     * back.
     */
    public int getInt(String key, int defaval) {
        Object v = getStormconf().get(key);
        int getfianl = 0;
        if (v == null) {
            getfianl = defaval;
        } else {
            getfianl = Integer.parseInt(String.valueOf(v));
        }
        return getfianl;
    }

    /**
     * Accepts any text that Double.parseDouble accepts; the percent getters rely on this for
     * fractional values such as 0.5.
     */
    public double getDouble(String key, double defaval) {
        Object v = getStormconf().get(key);
        double getfianl = 0;
        if (v == null) {
            getfianl = defaval;
        } else {
            getfianl = Double.parseDouble(String.valueOf(v));
        }
        return getfianl;
    }

    /**
     * Any non-null value is returned through String.valueOf, so numbers and booleans from yaml
     * come back as their text.
     */
    public String getString(String key, String defaval) {
        Object v = getStormconf().get(key);
        String getfianl = "";
        if (v == null) {
            getfianl = defaval;
        } else {
            getfianl = String.valueOf(v);
        }
        return getfianl;
    }

    /**
     * Same rules as getInt but for long values, which the millisecond and byte-size settings need
     * beyond the int range.
     */
    public long getLong(String key, long defaval) {
        Object v = getStormconf().get(key);
        long getfianl = 0;
        if (v == null) {
            getfianl = defaval;
        } else {
            getfianl = Long.parseLong(String.valueOf(v));
        }
        return getfianl;
    }


}
