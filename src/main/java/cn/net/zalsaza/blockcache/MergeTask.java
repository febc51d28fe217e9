/*
 * Does the actual merge work for IndexMerger on a pool thread. It opens an IndexWriter on the
 * target, adds each non-empty source, reading ScheduledDirectory sources through a lowered cache
 * scope, forces the result down to one segment and commits it with the highest source version. It
 * then checks for merge errors and opens a reader to check the result. As sources are counted, the
 * byte and document totals grow, and so does the timeout reported to the submit service. Results
 * and failures reach the caller through the shared resultRef and success objects.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.solr.schema.IndexSchema;

public class MergeTask implements YdbTimeoutSubmitService.CallableWithName{
    /**
     * Both rates are read from the configuration once, when the task is constructed.
     */
    int timeoutPerGb = UniqConfig.INSTANCE().LuceneMergerTimeoutPerGb();
    int timeoutPer100w = UniqConfig.INSTANCE().LuceneMergerTimeoutPer100w();
    /**
     * Filled in during merge and read concurrently by timetout and statusText, hence the atomic
     * counters.
     */
    AtomicLong totalBytes = new AtomicLong(0);
    AtomicLong totalDocs = new AtomicLong(0);
    AtomicBoolean success;
    AtomicReference<MergeResult> resultRef;
    int retryIndex;
    String taskName = "";
    CacheScope timing;
    IndexSchema schema;
    Collection<CommitState> sources;
    CommitState target;
    IndexWriterConfig writerConfig;
    /**
     * Stays at -1 until merge starts, so getStartTs returns the current time and a queued task
     * appears to have just started.
     */
    AtomicLong startTs = new AtomicLong(-1);
    public MergeTask(CacheScope timing,IndexSchema schema,Collection<CommitState> sources,CommitState target, IndexWriterConfig writerConfig,AtomicBoolean success,AtomicReference<MergeResult> resultRef,int retryIndex,String writerId){
        this.timing = timing;
        this.schema = schema;
        this.sources = sources;
        this.target = target;
        this.writerConfig = writerConfig;
        this.success = success;
        this.resultRef = resultRef;
        this.retryIndex = retryIndex;
        this.taskName = writerId + "_"+ retryIndex;
    }
    @Override
    public long getStartTs(){
        if(startTs.get() > 0){
            return startTs.get();
        }else{
            return MillisecondClock.CLOCK.now( );
        }
    }

    @Override
    public String debugmsg() {
        return "merger submit:"+taskName+":"+statusText();
    }
    public String statusText() {
        return "v:"+retryIndex+",b:" + totalBytes.get()/(1024L * 1024L) +"mb,cnt:" + totalDocs.get()+",ts:"+timetout() +","+target.getDirName();
    }
    @Override
    public int timetout() {
        int bases = 0;
        for(int cnt  = 0; cnt < retryIndex; cnt++){
            bases += (cnt+1);
        }
        return (1+bases)*(int)(UniqConfig.INSTANCE().LuceneMergerMinTimeout()
                +Math.max((totalBytes.get()*timeoutPerGb*1.0/(1024L*1024L*1024L)),(totalDocs.get()*timeoutPer100w*1.0/1000000)));
    }

    @Override
    public int warntimetout() {
        return 0;
    }

    @Override
    public Object call() {
        return merge();
    }
    @SneakyThrows
    public MergeResult merge() {
        startTs.set(MillisecondClock.CLOCK.now()); //从执行开始计时
        IndexMerger.logger.info("merger begin :"+taskName+":"+statusText());
        MergeResult result = new MergeResult();
        IndexWriter indexWriter = null;
        // Published before any work, so the caller can find the stored error even if this thread
        // is interrupted or times out later.
        resultRef.set(result);
        try {
            // Clears any error left from earlier use of the same config, so only this run's
            // failures are checked afterwards.
            MergeScheduler mergeScheduler = writerConfig.getMergeScheduler();
            if (mergeScheduler != null && (mergeScheduler instanceof ErrorCapturingMergeScheduler)) {
                ((ErrorCapturingMergeScheduler) mergeScheduler).clearError();
            }
            indexWriter = new IndexWriter( target.getDirectory(), writerConfig );
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            // Sources are read with a cache scope set back by mergerKeyOffset, never below 1.
            CacheScope readCacheScope = new CacheScope(Math.max(timing.getTime()-TimeConstants.mergerKeyOffset,1));
            for (CommitState sourceDir : sources) {
                pos++;
                // A null source is skipped, but it still counts in pos, so the positions in the
                // log line match the collection order.
                if (sourceDir == null ) {
                    continue;
                }
                final int sourceDocCnt = RealTimeDirectorUtils.countDocs( sourceDir.getDirectory( ) );
                // Bytes are counted even for empty sources, so those still raise the timeout.
                totalBytes.addAndGet( sourceDir.getSize( ) );
                if ( sourceDocCnt <= 0 ) {
                    continue;
                } else {
                    result.docCount += sourceDocCnt;
                    totalDocs.addAndGet( sourceDocCnt );
                }
                // Only sources with documents contribute to the version; if none have documents,
                // the target keeps the default of -2.
                result.maxVersion = Math.max( result.maxVersion, sourceDir.getVersion( ) );
                try {
                    Directory sourceDirectory = sourceDir.getDirectory( );
                    if ( sourceDirectory instanceof ScheduledDirectory ) {
                        ScheduledDirectory schedule_dir = ( ScheduledDirectory ) sourceDirectory;
                        {
                            CacheScope priority = schedule_dir.getIoContext( );
                            long bias = readCacheScope.getTime() - priority.getTime();
                            sb.append( pos).append( "=(" + priority.getTime()+":"+readCacheScope.getTime()+":"+bias ).append( ")," );
                            // 以读取用的缓存范围打开源目录
                            indexWriter.addIndexes( schedule_dir.openDirectory( readCacheScope ));
                        }
                    } else {
                        sb.append( pos).append( ":(nonschedule" ).append( ")," );
                        indexWriter.addIndexes( sourceDirectory );
                    }
                } catch ( IllegalArgumentException e1 ) {
                    IndexMerger.logger.error("####addIndexesr####:"+taskName+":"+statusText(), e1);
                    HeartBeatRunTimeExceptions.reportException("addIndexes", e1);
                    throw e1;
                }
            }
            IndexMerger.logger.info("scheduletask changepri:"+sb.toString()+" " + statusText());

            // An empty merge still writes the placeholder document, so the target is never an
            // index with no documents.
            if(result.docCount <= 0 ){
                indexWriter.addDocument( LuceneDocBuilder.emptyDocument(schema) );
            }else if(totalBytes.get() < 1000 && totalDocs.get() > 100){
                totalBytes.set(1024L*1024L*1024L);
                IndexMerger.logger.error("merger filesize exception:"+taskName+":"+statusText(),new Exception(" filesize exception"));
            }
            // Collapses the merged index to one segment before it is closed and committed.
            indexWriter.forceMerge(1);
            indexWriter.close( );
            target.setVersion( result.maxVersion );
            target.commit();
            // Background merge errors are checked only after close, because closing waits for
            // pending merges.
            mergeScheduler = writerConfig.getMergeScheduler();
            if (mergeScheduler != null && (mergeScheduler instanceof ErrorCapturingMergeScheduler)) {
                Throwable mergerError = ((ErrorCapturingMergeScheduler) mergeScheduler).takeError();
                if (mergerError != null) {
                    throw mergerError;
                }
            }
            // Opening a reader checks that the committed target can be read before success is
            // reported.
            try {
                target.getReaderHolder(  ).openReader( false );
            } catch ( Throwable e1 ) {
                HeartBeatRunTimeWarnExceptions.reportException("getReader", e1);
                IndexMerger.logger.error("####merger getReader error##:"+taskName+":"+statusText(), e1);
                throw e1;
            }
            this.success.set(true);
            IndexMerger.logger.info("merger end:"+taskName+":"+statusText());
            return result;
        } catch ( Throwable e ) {
            HeartBeatRunTimeExceptions.reportException("LuncenIndexMergerWithTimeout", e);
            result.error.set( e );
            if ( indexWriter != null ) {
                try {
                    indexWriter.rollback( );
                } catch ( Throwable e2 ) {
                    IndexMerger.logger.error( "####merger rollback error####:"+taskName, e2 );
                }
            }
            IndexMerger.logger.error( "####merger error####:"+taskName+":"+statusText() , e );
            throw new Exception(e);
        }
    }
}
