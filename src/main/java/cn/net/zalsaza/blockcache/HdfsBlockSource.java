package cn.net.zalsaza.blockcache;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * One open HDFS file read at given positions; the block cache fills its misses from here.
 */
public class HdfsBlockSource implements BlockSource {

  /**
   * One counter shared by every source in the JVM.
   */
  private static final AtomicInteger openFiles = new AtomicInteger(0);

  /** Number of HDFS files currently open for reading. */
  public static int fileCount() {
    return openFiles.get();
  }

  private final int bufferSize;
  private final long length;
  private final long fileId;
  private final FSDataInputStream in;
  private final AtomicBoolean closed = new AtomicBoolean(false);

  @SneakyThrows
  public HdfsBlockSource(FileSystem fs, Path path, int bufferSize) {
    this.bufferSize = bufferSize;
    // A missing file throws FileNotFoundException here, as Lucene expects from openInput.
    this.length = fs.getFileStatus(path).getLen();
    this.fileId = FileIds.idOf(path);
    this.in = fs.open(path, bufferSize);
    // Counted only after open succeeds, so a failed open leaves the count unchanged.
    openFiles.incrementAndGet();
  }

  @Override
  public long getLength() {
    return length;
  }

  /**
   * Positional reads leave the stream's own position alone, so clones sharing this source may
   * read at once.
   */
  @Override
  @SneakyThrows
  public void readAt(long pos, byte[] dest, int i, int fillLength) {
    // readFully fills all fillLength bytes or throws, EOFException when the file ends first.
    in.readFully(pos, dest, i, fillLength);
  }

  @Override
  public long getFileId() {
    return fileId;
  }

  @Override
  @SneakyThrows
  public void close() {
    // compareAndSet makes close idempotent, so the counter drops once even on repeated or
    // concurrent calls.
    if (closed.compareAndSet(false, true)) {
      openFiles.decrementAndGet();
      in.close();
    }
  }

  @Override
  public int getBufferSize() {
    return bufferSize;
  }
}
