/*
 * A value key that names a block by directory, file name and block index. equals and hashCode
 * compare all three fields and accept a null directory or file name, so equal keys hash alike and
 * can index hash maps.
 */
package cn.net.zalsaza.blockcache;

public class BlockKey {

  private long index;
  
  @Override
  public String toString() {
      return "BlockKey [index=" + index + ", filename=" + filename + ", dir="
              + dir + "]";
  }

  @Override
  public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((dir == null) ? 0 : dir.hashCode());
      result = prime * result
              + ((filename == null) ? 0 : filename.hashCode());
      // The long index is folded into an int by xor of its high and low 32 bits, as Long.hashCode
      // does.
      result = prime * result + (int) (index ^ (index >>> 32));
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
      BlockKey other = (BlockKey) obj;
      if (dir == null) {
          if (other.dir != null)
              return false;
      } else if (!dir.equals(other.dir))
          return false;
      if (filename == null) {
          if (other.filename != null)
              return false;
      } else if (!filename.equals(other.filename))
          return false;
      if (index != other.index)
          return false;
      return true;
  }

  private String filename ="";

  private String dir;

  public BlockKey(String directory,String filename, long i) {
      
      this.index = i;
      this.filename = filename;
      this.dir=directory;
  }





};
