/*
 * Holds one ZooKeeper client with a 30-second session timeout and a watcher that ignores all
 * events.
 */
package cn.net.zalsaza.ydb.handle.more;

import java.io.IOException;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZookeeperInfo  {

	private ZooKeeper zooKeeper;

	public ZookeeperInfo(String zkaddress) throws IOException {
			this.zooKeeper= new ZooKeeper(
				zkaddress, 30000,
				new Watcher() {
					public void process(WatchedEvent event) {
					}
				});
	}
	
	public ZooKeeper getZookeepr(){
		return this.zooKeeper;
	}


	public void close() {
		try {
			// Interruption while closing is swallowed; the reference is null afterwards, so
			// getZookeepr returns null.
			this.zooKeeper.close();
		} catch (InterruptedException e) {
		}finally{
			this.zooKeeper=null;
		}
	}
}
