/*
 * Random-access file bytes, plus the file id used in block cache keys.
 */
package cn.net.zalsaza.blockcache;

public interface BlockSource {

  long getLength();

  void readAt(long pos, byte[] dest, int i, int fillLength);

  long getFileId();

  void close();

  int getBufferSize();

}
