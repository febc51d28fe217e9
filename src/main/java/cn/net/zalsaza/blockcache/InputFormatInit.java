/*
 * Static hooks that prepare a Hadoop job: prepareRecordReader registers the Spark adapter and
 * starts the worker from the job's conf, while configureJob also plans splits and records the
 * topology counts.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class InputFormatInit {

    private static Logger log = Logger.getLogger("InitInputformat");

    public static void prepareRecordReader(InputSplit split, JobConf job, Reporter reporter) {

        log.info("getRecordReader:" + split);
        SparkAdapter.registerSpark();
        WorkerStarter.initFromHadoopConf(job);

    }

    public static void configureJob(JobConf job, int index) throws IOException {

        SparkAdapter.registerSpark();

        YdbSqlUtils.initJobConf(job);


        SplitPlanner.configureJobConf(job);
        int numExecuter = SplitPlanner.getExecutorNum(job);
        int numCores = SplitPlanner.getCoreNum(job);
        // Task count is executors times cores, read after configureJobConf has run on the same
        // conf; e.g. 4 executors with 8 cores give 32 tasks.
        job.setInt("ydb.topoplgy.task.count", (numExecuter * numCores));
        job.setInt("ydb.topoplgy.worker.count", numExecuter);
        log.info("ya100  heartbeat execute numExecuter:" + numExecuter + ",numCores:" + numCores);

        UniqConfig.initByHadoopConf(job);
        JobConfigurer.configure(job, false);
    }

}
