/*
 * Abstract base that forwards each listed directory call, including the cache scope and opening a
 * scoped directory, straight to a wrapped BlockDirectoryBase. Subclasses override only the calls
 * they change. The lock factory goes to this instance's own superclass constructor rather than to
 * the delegate.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockFactory;

/**
 * Forwards all directory operations to another {@link BlockDirectoryBase}.
 */

public abstract class DirectoryDelegate extends BlockDirectoryBase
{

  /**
   * The wrapped directory is package-visible and not final, so same-package code can reassign it
   * after construction.
   */
  BlockDirectoryBase delegate;

  protected DirectoryDelegate(BlockDirectoryBase delegate, LockFactory lockFactory)
  {
    super(lockFactory);
    this.delegate = delegate;
  }

  @Override
  public CacheScope getIoContext()
  {
    return delegate.getIoContext();
  }

  @Override
  public Directory openDirectory(CacheScope context)
  {
    return delegate.openDirectory(context);
  }

  @Override
  public String[] listAll()
  {
    return delegate.listAll();
  }

  @Override
  public void deleteFile(String name)
  {
    delegate.deleteFile(name);
  }

  @Override
  public long fileLength(String name)
  {
    return delegate.fileLength(name);
  }

  @Override
  public void sync(Collection<String> names)
  {
    delegate.sync(names);
  }

  @Override
  public void renameFile(String source, String dest) throws IOException
  {
    delegate.renameFile(source, dest);
  }

  @Override
  public void close()
  {
    // Closing this directory also closes the wrapped one.
    delegate.close();
  }
}
