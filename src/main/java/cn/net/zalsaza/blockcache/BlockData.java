/*
 * Holds one block's bytes; pinned is true for blocks BlockCacheOutput writes and false for blocks
 * BlockCacheInput loads.
 */
package cn.net.zalsaza.blockcache;

public class BlockData {  
  
  final boolean pinned;
  
  public final byte[] data;
  
  @Override
  public String toString() {
      return "blockData [buff=" + data.length+" ]";
              
  }

  public BlockData(int blockSize,boolean pinned) {

      this.data = new byte[blockSize];
      this.pinned=pinned;
  }
  
}
