/*
 * Cache key compared by array content through Arrays.equals and Arrays.hashCode; the array is
 * stored as given, so changing it after use as a key breaks lookups.
 */
package cn.net.zalsaza.blockcache;

import java.util.Arrays;

public class LongArrayKey {
  
  long [] parts;
  
  @Override
  public int hashCode() {
      return Arrays.hashCode(parts);
  }
  @Override
  public boolean equals(Object obj) {
      if (this == obj)
          return true;

      LongArrayKey other = (LongArrayKey) obj;
      if (!Arrays.equals(parts, other.parts))
          return false;
      return true;
  }
  
  public LongArrayKey(long[] parts){
      this.parts=parts;
  }
  
  
};
