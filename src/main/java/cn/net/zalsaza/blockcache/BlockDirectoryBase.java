package cn.net.zalsaza.blockcache;

import java.util.Collection;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.LockFactory;

/**
 * Base of the block-cached directories: these operations throw no checked exception, so wrappers
 * can forward them bare; renameFile keeps its IOException.
 */
public abstract class BlockDirectoryBase extends BaseDirectory implements ScheduledDirectory {

  protected BlockDirectoryBase(LockFactory lockFactory) {
    super(lockFactory);
  }

  /**
   * These redeclarations drop Lucene's throws IOException, so an implementation must handle or
   * wrap its I/O errors itself.
   */
  @Override
  public abstract String[] listAll();

  @Override
  public abstract void deleteFile(String name);

  @Override
  public abstract long fileLength(String name);

  @Override
  public abstract void sync(Collection<String> names);

  @Override
  public abstract void close();
}
