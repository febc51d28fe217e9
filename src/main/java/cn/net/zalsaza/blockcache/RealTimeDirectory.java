/*
 * Manages one realtime index directory. Documents arrive one at a time through
 * addDocumentToMemory, which writes them to an edit log and buffers them in a DiskDirectory, or in
 * batches handed to a DoclistFlusher. commitChanges moves buffered changes into a commit, then
 * into RAM and disk segments, which getForSearch exposes as searcher handles. Initialization is a
 * numbered sequence of steps recorded in initStep, so a failed run resumes at the step that
 * failed. primaryLock guards commits, flushes, merges and deletes, and secondaryLock guards the
 * buffer and searcher swap. Once data is on disk, edit-log segments older than the highest locally
 * saved transaction id are purged.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.IRealTimeDirectoryEditlog;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.RealTimeDirectoryEditlog;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.RealTimeDirectoryEditlogNothing;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.write.FileJournalManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDirectory {
	public static Logger logger = LoggerFactory.getLogger("RealTimeDirectory");
    /**
     * Assigned only in the second init step, so it stays null until initRealtime gets that far.
     */
    DiskDirectory diskDirectory;
	private RealTimeDirectoryParams context = new RealTimeDirectoryParams();
	private RealTimeCounters stats = new RealTimeCounters();
	private RealTimeDirectoryThread flushThread;
	/**
	 * A RealTimeDirectoryEditlog is used only when binlog is enabled in config and the store type
	 * is ydb. Otherwise a RealTimeDirectoryEditlogNothing sits behind the same interface, so
	 * callers never branch on the choice.
	 */
	private final IRealTimeDirectoryEditlog editlog;
	private RealTimeLockPair locks = new RealTimeLockPair();
	/**
	 * inited is set only at the end of a fully successful init run, or forced by waitInit after
	 * its timeout.
	 */
	private AtomicBoolean inited = new AtomicBoolean(false);
	/**
	 * Set once the disk directory and flush-thread steps are done, before edit-log recovery. This
	 * lets getForSearch serve non-blocking callers before recovery finishes.
	 */
	private AtomicBoolean diskReady = new AtomicBoolean(false);
	/**
	 * Shared cleaner channel from the pools. It receives the logical row count of every write
	 * through limitNextBytes.
	 */
	private DocListChannel metrics = RealTimeDirectorUtils.getPools().cleaner;
   /**
    * Once true it is never cleared. Most public methods check it first and return early or throw.
    */
   AtomicBoolean destroyed=new AtomicBoolean(false);
   public String getIndexName()
   {
	   return context.describe();
   }
	
	/**
	 * Stops writes and closes the current log segment, then marks the directory destroyed before
	 * deleting anything, so concurrent callers bail out. Errors in the first part are only logged,
	 * so deletion still happens. The directory is removed only if its path contains "/index/". Its
	 * parent is also removed when no "part-*" entries remain beside it.
	 */
	@SneakyThrows
	public void destroy()
	{
		//强制设置为不可写
		//强制设置不允许做合并
		//删除所有文件和目录.
	    try
	   {
		    setForRead();
		    waitLogFinish();
		    editlog.endCurrentLogSegment();
		     logger.info("doDestory set for read"+context.description);
	   }catch(Throwable ex)
	   {
		   logger.error("doDestory", ex);
	   }
		markDestroyed();

	    
	    FileSystem fs= HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
	    // indexOf(...)>0 requires "/index/" to appear after the first character, the same test
	    // isIndexPath applies.
	    if(context.description.indexOf("/index/")>0&&fs.exists(new Path(context.description))&&isIndexPath(new Path(context.description)))
	    {
	    	logger.info("doDestory delete:"+context.description);
		   fs.delete(new Path(context.description),true);
	    }
		//向上查看是否有可以删除的路径
		if(fs.exists(new Path(context.description).getParent())&&new Path(context.description).getParent().toString().indexOf("/index/")>0)
		{
			Path parentPath=new Path(context.description).getParent();
			//wait writingothers for finsh
		    FileStatus[] statuss= fs.globStatus(new Path(parentPath,"part-*"));
			if(statuss==null||statuss.length==0)
			{
				//check the parentPath has index path
				
				 if(isIndexPath(parentPath))
				{
				   logger.info("doDestory parentpath:"+parentPath.toString());
				   fs.delete(parentPath,true);
				}
			}else
			{
				for(FileStatus status:statuss)
				{
					logger.info("doDestory wait:"+status.getPath().toString());
				}
			}
		}
	}
	/**
	 * Example: "/data/index/t1" gives true. "/index/t1" has the match at position 0 and gives
	 * false.
	 */
	private boolean isIndexPath(Path path)
	{
		if(path.toString().indexOf("/index/")>0)
		{
			return true;
		}
		return false;
	}
	public void markDestroyed()
	{
		destroyed.set(true);
	}
	/**
	 * Logs an error with a stack trace every time it returns true, so repeated calls on a
	 * destroyed directory log repeatedly.
	 */
	public boolean isDestroyed()
	{
		boolean val=destroyed.get();
		if(val)
		{
			logger.error("destory operate warn",new IOException("nothing exception"));
		}
		return val;
	}
	/**
	 * The ya100reader and ya100writer types never get a flush thread, so they return before
	 * touching it. Errors are reported to the heartbeat and logged, not thrown.
	 */
	public synchronized void setForWrite() {
		if(isDestroyed())return;
		try {
			logger.info("setForWrite:"+context.describe());
			if(type.equals(StoreType.ya100reader))
				return;
			if(type.equals(StoreType.ya100writer))
				return;
			flushThread.setForWrite();
		} catch (Throwable e) {
			HeartBeatRunTimeWarnExceptions.reportException("setForWrite",e);
			logger.error("setForWrite",e);
		}
	}

	/**
	 * Unlike setForWrite it does not check the destroyed flag, so destroy and close can still
	 * switch the flush thread to read mode.
	 */
	public synchronized void setForRead() {
		try {
			logger.info("setForRead:"+context.describe());
			if(type.equals(StoreType.ya100reader))
				return;
			if(type.equals(StoreType.ya100writer))
				return;
			flushThread.setForRead();
		} catch (Throwable e) {
			HeartBeatRunTimeWarnExceptions.reportException("setForRead",e);
			logger.error("setForRead",e);
		}
	}
    StoreType type;
    public StoreType getType()
    {
    	return this.type;
    }
    /**
     * Reads per-directory settings keyed by description and picks the edit log. It then runs
     * initRealtime on the binlog-recover pool for the ydb type, or synchronously for other types.
     */
    public RealTimeDirectory(String description, IndexSchema schema,StoreType type) {
        this.type=type;
		boolean useBinlog=UniqConfig.INSTANCE().Realtime_UsedBinlog()&&StoreType.ydb.equals(type);
    	logger.info("##RealTimeDirectory init ##"+description+",useBinlog:"+useBinlog+",this.type:"+this.type);
        context.description = description;
        context.setSchema(schema);
        checkInterval=UniqConfig.INSTANCE().checkInterview(description);
        // The config values are in seconds. For example, 30 becomes 30000 ms, stored in an int
        // field.
        docListFlushMillis=UniqConfig.INSTANCE().RealTimeDoclistFlushSecs(description)*1000;
        binlogFlushMillis=UniqConfig.INSTANCE().RealTimeBinlogFlushSecs(description)*1000;
       if(useBinlog)
		{
			editlog = new RealTimeDirectoryEditlog(context,new Path(context.description, FileJournalManager.EDITS_DIR_NAME));
		}
		else
		{
			editlog=new RealTimeDirectoryEditlogNothing();
		}
		// Passed through to initRealtime so its log line can show how long the task waited in the
		// queue.
		final long startMillis=MillisecondClock.CLOCK.now();
    	logger.info("##RealTimeDirectory execute##"+description);
        if(type.equals(StoreType.ydb))
        {
            // For ydb the constructor returns before init completes. Until then inited is false
            // and searches wait or get an empty handle.
            RealTimeDirectorUtils.getPools().poolBinlogRecover.execute(new RealtimeDirInitTask(this,startMillis,description));
        }
        else
        {
        	    this.initRealtime(startMillis);
        }
    }
    
    /**
     * Highest completed init step (1 to 7). A retry skips every step at or below it.
     */
    private AtomicLong initStep=new AtomicLong(0);
    /**
     * Used both as the flag and as the monitor that guards checking and setting it.
     */
    private AtomicBoolean initRunning=new AtomicBoolean(false);
    private AtomicLong lastInitTime=new AtomicLong(0);
    /**
     * Runs up to seven steps in order: create the parent directory, create the DiskDirectory,
     * initDisk, replace the flush thread, replay the edit log, commit, then start background
     * tasks. Each step runs only if initStep is below its index and records its index when done. A
     * step that throws leaves initStep unchanged, and the next call resumes there.
     */
    void initRealtime(long startMillis) {
        //初始化中的期间不允许进入
        synchronized(initRunning)
        {
            if(this.initRunning.get())
            {
                // A run still marked running is taken over only after it is stale. For example,
                // with timeoutSecs=600 the limit is (600+600)*1000 = 1,200,000 ms, which is 20
                // minutes. Otherwise a second caller returns immediately.
                if(MillisecondClock.CLOCK.now()-lastInitTime.get()>(RealTimeDirectorUtils.getPools().timeoutSecs+600)*1000L)
                {
                    //超时则继续初始化
                }
                else
                {
                	return;
                }
            }
            lastInitTime.set(MillisecondClock.CLOCK.now());
            this.initRunning.set(true);
        }
		
    	try {
		    long startQueu=MillisecondClock.CLOCK.now();
    		logger.info("##RealTimeDirectory isinit##"+context.description+",ts="+(startQueu-startMillis));
	        int initIndex=1;
	        Configuration conf=UniqConfig.INSTANCE().getConfCache();
	        if(initStep.get()<initIndex)
	        {
		        // ya100reader directories do not create the parent path.
		        if(!type.equals(StoreType.ya100reader))
		        {
		            HadoopUtil.getFs(conf).mkdirs(new Path(context.description).getParent());
		        }
	        	initStep.set(initIndex);
	        }
	        
	        
	        initIndex++;
	        if(initStep.get()<initIndex)
	        {
	            diskDirectory = new DiskDirectory(context,stats,this);
	        	initStep.set(initIndex);
	        }
	        
	        initIndex++;
	        // A failed initDisk is reported and rethrown, so later steps do not run; initStep
	        // stays at the previous index and the next init call retries initDisk.
	        try {
		        if(initStep.get()<initIndex)
		        {
		        	diskDirectory.initDisk();
		        	initStep.set(initIndex);
		        }
	        }
	        catch(Throwable ex){
	        	HeartBeatRunTimeWarnExceptions.reportException("initDiskDirector",ex);
	    		logger.info("##RealTimeDirectory error initDiskDirector##"+context.description,ex);
	    		throw ex;
	        }
	        
	        initIndex++;
	        if(initStep.get()<initIndex)
	        {
		        // The ya100 types get no flush thread. Any previous thread is closed before the
		        // replacement is built, and close errors are reported but do not stop init.
		        if(!type.equals(StoreType.ya100reader)&&!type.equals(StoreType.ya100writer))
		        {
		            try
		            {
		            	if(flushThread!=null)
		            	{
		            		flushThread.setForClose();
		            	}
		            }
		            catch(Throwable ex)
		            {
		            	HeartBeatRunTimeWarnExceptions.reportException("init_close_thread",ex);
		        		logger.error("##RealTimeDirectory error thread.close##"+context.description,ex);
		            }
					flushThread=new RealTimeDirectoryThread(stats,context,diskDirectory,locks,this);
		        }
	        	initStep.set(initIndex);
	        }
			// Set even on a retry that skipped the steps above, because reaching this line means
			// they completed at some point.
			diskReady.set(true);

	        //recover data
			initIndex++;
			long startReocver=MillisecondClock.CLOCK.now();
	        if(initStep.get()<initIndex)
	        {
				if(!type.equals(StoreType.ya100reader)&&!type.equals(StoreType.ya100writer))
				{
			        // Replays edit-log entries past the locally saved transaction id into the
			        // buffer.
			        recoverFromEditlog(conf);
				}
	        	initStep.set(initIndex);
	        }
	        //recover finish,then commit changes
			initIndex++;
	        if(initStep.get()<initIndex)
	        {
		        if(!type.equals(StoreType.ya100reader)&&!type.equals(StoreType.ya100writer))
		        {
		        	// Commits the recovered documents with commitOnly=true: the buffer becomes a
		        	// commit, without RAM sync or reader renewal.
		        	commitWithLock();
		        }
	        	initStep.set(initIndex);
	        }
			//startTask
	        initIndex++;
	        if(initStep.get()<initIndex)
	        {
		        if(!type.equals(StoreType.ya100reader)&&!type.equals(StoreType.ya100writer))
		        {
					// Background flush tasks start only after recovered data has been committed.
					flushThread.startTasks();
		        }
	        	initStep.set(initIndex);
	        }
			long endReocver=MillisecondClock.CLOCK.now();
			
			
			
        	//all finish
			purge(false);
			inited.set(true);
			logger.info("reattime init finshed "+context.description);
    		logger.info("##RealTimeDirectory ts##"+context.description+",ts="+(endReocver-startReocver));
   		} 
	    catch(Throwable ex)
	    {
        	HeartBeatRunTimeWarnExceptions.reportException("init_realtime_error",ex);
    		logger.info("##RealTimeDirectory error##"+context.description,ex);
    	}
        finally
        {
        	//初始化完成
			purge(false);
            synchronized(initRunning)
            {
                // Cleared under the same monitor used for the entry check, so the next caller sees
                // a consistent flag.
                this.initRunning.set(false); 
            }
        }
	}
    
    /**
     * Waits until the disk directory is writable, then takes primaryLock's write lock, because
     * commitChanges expects its caller to hold it.
     */
    private void commitWithLock() {
        diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
		    commitChanges("commitChangesWithLock", false,true);
		}finally {
			this.locks.primaryLock.writeLock().unlock();
		}
    }
    private AtomicLong purgeCount=new AtomicLong(0);
    public long[] getTimestamps()
    {
      // Returns {createTime, purgeCount}.
      return new long[] {createTime,purgeCount.get()};
    }
    /**
     * With waiter=false it only counts and logs. With waiter=true it calls diskDirectory.purge up
     * to 100 times, sleeping 1 s after each failure, so it can take about 100 s. It returns on the
     * first success, or quietly after the last failure.
     */
    public void purge(boolean waiter)
    {
    	if(this.isDestroyed())return;
    	purgeCount.incrementAndGet();
 	    logger.info("purger "+purgeCount.get()+","+context.describe());
    	if(waiter)
    	{
    	    for(int i=0;i<100;i++)
    	    {
    	        try
    	        {
    	        	diskDirectory.purge();
    	        	return;
    	        }
    	        catch(Throwable t)
    	        {
      		        HeartBeatRunTimeWarnExceptions.reportException("purger",t);
    	     	    logger.error("purger error",t);
    	     	    try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
    	        }
    	    }
    	}
    }
	/**
	 * Plain boolean that makes close run its body once. It is not synchronized.
	 */
	boolean closed=false;
	@SneakyThrows
	public IndexSearcherHandle[] getForSearch(boolean block) {
		if(isDestroyed())
		{
			IndexSearcherHandle[] result = new IndexSearcherHandle[1];
			result[0] = new IndexSearcherHandle("", "", RealTimeDirectorUtils.createEmptyDirectoryQuiet(this.context.schema), "empty",
				this.context.schema);
			return result;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("getForSearch entry:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond + "," + this.recoverTimeoutFail);
		}
		if (!this.inited.get()) {
			logger.info("getForSearch return empty:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond + ","
					+ this.recoverTimeoutFail);
			boolean skipWait2 = false;
			if (!this.diskReady.get()) {
				for (int i = 0, max = (int) (this.recoverWaitFirst * 1000L / sleepMillis); i < max; i++)
					if (this.diskReady.get()) {
						if (!block) {
							skipWait2 = true;
						}
						break;
					}
					else
					{
						 logger.info("getForSearch isInitHdfsFINSH sleep wait:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond
									+ "," + this.recoverTimeoutFail);
							Thread.sleep(sleepMillis);
					}
			}
			if ((!skipWait2) && (block)) {
				for (int i = 0, max = (int) (this.recoverWaitSecond * 1000L / sleepMillis); i < max; i++) {
					if (this.inited.get()) {
						skipWait2 = true;
						break;
					}
					logger.info("getForSearch sleep wait:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond + ","
							+ this.recoverTimeoutFail);
					Thread.sleep(sleepMillis);
				}
			}
			if ((this.recoverTimeoutFail) && (!skipWait2) && (block)) {
				IOException ioError = new IOException("getForSearch sleep wait:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond
						+ "," + this.recoverTimeoutFail);
				
				logger.info("getForSearch sleep wait:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond + ","
						+ this.recoverTimeoutFail, ioError);
				throw ioError;
			}
			if (!skipWait2) {
				logger.info(
						"getForSearch return empty sleep wait:" + this.context.describe() + "," + this.recoverWaitFirst + "," + this.recoverWaitSecond + "," 
				+ this.recoverTimeoutFail);
				IndexSearcherHandle[] result = new IndexSearcherHandle[1];
				result[0] = new IndexSearcherHandle("", "", RealTimeDirectorUtils.createEmptyDirectoryQuiet(this.context.schema), "empty", this.context.schema);
				return result;
			}
		}
		// Takes secondaryLock only by tryLock, so a search never blocks on a commit that holds it.
		// Non-blocking callers get an empty handle instead. Blocking callers retry every 300 ms
		// with no limit.
		if (this.locks.secondaryLock.writeLock().tryLock()) {
		    try {
				List<IndexSearcherHandle> result0 = diskDirectory.getSearchers();
				IndexSearcherHandle[] result = new IndexSearcherHandle[result0.size()];
				for (int i = 0; i < result0.size(); i++) {
					result[i] = result0.get(i);
				}
				return result;
			} finally {
				this.locks.secondaryLock.writeLock().unlock();
			}
		}else {
			if (!block) {
				IndexSearcherHandle[] result = new IndexSearcherHandle[1];
				result[0] = new IndexSearcherHandle("", "", RealTimeDirectorUtils.createEmptyDirectoryQuiet(this.context.schema), "empty", this.context.schema);
				return result;
			}
			for (;;) {
				if (this.locks.secondaryLock.writeLock().tryLock()) {
				    try {
						List<IndexSearcherHandle> result0 = diskDirectory.getSearchers();
						IndexSearcherHandle[] result = new IndexSearcherHandle[result0.size()];
						for (int i = 0; i < result0.size(); i++) {
							result[i] = result0.get(i);
						}
						return result;
					} finally {
						this.locks.secondaryLock.writeLock().unlock();
					}
				}
				Thread.sleep(300L);
			}
		}
	}
	private static int sleepMillis = 100;
	

   
    
    /**
     * Polls once a second. After more than 3600 polls, about an hour, it forces inited to true and
     * returns, so callers continue even if init never finished. Interrupts are ignored.
     */
    public void waitInit()
    {
        if(inited.get())return;
        for(int i=0;!inited.get();i++)
        {
          try
          {
              Thread.sleep(1000);
              logger.info("waitInit:"+context.describe());
          }
          catch(InterruptedException ex)
          {
          }
          if(i>3600)
          {
              logger.info("waitInit timeout so set isInitFINSH=true:"+context.describe());
              inited.set(true);
              break;
          }
        }
    }
   
	/**
	 * Holds primaryLock for the whole sequence, including the optional sleep: commit with reader
	 * renewal, flush to disk, wait times ms if merges are pending, then return mergeFinal's
	 * result.
	 */
	public boolean mergeAndWait(long times) {
		if (this.isDestroyed()) 
		{
              return false;		
		}
		waitInit();
		diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			this.commitChanges("mergerFinal", true,false);
			diskDirectory.flushToDisk(this.locks.secondaryLock, true);
			if ((times > 0L) && (diskDirectory.hasPendingMerges(true))) {
				try {
					Thread.sleep(times);
				} catch (InterruptedException e) {
				}
			}
			return diskDirectory.mergeFinal(this.locks.secondaryLock);
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	/**
	 * Before locking, it waits for the edit log and drains async doclist batches for up to
	 * flushdoclistwaitsecs. After the flush, log segments up to the highest locally saved
	 * transaction id are purged, since those documents are now on disk.
	 */
	private void flushToDisk(boolean flush) {
		if (this.isDestroyed())
			return;
		waitInit();
		waitLogFinish();
		waitAsyncPending(UniqConfig.INSTANCE().flushdoclistwaitsecs(), MillisecondClock.CLOCK.now());
		diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			commitChanges("flushToDisk", flush,false);
			this.diskDirectory.flushToDisk(this.locks.secondaryLock, flush);

			long lastTxid = this.diskDirectory.getMaxTxidFromLocal();
			this.editlog.purgeLogsOlderThan(lastTxid);
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	@SneakyThrows
	public void commitByTag(String tag) {
		if (this.isDestroyed())
			return;
		this.stats.lastWriteTime.set(MillisecondClock.CLOCK.now());
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		FileStatus[] commitFiles = fs.globStatus(new Path(this.context.description, commitDirPrefix + "*_" + tag + "_*"));

		for (FileStatus p : commitFiles)
			processYdbCommit(Utils.pathToString(p.getPath()));
	}

	/**
	 * Delegates directly, without the destroyed check or any lock.
	 */
	public void mergeSegments(boolean hadCompress) {
		this.diskDirectory.mergeSegments(hadCompress);
	}

	/**
	 * Holds primaryLock's write lock while the disk directory decides and runs a non-final merge,
	 * and returns whether one was started.
	 */
	public boolean maybeMergeNonFinal() {
		if (this.isDestroyed())
			return false;
		logger.info("maybeMergerNonFinal:" + this.context.describe());
		waitInit();
		try {
			this.locks.primaryLock.writeLock().lock();
			boolean ismerger = this.diskDirectory.maybeMergeNonFinal(this.locks.secondaryLock);
			logger.info("ydbCommitJob ydb_tmp ismerger  maybeMergerNonFinal=" + ismerger);
			return ismerger;
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	@SneakyThrows
	private void processYdbCommit(String waitPath) {
		if (this.isDestroyed()) {
			return;
		}
		logger.info("ydbCommitJob:" + waitPath);
		waitInit();
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path timeStampPath = new Path(waitPath, "ts");
		synchronized(commitLock) {
			
			JSONArray arrays = new JSONArray();
			try {
				// primaryLock is held only while params is read. It is released before the job
				// loop, where truncate and deleteByQueryString take it again themselves.
				this.locks.primaryLock.writeLock().lock();
				if((!fs.exists(new Path(waitPath)))
				||fs.exists(timeStampPath))
					return;
				FSDataInputStream inputStream = fs.open(new Path(waitPath, "params"));
	
				byte[] content = new byte[inputStream.readInt()];
				inputStream.readFully(content);
				String json = new String(content, "utf-8");
	
				inputStream.close();
				arrays = new JSONArray(json);
			} finally {
				this.locks.primaryLock.writeLock().unlock();
			}
	
			for (int j = 0; j < arrays.length(); j++) {
				JSONObject job = arrays.getJSONObject(j);
				logger.info("ydbCommitJob:" + waitPath + "\t" + job.toString());
	
				// Each job needs both keys, because org.json's get throws when a key is missing.
				// getString for ydb_tmp below has the same requirement.
				String query = String.valueOf(job.get("ydb_delete_query"));
				String isTruncate = String.valueOf(job.get("ydb_truncate"));
				
				// Truncate takes precedence: a job with ydb_truncate "true" ignores its delete
				// query.
				if (isTruncate.toLowerCase().equals("true")) {
					logger.info("ydbCommitJob truncate begin:" + waitPath + "\t" + job.toString());
					truncate();
					logger.info("ydbCommitJob truncate end:" + waitPath + "\t" + job.toString());
				} else if (query.length() > 0) {
					logger.info("ydbCommitJob deleteByQuery begin:" + query + "," + waitPath + "\t" + job.toString());
					deleteByQueryString(query);
					logger.info("ydbCommitJob deleteByQuery end:" + query + "," + waitPath + "\t" + job.toString());
				}
				String tmpPathDir = job.getString("ydb_tmp");
				
				if ((tmpPathDir != null) && (tmpPathDir.length() > 0)) {
					logger.info("ydbCommitJob ydb_tmp init:" + tmpPathDir + "," + waitPath + "\t" + job.toString());
					
	
					// Opened as ya100reader, so init runs synchronously in the constructor with no
					// flush thread, binlog or recovery.
					RealTimeDirectory tmpDir = new RealTimeDirectory(Utils.pathToString(new Path(tmpPathDir, "index")), this.context.schema, StoreType.ya100reader);
					tmpDir.waitInit();
					logger.info("ydbCommitJob ydb_tmp waitfinish :" + tmpPathDir + "," + waitPath + "\t" + job.toString());
				
				    try
				    {
						this.diskDirectory.awaitWritable(this.locks.primaryLock);
						
						this.locks.primaryLock.writeLock().lock();
						//write timestamp
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						// The ts file is written before mergeFrom and taken away when the merge
						// fails, so only a retry after a finished merge skips this commit directory.
						FSDataOutputStream output=fs.create(timeStampPath);
						output.writeUTF(format.format(new Date(MillisecondClock.CLOCK.now())));
						output.close();
						
						
						try {
							this.diskDirectory.mergeFrom(tmpDir.diskDirectory, fs);
						} catch (Throwable e) {
							fs.delete(timeStampPath, false);
							throw e;
						}
						logger.info("ydbCommitJob ydb_tmp merger finish :" + tmpPathDir + "," + waitPath + "\t" + job.toString());
						this.commitChanges("ydbCommitJob", false,false);
						logger.info("ydbCommitJob ydb_tmp commitchanges finish :" + tmpPathDir + "," + waitPath + "\t" + job.toString());
						logger.info("ydbCommitJob finish " + tmpPathDir + "," + waitPath + "\t" + job.toString());
					}finally
					{
						// The finally block runs even when the merge failed. It switches the
						// temporary directory to read mode and creates a "mergerby_ya100"
						// directory under it.
						this.locks.primaryLock.writeLock().unlock();
						
						tmpDir.setForRead();
						
						String tmpLocalPath=tmpDir.context.description;
						fs.mkdirs(new Path(tmpLocalPath, "mergerby_ya100"));
					}
					logger.info("ydbCommitJob " + tmpPathDir + "," + waitPath + ">>>" + this.context.describe() + "");
					if (new Path(tmpPathDir).getName().startsWith(tmpCommitDirPrefix)) {
						fs.delete(new Path(tmpPathDir), true);
					}
				}
			}
			if (new Path(waitPath).getName().startsWith(commitDirPrefix)) {
				fs.delete(new Path(waitPath), true);
			}
		}
        // Runs after commitLock is released, retrying for up to about 100 s.
        purge(true);
	}

	/**
	 * Counts documents logged through addDocumentWithTxid. resetAndSyncLog resets it to zero.
	 */
	AtomicLong docCount=new AtomicLong(0);
	public void truncate() {
		if(isDestroyed())return;
		deleteAll();
	}

	public void flushBuffer() {
		if(isDestroyed())return;
		waitInit();
		flushToDisk(false);
	}

	/**
	 * Commit-only: moves buffered documents into a commit without RAM sync, reader renewal or log
	 * purging.
	 */
	public void forceSync() {
		if(isDestroyed())return;
		waitInit();
		waitAsyncPending(UniqConfig.INSTANCE().flushdoclistwaitsecs(), MillisecondClock.CLOCK.now());
		diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			commitChanges("forceSync2Ram", false,true);
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	/**
	 * Flushes first so buffered documents are on disk and covered by the delete. Both locks are
	 * then taken, primary before secondary. The transaction id captured before the delete becomes
	 * the saved id, and log segments older than it are purged.
	 */
	public void deleteByQuery(QueryList qList) {
		if(isDestroyed())return;
		if ((qList == null) || (qList.getQlist().size() == 0)) {
			return;
		}
		logger.info("deleteByQuery:" + qList);
		BooleanQuery query = ParamsUitls.QueryForDelete(qList);
		waitInit();
		waitLogFinish();
		flushToDisk(false);
		try {
			this.locks.primaryLock.writeLock().lock();
			this.locks.secondaryLock.writeLock().lock();
			long txid = this.diskDirectory.getMaxTxidFromLocal();
			this.diskDirectory.deleteByQuery(new Query[] { query });
			this.editlog.purgeLogsOlderThan(txid);
			this.diskDirectory.setSavedTxid(txid);
		}
		 finally {
			this.locks.secondaryLock.writeLock().unlock();
			this.locks.primaryLock.writeLock().unlock();
		}
		purge(true);
	}
	/**
	 * Wraps the condition in a full select so SqlQueryParser can build Solr params. For example,
	 * "age>3" becomes "select * from ydb where age>3 limit 0,100". The QueryList is then built
	 * from those params against this schema.
	 */
	public void deleteByQueryString(String query)
	{
		if(isDestroyed())return;
		if((query==null)||query.trim().isEmpty())
		{
			return;
		}
		SqlQueryParser sqlparser=new SqlQueryParser(true);
		sqlparser.parseSql("select * from ydb where "+query+" limit 0,100", 0L);
		ModifiableSolrParams solrParams=sqlparser.toSolrParams();
		logger.info("deleteByQuery:"+query+"\t"+solrParams);
		deleteByQuery(ParamsUitls.getQueryList(solrParams, this.context.schema));
	}

	/**
	 * Reads the last written transaction id before and after draining async batches and keeps the
	 * larger. It clears the disk directory before taking the locks, then saves that id, purges
	 * older log segments and releases every held commit.
	 */
	private void deleteAll() {
		if(isDestroyed())return;
		waitInit();
		waitLogFinish();
		long lastTxid = this.editlog.getLastWrittenTxId();		
		waitAsyncPending(UniqConfig.INSTANCE().flushdoclistwaitsecs(), MillisecondClock.CLOCK.now());
		
		try {
			this.diskDirectory.clear();
			this.locks.primaryLock.writeLock().lock();
			this.locks.secondaryLock.writeLock().lock();
			
			long txid = this.editlog.getLastWrittenTxId();
			long lastId=Math.max(txid, lastTxid);
			Map comits =this.diskDirectory.getCommits();
			editlog.purgeLogsOlderThan(lastId);
			this.diskDirectory.setSavedTxid(lastId);
			if (comits != null)
				for (Map.Entry cm : (Set<Map.Entry>) comits.entrySet())
					this.diskDirectory.releaseCommit((CommitState) cm.getValue());
		} finally {
			this.locks.secondaryLock.writeLock().unlock();
			this.locks.primaryLock.writeLock().unlock();
		}
        purge(true);
	}

	/**
	 * Returns false without committing when RAM holds no changes. Otherwise it commits with reader
	 * renewal and returns true.
	 */
	public boolean mayBeCommitRam() {
		if(isDestroyed())return false;
		this.diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			//nothing in ram to commit
			if (!diskDirectory.hasRamChanges())
				return false;
			this.commitChanges("mayBeCommitRam", true,false);
			
			return true;
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	/**
	 * Same as mayBeCommitRam, but keyed on pending buffer changes.
	 */
	public boolean mayBeCommitBuffer() {
		if(isDestroyed())return false;
		this.diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			if (!diskDirectory.hasBufferChanges())
				return false;
			this.commitChanges("mayBeCommitBuffwre", true,false);
			
			return true;
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}
	
	/**
	 * insertTag=true, so the document is written to the edit log before being buffered. docLock
	 * serializes this with other add paths.
	 */
	public void addDocument(YdbInputDocument document) throws IOException {
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		waitInit();
		synchronized (docLock) {
			addDocumentToMemory(document, true);
		}
	}
	/**
	 * insertTag=false makes writeLog return immediately, so updates are buffered without an
	 * edit-log entry.
	 */
	public void updateDocument(YdbInputDocument document) throws IOException
	{
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		waitInit();
		synchronized (docLock) {
			addDocumentToMemory(document, false);
		}
	}
	
	/**
	 * Writes only to the edit log, not to the buffer. The returned number is this instance's
	 * running document count, not a log transaction id.
	 */
	public long  addDocumentWithTxid(YdbInputDocument document) throws IOException
	{
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		waitInit();
	    writeLogDocument(document);
	    return docCount.incrementAndGet();
	}
	
	/**
	 * Updates counters and metrics with the batch size and the caller's logical row count, then
	 * queues the batch for asynchronous indexing under docLock.
	 */
	public void addIndexableDocs(ArrayList<ArrayList<IndexableField>> docs,int logical,Runnable callback)throws IOException
	{
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		int doccount=docs.size();
		this.stats.writeCount.addAndGet(doccount);
		metrics.limitNextBytes(logical);
		BlockCacheStats.onRows(doccount,logical);
		long now=MillisecondClock.CLOCK.now();
		this.stats.lastWriteTime.set(now);
		synchronized (docLock) {
			submitAddTask(docs,callback);
		}
	}
	
	public void writeLogDocument(YdbInputDocument document) throws IOException
	{
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		writeLog(document,true);
	}
	
	/**
	 * Logical rows come from the ydbsz_lyn field, and values below 1 become 1. bufferLock covers
	 * the log write, the buffer add and the count check. Exceptions from the log write or buffer
	 * add are logged, not rethrown, and maybeCommitByCount still runs.
	 */
	@SneakyThrows
	public void addDocumentToMemory(YdbInputDocument document,boolean insertTag) {
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		
		this.stats.writeCount.incrementAndGet();
		int logicalRows=Utils.parseInt(String.valueOf(document.getField("ydbsz_lyn")));
		logicalRows=Math.max(logicalRows, 1);
		this.metrics.limitNextBytes(logicalRows);
		BlockCacheStats.onDocument(logicalRows);
		synchronized(this.bufferLock)
		{
			long now=MillisecondClock.CLOCK.now();
			this.stats.lastWriteTime.set(now);
			try {
				writeLog(document,insertTag);
				diskDirectory.addDocument(document,logicalRows);
			}
			catch(Throwable ex)
			{
				logger.error("log error", ex);
			}
			maybeCommitByCount();
		}
	}

	/**
	 * A null batch is a commit-only request, as used by maybeCommitByCount.
	 */
	private void submitAddTask(ArrayList<ArrayList<IndexableField>> docs,Runnable callback) throws IOException {
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		asyncPool.flushAsync(this,new FlushDoclistRunnable(this,docs,callback));
	}
	/**
	 * 86400*7 = 604800 one-second polls, about seven days. The interview argument is now plus 20
	 * minutes.
	 */
	public void waitAllPending()
	{
		//七天等待时间
		long maxwait=86400*7;
		waitAsyncPending(maxwait,MillisecondClock.CLOCK.now()+1000*60*20);
	}
	/**
	 * Polls countPending once a second until nothing is pending or waitTimes exceeds maxWaitSecs.
	 * For example, maxWaitSecs=5 allows up to 6 sleeps. Interrupts are ignored.
	 */
	public void waitAsyncPending(long maxWaitSecs,long interviewMillis)
	{
		int pending=0;
		int waitTimes=0;
		do
		{
			pending=asyncPool.countPending(interviewMillis);
			if(pending<=0)
			{
				break;
			}
			logger.info("asyncPending waitpend "+waitTimes+"@"+maxWaitSecs+","+pending+"@"+asyncPool.inFlight.size());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			waitTimes++;
			if(waitTimes>maxWaitSecs)
			{
				break;
			}
		}while(true);
	}
	/**
	 * bufferLock guards the per-document buffer path, docLock serializes the add entry points, and
	 * commitLock serializes processYdbCommit.
	 */
	Object bufferLock = new Object();
	Object docLock = new Object();
	Object commitLock = new Object();
	final int checkInterval;
	final int docListFlushMillis;
	final int binlogFlushMillis;
	/**
	 * Checks only once the counter passes checkInterval; with 1000, the 1001st call checks and
	 * resets the counter. It queues a commit-only task if the disk directory needs a merge or
	 * docListFlushMillis have passed since lastCommitTime.
	 */
	private void maybeCommitByCount() throws IOException {
		if(this.isDestroyed())throw new IOException("this.isDestory()");
		if (opCounter.incrementAndGet() > checkInterval) {
			opCounter.set(0);
			boolean dmerger = diskDirectory.needsMerge();
			long now=MillisecondClock.CLOCK.now();
			boolean flush=now-lastCommitTime>docListFlushMillis;
			if(dmerger||flush)
			{
				lastCommitTime=now;
				submitAddTask(null,null);
			}
		}
	}
	
	/**
	 * Syncs at most once per binlogFlushMillis. lastFlushLogTime is updated before the sync, so a
	 * failed sync waits a full interval before the next try.
	 */
	public void syncLogPeriodically()
	{
		if(this.isDestroyed())return;
		long now=MillisecondClock.CLOCK.now();
		if(now-lastFlushLogTime>this.binlogFlushMillis)
		{
			lastFlushLogTime=now;
			try
			{
				waitLogFinish();
				editlog.sync();
			}
			catch(Throwable ex)
			{
				HeartBeatRunTimeWarnExceptions.reportException("flushBinLog",ex);
				logger.error("logExecute "+context.describe(), ex);
			}
		}
	}
	/**
	 * Passes showLog=true, so a held lock is logged.
	 */
	public boolean isLockedSkipLog()
	{
		return this.isWriteLocked(true);
	}
	/**
	 * Probes with tryLock and unlocks at once. The answer is only a snapshot and can change right
	 * after it returns.
	 */
	public boolean isWriteLocked(boolean showLog)
	{
	    if(this.locks.primaryLock.writeLock().tryLock())
	    {
	    	this.locks.primaryLock.writeLock().unlock();
	        return false;
	    }
	    else
	    {
	    	if(showLog)
	    	{
	    		logger.info("isLocking so skip "+context.describe());
	    	}
	    	return true;
	    }
	}
	/**
	 * A null list skips adding and only commits pending buffer changes.
	 */
	public void flushDocs()
	{
		flushDocList((ArrayList<ArrayList<IndexableField>>)null);
	}
	/**
	 * Records lastReadTime and resets the op counter. addDocs receives primaryLock for its own
	 * locking. Buffer changes are then committed with reader renewal under primaryLock's write
	 * lock.
	 */
	void flushDocList(ArrayList<ArrayList<IndexableField>> docs) {
		if(this.isDestroyed())return;
		long now=MillisecondClock.CLOCK.now();
		this.stats.lastReadTime.set(now);
		this.opCounter.set(0);
			
		if(docs!=null)
		{
		    this.diskDirectory.addDocs(docs,this.locks.primaryLock);
		}
		
		diskDirectory.awaitWritable(this.locks.primaryLock);
		this.locks.primaryLock.writeLock().lock();
		try {
			if (diskDirectory.hasBufferChanges()) {
				this.commitChanges("flushDocList ", true,false);
			}
		} finally {
			this.locks.primaryLock.writeLock().unlock();
		}
	}

	/**
	 * Every caller in this class holds primaryLock's write lock. prepareCommit runs outside
	 * secondaryLock, and only commitBuffer runs under it. With commitOnly it stops there.
	 * Otherwise RAM is synced and committed, and log segments are purged only for a positive
	 * transaction id. Errors there are reported but do not stop the optional reader reopen.
	 * IOExceptions from the earlier steps are reported and logged, not thrown.
	 */
	private void commitChanges(String srcTag, boolean renewReader,boolean commitOnly) {
		if(this.isDestroyed())return;
		logger.info(srcTag + " commitchanges begin");
		try {
			CommitState commitState = this.diskDirectory.prepareCommit();
			this.locks.secondaryLock.writeLock().lock();
			try {
				this.opCounter.set(0);
				this.diskDirectory.commitBuffer(commitState);
			} finally {
				this.locks.secondaryLock.writeLock().unlock();
			}
			
			if(commitOnly)
			{
				return;
			}

			this.diskDirectory.syncRam(this.locks.secondaryLock);
			if (diskDirectory.hasRamChanges()) {
				logger.info(srcTag + " commitchanges commit ram begin");
				try {
					this.diskDirectory.commitRam(this.locks.secondaryLock, renewReader);
					long lastTxid= this.diskDirectory.getMaxTxidFromLocal();
					if(lastTxid>0L)
					{
				       this.editlog.purgeLogsOlderThan(lastTxid);
					}
					else
					{
						logger.info(srcTag + " ################getMaxTxidFromLocal txid<0"+lastTxid);
					}
				} catch (Throwable ex) {
					HeartBeatRunTimeWarnExceptions.reportException("purgeLogsOlderThan",ex);
				}
				logger.info(srcTag + " commitchanges commit ram finish");
			}
			if (renewReader) {
				if (this.diskDirectory.needsReopen(false)) {
					this.diskDirectory.reopen(false, this.locks.secondaryLock);
				}
			}
		} catch (IOException ex) {
			HeartBeatRunTimeWarnExceptions.reportException("commitBuffer2Search",ex);
			logger.error(srcTag + " commitchanges", ex);
		}
		logger.info(srcTag + " commitchanges end");
	}
	
	/**
	 * Counts buffered operations since the last count check or commit. Several paths reset it.
	 */
	private AtomicInteger opCounter = new AtomicInteger(0);
	long lastCommitTime=MillisecondClock.CLOCK.now();
	long lastFlushLogTime =MillisecondClock.CLOCK.now();
	public void cleanCheck() {
		this.processCleanCheck(true);
	}
	private final long createTime=MillisecondClock.CLOCK.now();
	/**
	 * Does nothing until init completes. It syncs the edit log, then, only if primaryLock is free
	 * at that moment, purges log segments up to the local max transaction id and lists pending
	 * commits. The sorted list is only logged.
	 */
	public void processCleanCheck(boolean isCheck) {
        if(this.isDestroyed())return;
		if (!this.inited.get())
			return;
		logger.info("################cleanCheck " + this.context.describe());
		try {
			waitLogFinish();
			this.editlog.sync();
		} catch (Throwable ex) {
			HeartBeatRunTimeWarnExceptions.reportException("log_sync",ex);
			logger.error("cleanCheck " + this.context.describe(), ex);
		}
		List<String> buffers = new ArrayList<>();
		if (this.locks.primaryLock.writeLock().tryLock()) {
			try {
				long maxTxid=this.diskDirectory.getMaxTxidFromLocal();
				if(maxTxid>0)
				{
				    this.editlog.purgeLogsOlderThan(maxTxid);
				}
				else
				{
					logger.info("################cleanCheck getMaxTxidFromLocal txid<0"+maxTxid);
				}
				
				buffers = this.diskDirectory.listPendingCommits(isCheck);
				
			} finally {
				this.locks.primaryLock.writeLock().unlock();
			}
		}
		if (buffers.size() > 0) {
			Collections.sort(buffers);
			logger.info("processYa100CommitByHeartBeat begin " + buffers.toString());
		}
	}
	
	/**
	 * Opens the edit log and replays entries after the locally saved transaction id.
	 * RecoverCounter tallies replayed entries for the log line, which is compared with the
	 * document count read beforehand.
	 */
	private void recoverFromEditlog(Configuration conf)
	{
		long now=MillisecondClock.CLOCK.now();
		logger.info("recoverFromEditlog begin:"+context.describe());
		
		long oldCount=this.diskDirectory.getDocCount();

		editlog.createEditLog();
		long savedTxid=this.diskDirectory.getMaxTxidFromLocal();
		
		logger.info("recoverFromEditlog savedTxid:"+savedTxid+","+context.describe());
		
		AtomicLong recoverCount=new AtomicLong(0);
		long maxTxid=editlog.recover(savedTxid, savedTxid, new RecoverCounter(this,recoverCount));
		long spanMills=MillisecondClock.CLOCK.now()-now;
		logger.info("##recovercount##"+"count="+recoverCount.get()+",oldcount"+oldCount+",savedTxid="+savedTxid+",getLastTxId="+maxTxid+",timetaken="+spanMills+","+this.context.describe());
	}

	/**
	 * If the edit log refuses writes, it reruns initRealtime and polls up to 30 times, one minute
	 * apart, so roughly 30 minutes. It returns either way, so callers proceed even when the log is
	 * still not writable.
	 */
	public void waitLogFinish() {
		waitInit();
		if (!this.editlog.isAllowWrite()) {
			this.initRealtime(MillisecondClock.CLOCK.now());
			for (int i = 0; i < 30; i++) {
				logger.info("waitLogFinish "+this.context.description);
				if(this.editlog.isAllowWrite())
				{
					break;
				}
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
				this.initRealtime(MillisecondClock.CLOCK.now());
				
			}
			if (!this.editlog.isAllowWrite()) {
				logger.info("skip write log"+this.context.description);
				return;
			}
		}
	}


	/**
	 * Zeroes docCount and syncs the log through synclogNoScroll.
	 */
	public void resetAndSyncLog() {
		if(isDestroyed())return;
		this.docCount.set(0);
		this.waitLogFinish();
		this.editlog.synclogNoScroll();
	}

	/**
	 * insertTag=false skips logging entirely, before the destroyed check.
	 */
	public void writeLog(YdbInputDocument doc,boolean insertTag) {
		if(!insertTag)
		{
			return;
		}
		if(isDestroyed())return;
		waitLogFinish();
		editlog.writelog(doc);
	}
	/**
	 * Closes on garbage collection if close was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	/**
	 * closed is set first, so repeat calls return at once. setForRead runs even for a destroyed
	 * directory, but the log segment is ended only when not destroyed.
	 */
	public void close() {
		if(closed)
			return;
		closed=true;
		setForRead();
		if(isDestroyed())return;
		waitLogFinish();
		editlog.endCurrentLogSegment();
	}
	public static String tmpIndexDirName="indexLinks_tmp";
	/**
	 * Commit directory prefix. commitByTag globs for it, and processYdbCommit deletes only
	 * directories whose name starts with it.
	 */
	public static String commitDirPrefix="ydbcommit_";
	/**
	 * A ydb_tmp directory is deleted after its merge only when its name starts with this prefix.
	 */
	public static String tmpCommitDirPrefix="ydbtmpcommit_";
    /**
     * Per-instance flusher. It receives async batches, and its pending count is drained by
     * waitAsyncPending.
     */
    DoclistFlusher asyncPool=new DoclistFlusher();
    
    /**
     * Seconds, read by getForSearch to bound its two wait phases.
     */
    int recoverWaitFirst=UniqConfig.INSTANCE().recoverWait1();
	int recoverWaitSecond=UniqConfig.INSTANCE().recoverWait2();
	/**
	 * When true, a blocking getForSearch that times out throws instead of returning an empty
	 * handle.
	 */
	boolean recoverTimeoutFail=UniqConfig.INSTANCE().recoverTimeoutError();
}
