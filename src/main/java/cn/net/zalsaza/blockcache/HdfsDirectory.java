/*
 * Maps each file name to a Path under the directory path and turns Lucene calls into FileSystem
 * calls. Writes go through an OutputStreamIndexOutput over a created stream. Reads go through an
 * HdfsInput over an HdfsBlockSource that opens the file. Every operation except sync and close
 * first calls ensureOpen, so once close has cleared isOpen, later calls fail.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.OutputStreamIndexOutput;
import org.apache.solr.store.blockcache.CustomBufferedIndexInput;

/**
 * Lucene directory over one HDFS path on a given FileSystem, without caching; the path is created
 * if missing, and the FileSystem is left open on close.
 */
public class HdfsDirectory extends BaseDirectory {

  private final Path path;
  private final FileSystem fileSystem;
  private final int bufferSize;

  @SneakyThrows
  public HdfsDirectory(Path path, LockFactory lockFactory, Configuration configuration, FileSystem fileSystem) {
    super(lockFactory);
    this.path = path;
    this.fileSystem = fileSystem;
    // Read once from config and used for both the output streams and the input buffers.
    this.bufferSize = UniqConfig.INSTANCE().BufferSize();
    if (!fileSystem.exists(path)) {
      fileSystem.mkdirs(path);
    }
  }

  public FileSystem getFileSystem() {
    return fileSystem;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public Path getPath() {
    return path;
  }

  /** An existing file of that name is overwritten. */
  @Override
  @SneakyThrows
  public IndexOutput createOutput(String name, IOContext context) {
    ensureOpen();
    Path file = new Path(path, name);
    return new OutputStreamIndexOutput("HdfsOutput(path=\"" + file + "\")",
        fileSystem.create(file, true, bufferSize), bufferSize);
  }

  @Override
  public IndexInput openInput(String name, IOContext context) throws IOException {
    ensureOpen();
    // The source is opened here, so a missing file fails at openInput; the returned input owns it
    // and closes it.
    return new HdfsInput(name, new HdfsBlockSource(fileSystem, new Path(path, name), bufferSize), bufferSize);
  }

  @Override
  @SneakyThrows
  public void deleteFile(String name) {
    ensureOpen();
    // The boolean result of delete is not checked, so a file that is already gone raises no error.
    fileSystem.delete(new Path(path, name), false);
  }

  @Override
  public void renameFile(String source, String dest) throws IOException {
    ensureOpen();
    // FileSystem.rename reports failure by returning false, so that result is turned into an
    // IOException here.
    if (!fileSystem.rename(new Path(path, source), new Path(path, dest))) {
      throw new IOException("rename " + source + " to " + dest + " failed in " + path);
    }
  }

  @Override
  public long fileLength(String name) throws IOException {
    ensureOpen();
    return fileSystem.getFileStatus(new Path(path, name)).getLen();
  }

  @Override
  @SneakyThrows
  public String[] listAll() {
    ensureOpen();
    // Lists only the direct children of path and keeps the last component of each name.
    FileStatus[] statuses = fileSystem.listStatus(path);
    String[] names = new String[statuses.length];
    for (int i = 0; i < statuses.length; i++) {
      names[i] = statuses[i].getPath().getName();
    }
    return names;
  }

  /** Data is durable once an output is closed, so there is nothing more to sync. */
  @Override
  public void sync(Collection<String> names) {
  }

  @Override
  public void close() {
    isOpen = false;
  }

  /** Buffered reads of one file; clones share the parent's source, which only the parent closes. */
  static class HdfsInput extends CustomBufferedIndexInput {
    private final BlockSource source;
    private boolean cloned = false;

    HdfsInput(String name, BlockSource source, int bufferSize) {
      super(name, bufferSize);
      this.source = source;
    }

    @Override
    protected void readInternal(byte[] b, int off, int len) {
      // Reads from getFilePointer() with a positional read, so the stream keeps no position of its
      // own.
      source.readAt(getFilePointer(), b, off, len);
    }

    @Override
    protected void seekInternal(long pos) {
    }

    @Override
    protected void closeInternal() {
      if (!cloned) {
        source.close();
      }
    }

    @Override
    public long length() {
      // The length comes from the file status taken when the source was opened.
      return source.getLength();
    }

    @Override
    public IndexInput clone() {
      HdfsInput clone = (HdfsInput) super.clone();
      // super.clone copies the source reference, so the copy must not close it; a clone of a clone
      // stays marked.
      clone.cloned = true;
      return clone;
    }
  }
}
