/*
 * Collects incoming documents in memory and turns each full batch into a small committed Lucene
 * index that is handed on to a BufferWriter. Callers add documents with their estimated byte sizes
 * and poll isFull. flush then swaps out the current list under the shared lock, strips control
 * fields, builds Lucene fields from the raw schema and writes them all into a fresh RAM-backed
 * directory. The per-buffer transaction map, counter and lock are passed to a RealtimeDirWaitIndex
 * so that concurrent flushes coordinate before handing their results on.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class DocListBuffer  {
    public static Logger logger = LoggerFactory.getLogger("DocListBuffer");
    public Object lock = new Object();
    /**
     * Replaced wholesale by takeBuffer rather than cleared, so a list already returned to a
     * flusher is never touched again by later adds.
     */
    private ArrayList<YdbInputDocument> docs = new ArrayList<>( UniqConfig.INSTANCE().RealTimeDoclistBufferSZ() );
    private AtomicLong bufferedBytes = new AtomicLong(0);
    /**
     * True once either the document count or the sum of the byte sizes passed to add reaches its
     * configured limit; both values are read under the same lock that add and takeBuffer hold.
     */
    public boolean isFull( ){
        synchronized(lock){
            return docs.size() >= UniqConfig.INSTANCE().RealTimeDoclistBufferSZ() || bufferedBytes.get() >= UniqConfig.INSTANCE().RealTimeDoclistBufferMB();
        }
    }

    public boolean isEmpty( ){
        synchronized( lock ) {
            return docs.size() <= 0;
        }
    }

    public final void add(YdbInputDocument doc, int bufferBytes){
        synchronized( lock ) {
            docs.add(doc);
            bufferedBytes.addAndGet(bufferBytes);
        }
    }

    /**
     * These three objects are shared by every RealtimeDirWaitIndex this buffer creates, so flushes
     * of the same buffer see one another's registrations.
     */
    private ConcurrentHashMap<Long,Long> txIdMap = new ConcurrentHashMap<Long,Long>();
    private AtomicLong txCounter = new AtomicLong(0);
    private Object txLock = new Object();
    /**
     * Returns false without writing anything when no documents were buffered; otherwise it indexes
     * the whole batch, commits it with the highest transaction id as its version, and hands it to
     * the writer.
     */
    public  boolean flush( RealTimeDirectoryParams realtimeparam,  BufferWriter writer, ReadWriteLock freezeLock  ) throws IOException {
        final long bytes =  bufferedBytes.get();
        RealtimeDirWaitIndex indexwaiter = new RealtimeDirWaitIndex(txIdMap,txCounter, txLock);
        try{
            ArrayList<YdbInputDocument> bufferedDocs = null;
            // Registration and the buffer swap share one critical section, so the order of
            // registration matches the order in which batches leave the buffer.
            synchronized( lock ){
                indexwaiter.register();
                bufferedDocs = takeBuffer();
            }
            final int blockSize = bufferedDocs.size( );
            // The early return still passes through the finally block, so the waiter is
            // unregistered even for an empty batch.
            if(blockSize <= 0 ) return false;
            IndexSchema schemaraw = realtimeparam.schema.getRawIndexSchema();
            // Replaced by the first document's txid, because the batch has at least one document
            // here; for txids 7, 3 and 9 the version becomes 9.
            long maxtxid = -5;

            long tm1 = MillisecondClock.CLOCK.now( );
            ArrayList<ArrayList<IndexableField>> fieldsList = new ArrayList<>(bufferedDocs.size( ));
            for (YdbInputDocument bufferDoc : bufferedDocs) {
                long docid = bufferDoc.getTxid( );
                maxtxid = Math.max( maxtxid, docid );

                // The documents are changed in place: these control fields are removed so they are
                // not turned into indexed fields.
                bufferDoc.remove( "mdrillPartion" );
                bufferDoc.remove( "mdrillCmd" );
                bufferDoc.remove( "_inc_fl" );
                bufferDoc.remove( "req_uuid" );
                fieldsList.add( LuceneDocBuilder.buildDocument( bufferDoc, schemaraw ) );
            }
            long tm2 = MillisecondClock.CLOCK.now( );
            long directoryKey = Utils.getIncLong( );
            BlockCacheManager cacheManager = DirectoryFactoryHelper.getSharedInstance();
            CacheScope cachePriority = DirectoryFactoryHelper.getPriority("doclist_write", schemaraw.getTableName());
            // Each flush gets its own uniquely keyed RAM directory, which is later identified by
            // the same directoryKey inside BufferedIndex.
            CommitState index = new CommitState( realtimeparam.description, "bufferDir_" + directoryKey ,schemaraw,  new RamDirectory(cacheManager, cachePriority) );
            index.storageType = StorageType.buffer;
            IndexWriterConfig indexWriterConfig = new IndexWriterConfig( schemaraw.getIndexAnalyzer() );
            indexWriterConfig.setMergeScheduler( new ErrorCapturingMergeScheduler( ) );
            Ya100Codes.setCodes( indexWriterConfig );
            IndexWriter indexWriter = new IndexWriter( index.getDirectory(), indexWriterConfig );
            // With a null delete term, Lucene only adds the documents, and it adds the whole batch
            // in one call.
            indexWriter.updateDocuments(  null, fieldsList );
            indexWriter.close( );
            index.setVersion( maxtxid );
            index.commit();

            DirectoryFactoryHelper.applyPriority("doclist_read", schemaraw.getTableName(), cachePriority);
            long tm3 = MillisecondClock.CLOCK.now();
            logger.info("sz:" + blockSize + ",bytes:" + bytes + ",tid:" + maxtxid + ",ts:" + (tm3 - tm2) + "@" + (tm3 - tm1));

            // Blocks until the waiter allows this flush to go on, and only then is the index
            // handed to the writer under the buffer lock.
            indexwaiter.waitForFinish( );
            synchronized( lock ) {
                writer.commitBuffer(schemaraw, new BufferedIndex(index, directoryKey), freezeLock );
            }
        }finally{
            // Runs on every exit, including exceptions thrown while indexing, so a failed flush
            // does not leave its registration behind.
            indexwaiter.unregister( );
        }
        return true;
    }
    /**
     * Throws away everything buffered without indexing it.
     */
    public void drain(){
        synchronized(lock){
            takeBuffer();
        }
    }
    /**
     * The caller must hold lock. It returns the old list and resets the byte total to zero, so
     * that both start again together.
     */
    private ArrayList<YdbInputDocument> takeBuffer(){
        ArrayList<YdbInputDocument> result = docs;
        bufferedBytes.set(0);
        docs = new ArrayList<>( UniqConfig.INSTANCE().RealTimeDoclistBufferSZ() );
        return result;
    }
}
