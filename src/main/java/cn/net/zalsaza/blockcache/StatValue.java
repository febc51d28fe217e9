package cn.net.zalsaza.blockcache;

/**
 * Last liveness record of an executor: the heartbeat sequence, the refresh version it was made in
 * and the time it was made.
 */
public class StatValue {
  /**
   * All three are final, so a newer heartbeat means a new StatValue, not an update of this one.
   */
  public final long seq;
  public final long version;
  public final long timestamp;

  public StatValue(long seq, long version, long timestamp) {
    this.seq = seq;
    this.version = version;
    this.timestamp = timestamp;
  }

  @Override
  public String toString() {
    return "[seq:" + seq + ", version:" + version + ", ts:" + timestamp + "]";
  }
}
