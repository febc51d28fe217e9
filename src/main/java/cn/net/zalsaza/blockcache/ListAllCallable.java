/*
 * Builds the directory listing for BlockFileDirectory.listAll as the union of linked names and the
 * names HdfsDirectory lists; the HashSet drops names that appear in both.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;

class ListAllCallable implements Callable {
  final BlockFileDirectory directory;
  final AtomicReference error;
  ListAllCallable(BlockFileDirectory directory,AtomicReference error) {
    this.directory=directory;
    this.error=error;
    
  }

  public AsyncValue computeListing(){
    try{
      HashSet lset=new HashSet();
      for (Map.Entry<String, Path> entry :directory.usedLinks.entrySet()) {
        String k=entry.getKey();
        lset.add(k);
        BlockFileDirectory.logger.info("listall->usedlinks:"+k+"@"+entry.getValue());
      }
      String[] objs=directory.hdfsDirectory.listAll();
      lset.addAll(Arrays.asList(objs));
      return new AsyncValue(lset.toArray(new String[lset.size()]),BlockFileDirectory.cacheTimeoutMs);
    } catch (Throwable cause) {
      // The failure goes to the shared error reference, which listAll rethrows. An empty array is
      // returned with 1000 instead of cacheTimeoutMs as the second argument.
      error.set(cause);
      return new AsyncValue(new String[]{},1000L);       
    }
  }
  @Override
  public Object call() {
    return computeListing();
  }
};
