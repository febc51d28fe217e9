/*
 * A directory that exposes its cache scope and opens a Directory bound to a given scope.
 */
package cn.net.zalsaza.blockcache;

import org.apache.lucene.store.Directory;

public interface ScheduledDirectory {
	  public CacheScope getIoContext();
		public Directory openDirectory(CacheScope context);
}
