/*
 * Creates RAM-backed CommitState segments when createWriter is called, naming them bufferDir_<id>
 * or ram_<id> by storage type. Each segment is stamped with the given timestamp and type.
 * registerTo then stores the created segment in a buffer map under that same id.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.schema.IndexSchema;

public class RamSegmentWriter implements NamedWriter {
    private static AtomicLong idSeq = new AtomicLong();
    CommitState segment;
    long uniqueId = Utils.getIncLong();
    final String baseDir;
    final long timestamp;
    final IndexSchema schema;
    public final StorageType type;

    public RamSegmentWriter(String baseDir, IndexSchema schema, long timestamp, StorageType type) {
        super();
        this.baseDir = baseDir;
        this.schema = schema;
        this.timestamp = timestamp;
        this.type = type;
    }

    public CommitState createWriter(BlockCacheManager factory, CacheScope priority) {
        // A new id is drawn on every call, so registerTo keys the map by the id of the most
        // recently created segment.
        this.uniqueId = Utils.getIncLong();
        if (StorageType.buffer.equals(type)) {
            this.segment = new CommitState(baseDir, String.valueOf("bufferDir_" + uniqueId), schema, new RamDirectory(factory,
                    priority));
        } else if (StorageType.ram.equals(type)) {
            this.segment = new CommitState(baseDir, String.valueOf("ram_" + uniqueId), schema, new RamDirectory(factory,
                    priority));
        }
        segment.timestamp = this.timestamp;
        segment.storageType = this.type;
        return segment;
    }

    @Override
    public String getDirName() {
        return segment.getDirName();
    }

    public CommitState getSegment() {
        return segment;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void registerTo(ConcurrentHashMap<Long, CommitState> buffers) {
        buffers.put(uniqueId, segment);
    }

    @Override
    public String getId() {
        // Draws from a counter shared by all instances on every call and separate from uniqueId,
        // so calls return r_1, r_2 and so on.
        long id = idSeq.incrementAndGet();
        return "r_" + id;
    }
}
