/*
 * Starts the worker side inside a Spark executor. startWorker returns false when SparkEnv is
 * missing, when it runs on the driver or an executor with a non-positive id, or when the master
 * address is unknown. Otherwise it sends an HTTP GET to the master's /ya100execid for this
 * executor. A JSON reply that names the same executor with positive index and count initializes
 * config from SparkConf and starts RealTimeWorker. Both init methods share one lock and return
 * early once the initialized flag is set.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.YdbHttpMaster;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;

public class WorkerStarter {
  private static Logger logger = Logger.getLogger("WorkerStart");
  private static Object lock = new Object();
  /**
   * Set only by initFromHadoopConf; initFromSparkConf reads it but leaves it unchanged.
   */
  private static boolean initialized = false;

  public static void initFromHadoopConf(JobConf job) {
    synchronized (lock) {
      if (initialized == true)
        return;
      initialized = true;
      UniqConfig.initByHadoopConf(job);
      Ya100WorkerServer.getInstance();
    }
  }

  public static void initFromSparkConf(SparkConf conf) {
    synchronized (lock) {
      if (initialized == true)
        return;
      UniqConfig.initBySparkConf(conf);
      Ya100WorkerServer.getInstance();
    }
  }

  public static boolean startWorker() {
    logger.info("WorkerStart  start ");
    try {
      SparkEnv env = SparkHelper.getSparkEnv();
      if (env == null) {
        logger.info("WorkerStart SparkEnv.get:null continue");
        return false;
      }

      String execId = env.executorId();
      SparkConf conf = env.conf();
      if (execId == null || conf == null) {
        logger.info("WorkerStart execId:" + (execId == null) + ",conf:" + (conf == null)
            + " continue");
        return false;
      }
      // An id of "driver" stops here, and so does any non-empty id that parses to 0 or less; "0"
      // stops, while "3" goes on.
      int executorId = Utils.parseInt(execId);
      if (execId.equals("driver") || (executorId <= 0 && !execId.isEmpty())) {
        logger.info("WorkerStart driver exit" + env.executorId());
        return false;
      }

      logger.info("WorkerStart env.executorId():" + env.executorId());

      String ydb_work_heartbeat = YdbHttpMaster.get();
      if (ydb_work_heartbeat == null) {
        logger.info("WorkerStart get YdbWorkInfo==null:");
        return false;
      }
      logger.info("WorkerStart ydb_work_heartbeat:" + ydb_work_heartbeat);

      String httpIpPort = "http://" + ydb_work_heartbeat;

      String masterUrl = httpIpPort + "/ya100execid?execid=" + env.executorId();

      // A null reply means the master gave no answer, and the method returns false.
      String result = YdbSqlUtils.sendGet(masterUrl);
      if (result == null) {
        return false;
      }
      logger.info("WorkerStart http:result " + masterUrl + "\t" + result);
      // The reply must carry index, executers, cores and execId; a missing key throws
      // JSONException, which is caught below and ends in false.
      JSONObject json = new JSONObject(result.trim());
      int executerId = json.getInt("index");
      int totalExecuters = json.getInt("executers");
      int totalCores = json.getInt("cores");
      Object execid2 = json.get("execId");
      // execId is compared as an Object with the executor's String id, so {"execId":"3"} matches
      // executor "3" but a numeric 3 does not.
      if (execid2.equals(env.executorId()) == false || executerId <= 0 || totalExecuters <= 0) {
        return false;
      }
      initFromSparkConf(conf);
      RealTimeWorker.getInstance(totalExecuters, totalCores, String.valueOf(executerId), "log4j");
      logger.info("WorkerStart finished " + totalExecuters + "," + totalCores + ","
          + String.valueOf(executerId));
      return true;
    } catch (Throwable e) {
      logger.error("WorkerStartSparkEnv.get:", e);
    }
    return false;
  }
}
