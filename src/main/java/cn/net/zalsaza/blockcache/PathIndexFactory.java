/*
 * A NamedWriter that creates disk-backed merge targets. Each call asks DiskDirectory for a new
 * path and wraps it in a block-cached file directory tagged with this factory's priority. The last
 * target created is remembered for getIndex and getDirName.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.solr.schema.IndexSchema;

public class PathIndexFactory implements NamedWriter{
    /**
     * Static, so identifiers stay unique across all factory instances.
     */
    private static AtomicLong nameCounter = new AtomicLong();
    CommitState index;
    String dirPath;
    final String name;
    final long priority;
    final IndexSchema schema;
    public final DiskDirectory pathSupplier;
    public PathIndexFactory(String name, IndexSchema schema,long priority,DiskDirectory pathSupplier) {
        this.name = name;
        this.schema = schema;
        this.priority = priority;
        this.pathSupplier = pathSupplier;

    }
    @Override
    public CommitState createWriter(BlockCacheManager cache, CacheScope scope) {
        dirPath = this.pathSupplier.nextPath();
        index = new CommitState(this.name, dirPath, this.schema, new BlockFileDirectory(cache,scope,new Path( dirPath ),UniqConfig.INSTANCE().getConfCache()) );
        index.priority = this.priority;
        index.storageType = StorageType.file;
        return index;
    }
    public CommitState getIndex(){
        return this.index;
    }
    @Override
    public String getDirName(){
        return index.getDirName();
    }
    @Override
    public String getId( ){
        return "f_" + nameCounter.incrementAndGet();
    }
}
