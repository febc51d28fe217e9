/*
 * Delegates directory operations to a BlockDirectoryBase, but sends openInput and createOutput to
 * the owning BlockFileDirectory with this view's CacheScope. Files used through the view therefore
 * carry that scope.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.LockFactory;

class DirectoryView extends DirectoryDelegate{
  final BlockFileDirectory  directory;
  final CacheScope cacheScope;
  final BlockFileDirectory owner;
  /**
   * openDirectory passes the same BlockFileDirectory as directory, delegate and owner.
   */
  DirectoryView(BlockFileDirectory directory,BlockDirectoryBase  delegate,LockFactory lf,BlockFileDirectory owner,CacheScope cacheScope){
      super(delegate,lf);
      this.directory= directory;
      this.owner=owner;
      this.cacheScope=cacheScope;
  } 
    
    @Override
    public IndexInput openInput(String name, IOContext context) {
      return owner.openBlockInput(this.cacheScope, name, context);
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) {
      return owner.createBlockOutput(this.cacheScope, name, context);
    }
  }
