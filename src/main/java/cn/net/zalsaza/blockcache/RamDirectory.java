package cn.net.zalsaza.blockcache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * In-memory directory of {@link RamFile}s; its inputs tell the cache manager of every buffer they
 * load under this directory's scope.
 */
public class RamDirectory extends BaseDirectory {

  /**
   * A concurrent map lets listAll, openInput and createOutput run at the same time without a
   * ConcurrentModificationException.
   */
  protected final Map<String, RamFile> fileMap = new ConcurrentHashMap<String, RamFile>();
  /** Bytes of all buffers of the files in this directory; RamFile adds to it. */
  protected final AtomicLong sizeInBytes = new AtomicLong();

  final BlockCacheManager cacheManager;
  final CacheScope cacheScope;

  /** Either may be null; a null manager is told nothing. */
  public RamDirectory(BlockCacheManager cacheManager, CacheScope cacheScope) {
    super(new SingleInstanceLockFactory());
    this.cacheManager = cacheManager;
    this.cacheScope = cacheScope;
  }

  @Override
  public final String[] listAll() {
    ensureOpen();
    Set<String> fileNames = fileMap.keySet();
    // The names are copied into a new array, so callers may change it without touching the map.
    return fileNames.toArray(new String[fileNames.size()]);
  }

  @Override
  public final long fileLength(String name) throws IOException {
    ensureOpen();
    RamFile file = fileMap.get(name);
    if (file == null) {
      throw new FileNotFoundException(name);
    }
    return file.getLength();
  }

  @Override
  public void deleteFile(String name) throws IOException {
    ensureOpen();
    RamFile file = fileMap.remove(name);
    if (file == null) {
      throw new FileNotFoundException(name);
    }
    // The file leaves the map and the directory total here. An input opened earlier still holds
    // its RamFile and can go on reading it.
    file.tracker = null;
    sizeInBytes.addAndGet(-file.ramBytesUsed());
  }

  /** A file created again under the same name replaces the old one and frees its bytes. */
  @Override
  public IndexOutput createOutput(String name, IOContext context) throws IOException {
    ensureOpen();
    RamFile file = new RamFile(this);
    RamFile existing = fileMap.remove(name);
    if (existing != null) {
      existing.tracker = null;
      sizeInBytes.addAndGet(-existing.ramBytesUsed());
    }
    fileMap.put(name, file);
    return new RamOutputStream(name, file);
  }

  /**
   * Files live only in memory, so there is nothing to sync.
   */
  @Override
  public void sync(Collection<String> names) {
  }

  @Override
  public void renameFile(String source, String dest) throws IOException {
    ensureOpen();
    RamFile file = fileMap.get(source);
    if (file == null) {
      throw new FileNotFoundException(source);
    }
    // dest is put before source is removed, so the file can always be found under at least one
    // name.
    fileMap.put(dest, file);
    fileMap.remove(source);
  }

  @Override
  public IndexInput openInput(String name, IOContext context) throws IOException {
    ensureOpen();
    RamFile file = fileMap.get(name);
    if (file == null) {
      throw new FileNotFoundException(name);
    }
    // Every input carries this directory's manager and scope, so the buffers it loads are reported
    // under that scope.
    return new RamInputStream(cacheManager, cacheScope, name, file);
  }

  @Override
  public void close() {
    // After close, ensureOpen makes the other methods here throw AlreadyClosedException.
    isOpen = false;
    fileMap.clear();
  }
}
