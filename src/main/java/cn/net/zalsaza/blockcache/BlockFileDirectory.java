/*
 * A Lucene directory over an HDFS path. Files are written through HdfsDirectory wrapped in
 * BlockCacheOutput, and read through HdfsBlockSource wrapped in BlockCacheInput, so reads and
 * writes share one block cache. That cache is configured only by the first initCache call.
 * copyFrom from another such directory records a link from the new name to the source path instead
 * of copying the bytes; openInput, fileLength, listAll, deleteFile and renameFile all consult
 * those links. listAll and fileLength results are memoized in a static pool. The pool keys hold an
 * operation code, this instance's id and a version counter that the mutating methods bump, so any
 * change makes later calls compute afresh.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.SoftCachePool;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.SingleInstanceLockFactory;

public class BlockFileDirectory extends BlockDirectoryBase {
  final static Log logger=LogFactory.getLog(BlockFileDirectory.class);
  public static SoftCachePool cachePool=new SoftCachePool(8,10240,1200,"BlockFileDirectory");//全局cache
  private static AtomicLong instanceCounter=new AtomicLong(0);
  private static AtomicBoolean initialized=new AtomicBoolean(false);

  /**
   * Unique per instance, so two directories at equal versions never share memoized entries.
   */
  private AtomicLong instanceId=new AtomicLong(instanceCounter.incrementAndGet());
  private AtomicLong version=new AtomicLong(0);;

  public static synchronized void initCache( int cacheSize,int cacheBlockSize){ 

    // Only the first call configures CacheHolder; later calls keep the first sizes even if theirs
    // differ.
    if (initialized.get()) {
      return;
    }

    initialized.set(true);  
    CacheHolder.configure(cacheSize, cacheBlockSize);
    
  }
  
  /**
   * Maps a file name in this directory to a file path elsewhere whose bytes it stands for.
   */
  HashMap<String,Path> usedLinks=new HashMap<String,Path>();

  private boolean useLinks=true;
  public boolean isUseLinks() {
    return useLinks;
    }
  public void setUseLinks(boolean v) {
    useLinks=v;
    }

  public void addUsedLink(String k,Path p) {
    usedLinks.put(k, p);
    version.incrementAndGet();
  }

  @Override
  public void copyFrom(Directory from, String src, String dest,IOContext context) throws IOException {
 //对于copyFrom 相同的底层实现,不再实际做数据拷贝
    if (from instanceof BlockFileDirectory) {
    BlockFileDirectory dir=(BlockFileDirectory)from;
      
        // With links on, dest only records the source path; no bytes are copied, and addUsedLink
        // bumps the version.
        if (isUseLinks()) {
          
          //use links
          Path p=new Path(dir.getPathString(),src);
          logger.info( "used links dest:"+dest+",src:"+p);


          addUsedLink(dest,p);
          return;
          }
      
    } 
    super.copyFrom(from, src, dest,context);
    version.incrementAndGet();
  }
  
  public String getPathString() {
    return pathString;
  }


  @Override
  public CacheScope getIoContext() {
    return cacheScope;
  }

  public BlockFileDirectory(BlockCacheManager cacheManager,
      CacheScope cacheScope, Path path, Configuration cfg)
  {
    this(cacheManager,cacheScope, path,
         new SingleInstanceLockFactory(), cfg, HadoopUtil.getFs(cfg));
  }

  private BlockFileDirectory(BlockCacheManager cacheManager,
                             CacheScope cacheScope, Path path,LockFactory lockFactory, Configuration cfg,
                             FileSystem fs)
  {
    super(lockFactory);

    this.cacheManager = cacheManager;
    this.cacheScope =cacheScope;
    int cacheSize=UniqConfig.INSTANCE().CacheSize();
    int blockSize=UniqConfig.INSTANCE().blockSize();
    initCache(cacheSize,blockSize); 

    pathString =Utils.pathToString(path);
    hdfsDirectory = new HdfsDirectory(path, NoLockFactory.INSTANCE,cfg,fs);

  }

  @Override
  public Directory openDirectory(CacheScope scope) {
    return new DirectoryView(this, this, NoLockFactory.INSTANCE, this, scope);
  }

   
    public HdfsDirectory getHdfsDirectory() {
        return hdfsDirectory;
    }


    
    @Override
    public String toString() {
      return "[hdfsPath=" + pathString + "]";
    }
  

  final HdfsDirectory hdfsDirectory;

  final BlockCacheManager cacheManager;
  final CacheScope cacheScope;
 private String pathString;
  
  static long cacheTimeoutMs=10*60*1000 ; //10min
  @Override
  public String[] listAll() {
    try { 

          // Key code 1 keeps listing entries apart from fileLength entries, which use code 2, in
          // the shared pool.
          List hobj=Arrays.asList(new Number[] {new Integer(1),instanceId.get(),version.get()});

          final AtomicReference error=new AtomicReference(null);
          String[] objs=(String[])AsyncGet.async(cachePool,hobj, new ListAllCallable(this,error)) ;
          Throwable tt=null;
          // ListAllCallable stores its failure here instead of throwing, so it is rethrown here as
          // an IOException.
          if (( tt=(Throwable)error.get())!=null){
            throw new IOException(tt);

          }


          return objs;
        } catch (Throwable cause) {
          // rethrow lets checked exceptions leave a method that declares none.
          throw rethrow(cause);
        }
    }
  
  
   
  @Override
  public void deleteFile(String name) {
    // The link target itself is never deleted; only this directory's own file of that name is.
    usedLinks.remove(name);
    hdfsDirectory.deleteFile(name);
    version.incrementAndGet();
  }

  public void bumpVersion() {
    version.incrementAndGet();
  }
  
  @Override
  public long fileLength(String name) {
    List obj=Arrays.asList(new Serializable[] {new Integer(2),instanceId.get(),version.get(),name});
    return (Long)AsyncGet.async(cachePool,obj,new FileLengthCallable(this,name));
  }


  @Override
  public IndexOutput createOutput(String name, IOContext context) {
     return createBlockOutput(cacheScope, name, context);
   }


  public IndexOutput createBlockOutput(CacheScope cacheScope,String name, IOContext context){
    // A new file replaces any link with the same name.
    usedLinks.remove(name);
    Path path=new Path(getPathString(), name);
    try {
      // The file id from FileIds becomes the cache key prefix. The directory's version is handed
      // over as the counter that close increments.
      return new BlockCacheOutput(cacheManager,cacheScope,hdfsDirectory.createOutput(name, context),
                                  FileIds.idOf(path),version);
    } finally {
      // Kept in finally, so the version moves even if creating the HDFS output throws.
      version.incrementAndGet();
    }
   
     
  }
  @Override
  public IndexInput openInput(String name, IOContext context) {

    return openBlockInput(cacheScope, name, context);
  }

  public IndexInput openBlockInput(CacheScope cacheScope, String name, IOContext context)  {
    // A linked name reads from its link target; other names resolve under this directory's path.
    Path path=usedLinks.get(name);
    if (path==null) {
      path=new Path(getPathString(), name); 
    } else {
      logger.info("openInput->usedlinks:"+name+"@"+path); 
      }
    
    BlockSource source = new HdfsBlockSource(hdfsDirectory.getFileSystem(),path,hdfsDirectory.getBufferSize());
    BlockCacheInput in = new BlockCacheInput(cacheManager,cacheScope,name,
                                             hdfsDirectory.getBufferSize(), source);


    return in;
  }

  @Override
  public void sync(Collection<String> names) {
  }

  @Override
  public void renameFile(String source, String dest) throws IOException {
    Path path=usedLinks.get(source);
    boolean inLinks=(path!=null);
    if (!inLinks) {
      hdfsDirectory.renameFile(source, dest);
    } else {
       // a linked file is materialized by copying it under the new name
     super.copyFrom(this,source,dest,IOContext.DEFAULT);
     // Removing the source link after the copy means the old name no longer lists or opens through
     // the link.
     usedLinks.remove(source);
     logger.info("rename->usedlinks copyFrom:"+source+"@"+path); 

    }
    version.incrementAndGet();  
  }

  @Override
  public void close() {
       hdfsDirectory.close();
  }

  /**
   * The unchecked cast to T lets any Throwable be thrown without a throws clause; the return type
   * only lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T) exception;
  }

}
