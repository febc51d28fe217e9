/*
 * Wraps every leaf segment of every shard's index reader in a YdbLeafReader and numbers the leaves
 * globally. ydbReder opens one TrackedReader per IndexSearcherHandle and shares it among all
 * leaves of that shard. setFieldCache writes into that shared reader, so a pair set through any
 * leaf of a shard lands on the same TrackedReader.
 */
package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.TrackedReader;

import java.util.ArrayList;

import org.apache.lucene.index.LeafReaderContext;

public class YdbLeafReader {
	/**
	 * Passes the pair to the put of the TrackedReader shared by this shard's leaves; without a
	 * reader it does nothing.
	 */
	public void setFieldCache(Object key,Object value){
		if(atomreader!=null){
			atomreader.put(key, value);
		}
			
		
		
	}
	TrackedReader atomreader;

	public String root;
	public IndexSearcherHandle parent;


	public LeafReaderContext contex;


	/**
	 * Position across all shards, in the order ydbReder visits them, not within one shard.
	 */
	public int index;


	private YdbLeafReader(String root, IndexSearcherHandle parent,
			LeafReaderContext contex, TrackedReader atomreader,int index2) {
		super();
		this.root = root;
		this.parent = parent;

		this.contex = contex;
		this.atomreader = atomreader;
		this.index = index2;
	}

	@Override
	public String toString() {
		// Calls getKey on parent, so parent must not be null here.
		return "YdbLeafReader [root=" + root + ", parent=" + parent.getKey()
				+ ", contex=" + contex + ", index=" + index + "]";
	}

	/**
	 * Shards are taken in array order and each leaf yields one entry. For example, shards with 2
	 * and 3 leaves give indexes 0 to 4, and entries 0 and 1 share the first shard's reader. The
	 * index argument is stored as root on every entry, and an empty shardReaders gives an empty
	 * array.
	 */
	static public YdbLeafReader[] ydbReder(IndexSearcherHandle[] shardReaders,
			String index, boolean allfilevec) {
		ArrayList<YdbLeafReader> lstLeafreader = new ArrayList<YdbLeafReader>();
		int idpos=0;
		for (IndexSearcherHandle sharder : shardReaders) {
			TrackedReader tracker = sharder.openReader(allfilevec);
			for (LeafReaderContext context : tracker.getReader().getContext().leaves()) {
				YdbLeafReader lr = new YdbLeafReader(index, sharder,
						context, tracker,idpos++);
				lstLeafreader.add(lr);
			}
		}
		return lstLeafreader.toArray(new YdbLeafReader[lstLeafreader.size()]);

	}

}
