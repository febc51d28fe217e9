package cn.net.zalsaza.blockcache;

import java.io.BufferedOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Writes a new HDFS file through a buffer of the given size; an existing file is replaced.
 */
public class BufferedHdfsWriter {

  private final BufferedOutputStream out;

  public BufferedHdfsWriter(FileSystem fs, Path path, int bufferSize) throws IOException {
    // The same size serves as the HDFS write buffer and the local buffer; true replaces an
    // existing file.
    this.out = new BufferedOutputStream(fs.create(path, true, bufferSize), bufferSize);
  }

  public void writeBytes(byte[] bytes, int len) throws IOException {
    out.write(bytes, 0, len);
  }

  public void close() throws IOException {
    out.close();
  }
}
