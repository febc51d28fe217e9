/*
 * Computes a file's length for BlockFileDirectory.fileLength. It reads the HDFS file status of the
 * link target when the name is linked, and of the file under the directory path otherwise.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

class FileLengthCallable implements Callable {
  final BlockFileDirectory directory;
  final String fileName;
  
  FileLengthCallable(BlockFileDirectory directory, String fileName) {
    this.directory=directory;
    this.fileName=fileName;
    
  }
    public AsyncValue computeFileLength() throws IOException {
      Path p=directory.usedLinks.get(fileName);
      if (p==null) 
      p=new Path(directory.getPathString(), fileName); 
      else 
      BlockFileDirectory.logger.info("filelength->usedlinks:" + fileName+"@"+p);
      
    FileStatus fs = directory.hdfsDirectory.getFileSystem().getFileStatus(p);
    
    // The length is wrapped with cacheTimeoutMs for the memo pool; HDFS errors propagate out of
    // call.
    return new AsyncValue(Long.valueOf(fs.getLen()), BlockFileDirectory.cacheTimeoutMs);
    
    }
    
    @Override
    public Object call() throws IOException {
      return computeFileLength();
    }
}
