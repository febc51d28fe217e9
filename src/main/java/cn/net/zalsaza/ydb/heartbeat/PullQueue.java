package cn.net.zalsaza.ydb.heartbeat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.SneakyThrows;

/**
 * A deque that refills itself from a source when it runs empty.
 */
public class PullQueue {

  /**
   * The source of a refill; one call may hand back any number of items, which are queued in the
   * order returned.
   */
  public static interface AsyncGet<T> {
    public ArrayList<T> get() throws IOException;
  }

  /**
   * Takes the head of queue; when queue is empty it is first refilled with everything get returns.
   * Null when the refill brings nothing. An IOException from get reaches the caller unchanged.
   */
  @SneakyThrows
  public static <T> T pollGet(LinkedBlockingDeque<T> queue, AsyncGet<T> get) {
    T rtn = queue.poll();
    if (rtn == null) {
      // A refill happens only when the queue was empty, so get runs at most once per call; an
      // empty list leaves the result null.
      queue.addAll(get.get());
      rtn = queue.poll();
    }
    return rtn;
  }
}
