/*
 * Cleanup step throttled to at most once an hour. It runs a Spark SQL query through
 * SparkSqlRunner. The query counts y_system_log rows in the default partition that carry the ydbkv
 * flag "ydb.delete.query:true" and whose log_time is not after a configured cutoff. main only
 * prints the result of a pattern match.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.SparkSqlRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SqlDataCleaner {
    private static Logger LOG = Logger.getLogger("SqlDataCleaner");

    public static void main(String[] args) {
        System.out.println(StringUtils.matchall("ff891708-1bb6-4fc9-aebf-97f67bf16277_resources", ".*[^-]+-[^-]+-[^-]+-[^-]+-[^-]+.*_resources"));
    }

    /**
     * Starts at class-load time, so the first query runs only after an hour has passed.
     */
    static AtomicLong choose = new AtomicLong(System.currentTimeMillis());

    public static void clean() {
        // 3600000 ms is one hour. Calls inside that window return without doing anything.
        if (System.currentTimeMillis() - choose.get() < 3600000)
            return;
        
        choose.set(System.currentTimeMillis()); // 60分钟
        try {
            // The cutoff is now minus SQLDataCleanTs, treated as milliseconds. It is formatted as
            // yyyyMMddHHmmss and compared with log_time inside the query.
            long ts = System.currentTimeMillis() - UniqConfig.INSTANCE().SQLDataCleanTs();
            String YMD_HMS = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(ts));
            SparkSqlRunner.executeSql(false, "select count(r[0]) as cnt from  ydb where YSQL('from'," 
            + "'select count(*) from y_system_log where ydbpartion=\"ydb_default_partion\" "
            + "and log_time<=\""
            + YMD_HMS + "\""
            + "  and  ydbkv=\"ydb.delete.query:true\"  "
            + "','segment')  "
            + "limit 10"
            ,System.currentTimeMillis());
            
        } catch (Throwable e) {
            // Failures are reported and logged rather than thrown, so callers are not interrupted.
            HeartBeatRunTimeWarnExceptions.reportException("sqlclean", e);
            LOG.error("clean", e);
        }

    }

}
