/*
 * Holds an executor id, host and port, plus a display name built from them; compareTo, hashCode
 * and equals all work on those three fields only, with a null host allowed in each.
 */
package cn.net.zalsaza.blockcache;

/**
 * Key of one Spark executor's block manager: executor id, host and port. Sorts by id, then host,
 * then port.
 */
public class FieldKey implements Comparable<FieldKey> {
  public final int id;
  public final String host;
  public final int port;
  public final String name;

  public FieldKey(int id, String host, int port) {
    this.id = id;
    this.host = host;
    this.port = port;
    // Built once, e.g. id 3, host h1, port 7337 gives 3@h1:7337; only toString reads it, so it
    // plays no part in ordering or equality.
    this.name = id + "@" + host + ":" + port;
  }

  @Override
  public int compareTo(FieldKey o) {
    if (id != o.id) {
      return id < o.id ? -1 : 1;
    }
    int c = String.valueOf(host).compareTo(String.valueOf(o.host));
    if (c != 0) {
      return c;
    }
    // Explicit comparison instead of subtraction, so ports of any sign cannot overflow the result.
    return port < o.port ? -1 : (port == o.port ? 0 : 1);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + id;
    result = prime * result + ((host == null) ? 0 : host.hashCode());
    result = prime * result + port;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FieldKey other = (FieldKey) obj;
    if (id != other.id || port != other.port)
      return false;
    if (host == null) {
      return other.host == null;
    }
    return host.equals(other.host);
  }

  @Override
  public String toString() {
    return "FieldKey [" + name + "]";
  }
}
