/*
 * Holds a name paired with an array of path strings. equals and hashCode compare the array element
 * by element, so two pairs built from different arrays with equal strings are equal and hash
 * alike. The constructor stores the array as given, so changing its contents later changes the
 * pair's hash and equality.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class PathPair {
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(paths);
    result = prime * result + ((name == null) ? 0 : name.hashCode());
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
    PathPair other = (PathPair) obj;
    if (!Arrays.equals(paths, other.paths))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }

  String name;
  String[] paths;

  public String getName() {
    return name;
  }

  public String[] getPaths() {
    return paths;
  }

  public PathPair(String name, String[] paths) {
    super();
    this.name = name;
    this.paths = paths;
  }
}
