/*
 * Completion service that can put a timeout on each submitted task. submitWithname submits the
 * task; when its timeout is positive, it registers a TimeOutFuture under a new id in one
 * process-wide ExpiringCache held by Lazy. When the cache expires an entry, a check pool inspects
 * the task: finished tasks are dropped, tasks past their timeout are cancelled with interrupt, and
 * still-running ones are put back to be checked again. The cache's commit callback periodically
 * logs the tracked tasks and sends a summary to syslog. waitpending drains completions from this
 * service until only a given number of futures remain.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.blockcache.CacheEvictionCallback;
import cn.net.zalsaza.blockcache.ExpiringCache;
import cn.net.zalsaza.blockcache.PairVisitor;
import cn.net.zalsaza.blockcache.SyslogDataReceiver;
import cn.net.zalsaza.ydb.core.util.OSUtils;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class YdbTimeoutSubmitService<V> extends ExecutorCompletionService<V>{

  
  
  
  static Logger LOG = Logger.getLogger("YdbTimeoutSubmitService");
  
  public YdbTimeoutSubmitService(Executor executor) {
    super(executor);
  }

  /**
   * Blocks on take() until resp holds at most i futures, so i = 0 waits for every one. Each
   * completed future is removed from resp, and its non-null result is added when results is given.
   * Failures, including task exceptions, are logged and the loop carries on.
   */
  public <T> void waitpending(ArrayList<T> results, Set<Future<V>> resp, int i) {


    while(resp.size()>i){
      try {
        Future<V> future = YdbTimeoutSubmitService.this.take();
        resp.remove(future);
        if(results!=null){
          V history = future.get();
          if(history!=null){
            results.add((T) history);
          }
        }
      } catch (Throwable e) {
        LOG.error("waitpending err:", e);
      }
    }
  }

  NamedThreadPool.AutoShutdownPool executorpool;
  
  /**
   * Runs on the pool obtained from the auto-shutdown wrapper and keeps the wrapper in
   * executorpool.
   */
  public YdbTimeoutSubmitService(NamedThreadPool.AutoShutdownPool executor) {
    this(executor.getAutoFinalizePool(false));
    executorpool = executor;
  }
  NamedThreadPool.AutoFinalizePool executor ;
  
  private YdbTimeoutSubmitService(NamedThreadPool.AutoFinalizePool executor) {
    super(executor.pool);
    this.executor = executor;
  }

  /**
   * Same as the four-argument form with no warning threshold beyond the heartbeat default.
   */
  public Future<V> submitydb(final String taskn, final int timeout,final Callable<V> callable) {
    return submitydb(taskn,timeout,0,callable);
  }
    
  public Future<V> submitydb(final  String task,final int timeout,final int warntimeout, final Callable<V> callable) {
    final String taskName = StringUtils.cutForLog1024(task);
    return  submitWithname(new YdbTimeoutSubmitService.CallableWithName<V>() {
      
      // Stays -1 until the task actually starts. Before then getStartTs returns the current time,
      // so time spent waiting in the queue does not count toward the timeout.
      AtomicLong ts = new AtomicLong(-1);
      @Override
      public V call() throws Exception {
        this.ts.set(MillisecondClock.CLOCK.now());
       return callable.call();
      }
    // seconds
      @Override
      public int timetout() {
        return timeout;
      }
    
      @Override
      public String debugmsg() {
        return taskName;
      }

      @Override
      public long getStartTs() {
        if(ts.get()>0){
          return ts.get();
        }
        return MillisecondClock.CLOCK.now();
        
      }

      @Override
      public int warntimetout() {
        return warntimeout;
      }
    });
  }
  /**
   * Named tasks passed through the plain submit still get timeout tracking.
   */
  @Override
  public Future<V> submit(Callable<V> task) {
    if(task instanceof CallableWithName)
      return submitWithname((CallableWithName<V>)task);
    return super.submit(task);
  }
  
  public Future<V> submitWithname(CallableWithName<V> task) {
    Future<V> submit = super.submit(task);
    if(task.timetout()>0){
      final NothingException nothing = new NothingException("timeout");
      // The counter is static, so ids stay unique across every instance sharing the one expiring
      // cache.
      long id = taskCount.incrementAndGet();
      
      TimeOutFuture<V> oFuture = new TimeOutFuture<V>(submit, task,nothing);
      Lazy.LAZY().expires_map.put(id,oFuture);
      
    }
    return submit;
  }
  private static AtomicLong taskCount = new AtomicLong(0);

  public static int getTimeoutSize(){
    return Lazy.LAZY().expires_map.size();
  }
  /**
   * Written only by the periodic commit summary, so it can lag behind the live count by up to one
   * summary interval.
   */
  final static AtomicInteger LAST_LIVE_TIMEOUT_SIZE =new AtomicInteger();
  public static int getTimeoutLiveSize(){
    return LAST_LIVE_TIMEOUT_SIZE.get();
  }
  /**
   * Holds the state shared by every instance: the expiring cache, its eviction callback and the
   * check pool. It is created on the first LAZY() call.
   */
  public static class Lazy{
    RefreshCheck refreshCheck = new RefreshCheck(5*60);
    private CacheEvictionCallback<Long, TimeOutFuture<?>> timeout =new CacheEvictionCallback<Long,TimeOutFuture<?>>(){

            @Override
            public void expire(final Long l, final TimeOutFuture<?> future) {
              check.execute(new Runnable(){
                @Override
                public void run() {
                  // check task status
                  if(future.task.isDone()||future.task.isCancelled()){
                    if(LOG.isDebugEnabled())
                       LOG.debug("task  has finished :"+l+","+future.getRunStatus()+","+String.valueOf(future.command.debugmsg()));
                     
                     return;
                  }
                  
                  if(future.isTimeOut()){
                    
                    LOG.info("task timeout  set cancel:"+l+","+future.getRunStatus()+","+String.valueOf(future.command.debugmsg()));

                    
                    // Counts the kill through OSUtils before cancelling with interrupt.
                    OSUtils.inckill();
                    try {
                      future.task.cancel(true);
                    } catch (Throwable e) {
                      LOG.error("task timeout  set cancel:"+l+","+future.getRunStatus()+","+String.valueOf(future.command.debugmsg()),e);
                    }
                  }else{
                    LOG.info("task is running for "+l+","+future.getRunStatus()+","+String.valueOf(future.command.debugmsg()));
                    
                    // reput
                    Lazy.LAZY().expires_map.put(l,future);
                  }
                }
              });
              
                
            }

            @Override
            public void commit() {
              // The summary runs only when the refresh gate opens. Finished or cancelled entries
              // are listed in the log line; running ones are counted and sent to syslog with the
              // running and total counts.
              if(Lazy.LAZY().refreshCheck.check()){
                check.execute(new Runnable(){
                  @Override
                  public void run() {
                    final StringBuffer sb = new StringBuffer();
                    final AtomicInteger rsize = new AtomicInteger();
                    final StringBuffer sbr  = new StringBuffer();
                    expires_map.forEach(new PairVisitor<Long,TimeOutFuture<?>>(){
                            @Override
                            public void each(Long t, TimeOutFuture<?> value) {
                              if(value.task.isDone()||value.task.isCancelled()){
                                sb.append("[").append(value.getRunStatus()+","+String.valueOf(value.command.debugmsg())).append("],");
                              }else{
                                sbr.append(value.getRunStatus()+","+String.valueOf(value.command.debugmsg())).append("\n");
                                rsize.incrementAndGet();
                                if(LOG.isDebugEnabled())
                                  LOG.debug("expires_map running:"+t+","+value.getRunStatus()+","+String.valueOf(value.command.debugmsg()));
                              }
                              
                            }
                      
                    });

                    LAST_LIVE_TIMEOUT_SIZE.set(rsize.get());
                    LOG.info("expires_map finish: size:"+rsize.get()+"@"+expires_map.size()+","+StringUtils.cutForLog(sb.toString()));
                    final LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
                      map.put("running_lyn", String.valueOf(rsize.get()));
                      map.put("allthread_lyn", String.valueOf(expires_map.size()));

                      SyslogDataReceiver.enqueue("POOL", "THREAD_SUBMIT", "INTO", sbr.toString(),map);
                  }
                  
                  
                });
            
              }
            }
    };
    
    
    ExpiringCache<Long, TimeOutFuture<?>> expires_map = new ExpiringCache<Long,TimeOutFuture<?>>(new TimerPools("TimeoutExecutorCompletionService_timeout"),30,timeout);
    /**
     * The queue is unbounded, so the pool never grows past its single core thread, and expiry
     * checks run one at a time.
     */
    ThreadPoolExecutor check = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
        60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    private static Object LOCK = new Object();

    private static Lazy LAZYY = null;
    
    public static Lazy LAZY(){
      synchronized (LOCK) {
          if(LAZYY==null)
            LAZYY =  new Lazy();
          return LAZYY;
      }
    }
  }

  /**
   * timetout and warntimetout are in seconds; a timeout of 0 or less means the task is never
   * cancelled for time.
   */
  public static interface CallableWithName<V> extends Callable<V>{
    public String debugmsg();

    public int timetout();
    
    public int warntimetout();
    public long getStartTs();
  }
  public static class TimeOutFuture<V> {
    public TimeOutFuture(Future<?> submit,CallableWithName<V> command,NothingException nothing) {
      this.task = submit;
      this.command = command;
      this.nothing = nothing;
    }

    /**
     * First reports a warning once the run time passes the larger of the heartbeat timeout and the
     * task's warning time. It then returns true only if the run time exceeds the task timeout; for
     * example, a 30-second timeout with 31,000 ms elapsed returns true.
     */
    public boolean isTimeOut(){
      long now = MillisecondClock.CLOCK.now();
      
      if(now-command.getStartTs()>Math.max(HeartBeatRunTimeWarnInfo.getTimeout(),command.warntimetout()*1000L)){
        HeartBeatRunTimeWarnInfo.reportInfo("bigsubmit_"+command.getClass().getName(), command.debugmsg()+":"+getRunStatus(),nothing);
      }
      
      if(command.timetout()<=0)
        return false;
      
      if(now-command.getStartTs()>1000L*command.timetout())
        return true;
      
      return false;
    }
    Future<?> task ;
    CallableWithName<V> command;
    final NothingException nothing;
    /**
     * Set when the tracker is created at submit time, so it includes queue time, unlike the
     * command's start time.
     */
    long ts=MillisecondClock.CLOCK.now();
    public String getRunStatus() {
      long now = MillisecondClock.CLOCK.now();
      
      // Format is seconds since submission, seconds since start, and the timeout. For example,
      // submitted 45 s ago, running 40 s, with a 30 s timeout gives "45@40@30".
      return ""+(int)(now-ts)/1000+"@"+(int)(now-command.getStartTs())/1000+"@"+command.timetout();

    }
  }
  
}
