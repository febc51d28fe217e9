/*
 * Hands out process-wide request ids from one lazily created EditLogTransId through its
 * incrementAndGet; hasAdd returns false for every error.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditLogTransId;

public class HeartBeatException {
  static EditLogTransId myTransactionId = null;
  static Object LCK = new Object();

  public static long GlobalReqId() {
    synchronized (LCK) {
      if (myTransactionId == null) {
        myTransactionId = new EditLogTransId();
      }
    }
    return myTransactionId.incrementAndGet();
  }

  public static boolean hasAdd(Throwable err) {
    return false;
  }
}
