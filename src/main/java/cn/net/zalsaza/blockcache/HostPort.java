/*
 * Plain holder for a worker's address and process identity: five public mutable fields, filled by
 * the constructor and printed by toString.
 */
package cn.net.zalsaza.blockcache;

public class HostPort {

  public String localIp;
  public String localHost;
  public Integer port;
  public Integer execId;
  public String processId;

  /**
   * Arguments come as ip, host, port, processId, execId, with the last two in the opposite order
   * to toString's output.
   */
  public HostPort(String localip, String localhost, Integer port, String processId,
      Integer execId) {
    super();
    this.localIp = localip;
    this.localHost = localhost;
    this.port = port;
    this.processId = processId;
    this.execId = execId;
  }

  @Override
  public String toString() {
    return "HostPort [localip=" + localIp + ", localhost=" + localHost + ", port=" + port
        + ", execId=" + execId + ", processId=" + processId + "]";
  }


}
