/*
 * Returns the SparkEnv that is current for the thread running this Callable.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.Callable;

import org.apache.spark.SparkEnv;

final class SparkEnvTask implements Callable<Object> {
  @Override
  public Object call() {
    return SparkEnv.get();
  }
}
