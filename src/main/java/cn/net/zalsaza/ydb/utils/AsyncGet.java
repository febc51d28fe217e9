/*
 * Caches values built by caller-supplied Callables in four pool kinds: a size-bounded LRU map, an
 * ExpiringCache, a map of SoftReferences and an ExpiringCache of WeakReferences. Each pool pairs
 * its cache with its own ThreadPoolLazy executor. Every async overload first reads the cache
 * without locking. On a miss or timeout it takes the per-(pool, key) lock from getLock and checks
 * again. It then either returns the stale value and refreshes it in the background, or submits the
 * load and blocks until it finishes. The loader stores its own result in the cache. The two-level
 * overloads put a CachePool or CachePoolTimer in front of a SoftCachePool, tagging keys with
 * "nonsoft" and "soft".
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.blockcache.ExpiringCache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class AsyncGet {
	public static Logger LOG = LoggerFactory.getLogger("AsyncGet");
	/**
	 * WeakCachePool loads call last with the refKey passed to async and the loaded or cached
	 * AsyncValue.
	 */
	public static interface callbackRef {
		 /**
		 * asyncget call back
         */
        void last(Object key,AsyncValue value);
	}
	
	
	/**
	 * Shared lock registry for all pool kinds, keyed by the two-element list [pool, key] and
	 * capped at 10240 entries. Once an entry is evicted, the next getLock for that pair creates a
	 * new lock object. The eviction listener does nothing.
	 */
	private static final ConcurrentMap<Object, Object> lockList = new ConcurrentLinkedHashMap.Builder<Object, Object>()
			.maximumWeightedCapacity(10240).listener(
					new EvictionListener<Object, Object>() {
						public void onEviction(Object key, Object val) {

						}
					}).build();

	/**
	 * Synchronized, so the get-then-put runs as one step and concurrent callers for the same pair
	 * get the same object. List equality compares elements, so the same pool instance with an
	 * equal key finds the same entry. The pools do not override equals, so pools match by
	 * identity.
	 */
	public static synchronized Object getLock(CachePool pool, Object key) {

		List l = Arrays.asList(pool, key);
		Object o = lockList.get(l);
		if (o == null) {
			o = new Object();
		}
		lockList.put(l, o);
		return o;
	}
	/**
	 * Same logic as the CachePool variant; all four pool kinds share the 10240 slots of lockList.
	 */
	public static synchronized Object getLock(WeakCachePool pool, Object key) {

		List l = Arrays.asList(pool, key);
		Object o = lockList.get(l);
		if (o == null) {
			o = new Object();
		}
		lockList.put(l, o);
		return o;
	}
	public static synchronized Object getLock(CachePoolTimer pool, Object key) {

		List l = Arrays.asList(pool, key);
		Object o = lockList.get(l);
		if (o == null) {
			o = new Object();
		}
		lockList.put(l, o);
		return o;
	}

	public static synchronized Object getLock(SoftCachePool pool, Object key) {

		List l = Arrays.asList(pool, key);
		Object o = lockList.get(l);
		if (o == null) {
			o = new Object();
		}
		lockList.put(l, o);
		return o;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast targets an erased type parameter, so it never fails and the original checked
		// exception propagates. The declared RuntimeException return type lets callers write throw
		// sneakyThrow(...) even though the method never returns.
		throw (T) thrown;
	}

	/**
	 * LRU pool whose ConcurrentLinkedHashMap is bounded to lruSize entries, paired with an
	 * executor of poolsize threads named after caller.
	 */
	static public class CachePool {

		String caller;

		public int getLruSize() {
			return lruSize;
		}
		@SuppressWarnings("all")
		public CachePool(final int poolsize, int lruSize, int task_timeout,
				final String caller) {

			// Passed into every WithNameCall this pool creates.
			this.task_timeout = task_timeout;

			this.caller = caller;
			this.poolsize = poolsize;
			this.lruSize = lruSize;
			final String callerx=this.caller;
			CACHE = new ConcurrentLinkedHashMap.Builder<Object, AsyncValue>()
					.maximumWeightedCapacity(this.lruSize)
					.listener(new EvictionListener<Object, AsyncValue>() {
						public void onEviction(Object key, AsyncValue val) {

							// Evicted entries are only logged at debug and then dropped; a later
							// async call for that key loads it again.
							LOG.debug("expires," + callerx + "," + String.valueOf(key));

						}
					}).build();
			LAZY = new ThreadPoolLazy(poolsize, this.caller);
		}
		/**
		 * The 10240 initializer runs before the constructor body, which always overwrites it with
		 * the lruSize argument.
		 */
		private int lruSize = 1024 * 10;

		public ConcurrentMap<Object, AsyncValue> CACHE;

		public ThreadPoolLazy LAZY;

		int task_timeout = 0;

		private int poolsize = 16;

		public AsyncValue remove(Object key) {
			return CACHE.remove(key);
		}

		public int getSize() {
			return CACHE.size();
		}
	}
	
	/**
	 * Same role as CachePool, but entries live in an ExpiringCache built from lruSize, a
	 * TimerPools named "CachePoolTimer_" plus caller, and expiretime. lruSize is not kept.
	 */
	static public class CachePoolTimer {

		String caller;

		@SuppressWarnings("all")
		public CachePoolTimer(final int poolsize, int lruSize, int expiretime, int task_timeout,
				final String caller) {

			this.task_timeout = task_timeout;

			this.caller = caller;
			final String callerx=this.caller;
			
			CACHE =  new ExpiringCache<Object,AsyncValue>(lruSize, new TimerPools("CachePoolTimer_"+callerx),expiretime, null, null);
			LAZY = new ThreadPoolLazy(poolsize, this.caller);
		}

		public ExpiringCache<Object, AsyncValue> CACHE;

		public ThreadPoolLazy LAZY;

		int task_timeout = 0;


		public AsyncValue remove(Object key) {
			return CACHE.remove(key);
		}

		public int getSize() {
			return CACHE.size();
		}
	}
	
	/**
	 * Like CachePool, but each value is wrapped in a SoftReference, so the garbage collector may
	 * clear it. A cleared reference is treated as a miss by async. poolsize goes to the executor
	 * and is not stored.
	 */
	static public class SoftCachePool {

		String caller;

		public int getLruSize() {
			return lruSize;
		}
		@SuppressWarnings("all")
		public SoftCachePool(final int poolsize, int lruSize, int task_timeout,
				final String caller) {

			this.task_timeout = task_timeout;

			this.caller = caller;
			this.lruSize = lruSize;
			
			final String callerx=this.caller;
			CACHE = new ConcurrentLinkedHashMap.Builder<Object, SoftReference<AsyncValue>>()
					.maximumWeightedCapacity(this.lruSize)
					.listener(new EvictionListener<Object, SoftReference<AsyncValue>>() {
						public void onEviction(Object key, SoftReference<AsyncValue> val) {

							LOG.debug("expires soft," + callerx + "," + String.valueOf(key));

						}
					}).build();
			LAZY = new ThreadPoolLazy(poolsize, this.caller);
		}
		private int lruSize = 1024 * 10;

		public ConcurrentMap<Object, SoftReference<AsyncValue>> CACHE;

		public ThreadPoolLazy LAZY;

		int task_timeout = 0;


		public SoftReference<AsyncValue> remove(Object key) {
			return CACHE.remove(key);
		}

		public int getSize() {
			return CACHE.size();
		}
	}
	
	/**
	 * Values are held by WeakReference in an ExpiringCache. A value can be collected once nothing
	 * outside the cache references it strongly. The timer pool uses the same "CachePoolTimer_"
	 * name prefix as CachePoolTimer.
	 */
	static public class WeakCachePool {

		String caller;

		public int getLruSize() {
			return lruSize;
		}
	

		@SuppressWarnings("all")
		public WeakCachePool(final int poolsize, int lruSize, int expiretime, int task_timeout,
				final String caller) {

			this.task_timeout = task_timeout;

			this.caller = caller;

			this.lruSize = lruSize;

			final String callerx=this.caller;
			
			CACHE =  new ExpiringCache<Object,WeakReference<AsyncValue>>(lruSize, new TimerPools("CachePoolTimer_"+callerx),expiretime, null, null);
			LAZY = new ThreadPoolLazy(poolsize, this.caller);
		}
		private int lruSize = 1024 * 10;

		public ExpiringCache<Object, WeakReference<AsyncValue>> CACHE;

		public ThreadPoolLazy LAZY;

		int task_timeout = 0;


		public WeakReference<AsyncValue> remove(Object key) {
			return CACHE.remove(key);
		}

		public int getSize() {
			return CACHE.size();
		}
	}

	/**
	 * A cached value with a creation or refresh timestamp. After ttime ms it is stale, and async
	 * starts a background refresh. After ttime+syncDelay ms, async must reload it synchronously.
	 */
	static public class AsyncValue {

		public Object getVal() {
			return val;
		}

		Object val;

		/**
		 * The 20-minute default applies only through the one-argument constructor; init always
		 * replaces it.
		 */
		private long ttime = 1000 * 60 * 20;
		
	    /**
	     * Equals 31,536,000,000 ms, or 365 days; the 1000l factor makes the product a long. Any
	     * ttime at or above it never times out. The two-level overloads pass Long.MAX_VALUE for
	     * this reason.
	     */
	    private static long NON_TIME_OUT = 365*24*60*60*1000l;
		/**
		 * Equals 604,800,000 ms, or 7 days; it is the grace period used when no syncDelay is
		 * given.
		 */
		private static long DefaultDelay=7*24*60*60*1000l;
		
		private boolean isNonTimeOut=false;
		
		private long syncDelay =DefaultDelay;
	
		public AsyncValue(Object val, long ttime) {
			this.init(val, ttime, DefaultDelay);
		}
		
	
		public AsyncValue(Object val, long ttime,long syncDelay) {
			this.init(val, ttime, syncDelay);
		}
		
		void init(Object val, long ttime,long syncDelay) {
			this.val = val;
			this.ttime = ttime;
			this.syncDelay=syncDelay;
			
			if(this.ttime>=NON_TIME_OUT)
				isNonTimeOut=true;
			else
			    isNonTimeOut=false;
		}
		
	
		/**
		 * Keeps the 20-minute ttime and 7-day syncDelay defaults.
		 */
		public AsyncValue(Object val) {
			this.val = val;
			isNonTimeOut=false;
		}

		/**
		 * Set when the value is constructed; fresh resets it when a stale value is served while
		 * its refresh runs.
		 */
		private long timestamp = MillisecondClock.CLOCK.now();

		public void fresh() {
			timestamp = MillisecondClock.CLOCK.now();
		}

		public boolean istimeout() {
			if(isNonTimeOut)
				return false;
			// Example: with ttime 60000, a value 60001 ms old is timed out and a value 60000 ms
			// old is not.
			return MillisecondClock.CLOCK.now() - timestamp > ttime;
		}

		public boolean istimeoutSync() {
			if(isNonTimeOut)
				return false;
			// Example: with ttime 60000 and the default delay, a value 61 s old is stale but can
			// still be served during a background refresh. A value older than 604,860,000 ms must
			// reload synchronously. The isNonTimeOut check returns early for huge ttime values, so
			// ttime+syncDelay cannot overflow for them.
			return MillisecondClock.CLOCK.now() - timestamp > ttime+syncDelay;
		}
	}
    /**
     * use ConcurrentMap
     */
	public static Object async(final CachePool pool, Object key,
			Callable<AsyncValue> callable) {

		// Lock-free fast path; a fresh hit returns without touching the lock registry.
		AsyncValue v = pool.CACHE.get(key);
		if (v != null)
			pool.CACHE.put(key, v);
		if (v == null || v.istimeout()) {
			synchronized (getLock(pool, key)) {

				// Re-read under the lock. If another thread finished loading while this one
				// waited, its fresh value is returned and the load is skipped.
				v = pool.CACHE.get(key);
				if (v == null || v.istimeout()) {
					final Object nkey = key;
					final Callable<AsyncValue> newcall = callable;
					// The loader puts its result into the cache before returning, so both the
					// background path and the blocking path update the cache. A failure is
					// reported, logged and rethrown wrapped in an Exception.
					Callable<AsyncValue> submit = new Callable<AsyncValue>() {

						@Override
						public AsyncValue call() {

							try {
								LOG.debug("INSTANCE  begin " + nkey.toString()
										+ ",queue:" + pool.CACHE.size() + ","
										+ pool.caller);

								long waittime = MillisecondClock.CLOCK.now();
								AsyncValue val = newcall.call();
								pool.CACHE.put(nkey, val);
								LOG.info("CachePool " + nkey.toString()
										+ ",queue:" + pool.CACHE.size()
										+ ",timetaken:"
										+ (MillisecondClock.CLOCK.now() - waittime)
										+ "," + pool.caller);
								return val;
							} catch (Throwable e) {
                                HeartBeatRunTimeWarnExceptions.reportException("CachePool", e);
								LOG.error("INSTANCE  error " + nkey.toString()
										+ "," + pool.caller, e);
								throw sneakyThrow(new Exception(e));
							}
						}

					};

					// A stale value still inside syncDelay is returned right away while the reload
					// runs through WithNameCall.run. That method logs failures and swallows them,
					// so the old value stays cached. fresh() restarts the ttime window, so later
					// callers do not queue more refreshes until the value times out again.
					if (v != null && !v.istimeoutSync()) {
						pool.LAZY
								.get()
								.execute(
										new WithNameCall(submit, pool.caller,
												pool.task_timeout));
						v.fresh();
						return v.val;
					} else {
						// A missing value, or one past ttime+syncDelay, is loaded while this
						// thread holds the key's lock. Other callers for the same key wait on the
						// lock, then find the new value on their re-read. Any failure is rethrown
						// wrapped in an IOException.
						YdbTimeoutSubmitService<AsyncValue> task = new YdbTimeoutSubmitService<AsyncValue>(
								pool.LAZY.get());
						task.submit(new WithNameCall(submit, pool.caller,
								pool.task_timeout));
						try {
							v = task.take().get();
						} catch (Throwable e) {
                            HeartBeatRunTimeWarnExceptions.reportException("CachePool", e);
							throw sneakyThrow(new IOException(e));
						}
					}
				}
			}
		}
		return v.val;

	}
    /**
     * use ExpiringCache
     */
	public static Object async(final CachePoolTimer pool, Object key,
			Callable<AsyncValue> callable) {

		// Same flow as the CachePool overload, over the ExpiringCache.
		AsyncValue v = pool.CACHE.get(key);
		if (v != null)
			pool.CACHE.put(key, v);
		if (v == null || v.istimeout()) {
			synchronized (getLock(pool, key)) {

				v = pool.CACHE.get(key);
				if (v == null || v.istimeout()) {
					final Object nkey = key;
					final Callable<AsyncValue> newcall = callable;
					Callable<AsyncValue> submit = new Callable<AsyncValue>() {

						@Override
						public AsyncValue call() {

							try {
								LOG.debug("INSTANCE  begin " + nkey.toString()
										+ ",queue:" + pool.CACHE.size() + ","
										+ pool.caller);

								long waittime = MillisecondClock.CLOCK.now();
								AsyncValue val = newcall.call();
								pool.CACHE.put(nkey, val);
								LOG.info("CachePool " + nkey.toString()
										+ ",queue:" + pool.CACHE.size()
										+ ",timetaken:"
										+ (MillisecondClock.CLOCK.now() - waittime)
										+ "," + pool.caller);
								return val;
							} catch (Throwable e) {
                                HeartBeatRunTimeWarnExceptions.reportException("CachePool", e);
								LOG.error("INSTANCE  error " + nkey.toString()
										+ "," + pool.caller, e);
								throw sneakyThrow(new Exception(e));
							}
						}

					};

					if (v != null && !v.istimeoutSync()) {
						pool.LAZY
								.get()
								.execute(
										new WithNameCall(submit, pool.caller,
												pool.task_timeout));
						v.fresh();
						return v.val;
					} else {
						YdbTimeoutSubmitService<AsyncValue> task = new YdbTimeoutSubmitService<AsyncValue>(
								pool.LAZY.get());
						task.submit(new WithNameCall(submit, pool.caller,
								pool.task_timeout));
						try {
							v = task.take().get();
						} catch (Throwable e) {
                            HeartBeatRunTimeWarnExceptions.reportException("CachePool", e);
							throw sneakyThrow(new IOException(e));
						}
					}
				}
			}
		}
		return v.val;

	}
    /**
     * use ConcurrentMaps double check, a CachePool in front of a SoftCachePool
     */
	public static Object async(final CachePool pool,final SoftCachePool softPool, Object key,
			final Callable<AsyncValue> callable) {

		// The outer key becomes ["nonsoft", key] and the inner key becomes ["soft", key]. The
		// outer AsyncValue uses Long.MAX_VALUE, so the outer entry never times out and leaves only
		// by LRU eviction. The inner soft entry keeps the ttime the callable chose. The outer load
		// runs on pool's executor, and from there it may block on softPool's executor.
		return async(pool, Arrays.asList("nonsoft", key),
				new Callable<AsyncValue>() {

					@Override
					public AsyncValue call() {
                        Object v=async(softPool, Arrays.asList("soft", key),new Callable<AsyncValue>(){
							@Override
							public AsyncValue call() throws Exception {
								return callable.call();
							}
                        });                      
						return new AsyncValue(v,Long.MAX_VALUE);

					}

				});

	}
    /**
     * a CachePoolTimer in front of a SoftCachePool
     */
	public static Object async(final CachePoolTimer timer,final SoftCachePool pool, Object key,
			final Callable<AsyncValue> callable) {

		// Same layering as the CachePool variant. Outer entries never report a timeout, so they
		// leave the timer cache only through the ExpiringCache's own removal.
		Object v=async(timer, Arrays.asList("nonsoft", key),
				new Callable<AsyncValue>() {

					@Override
					public AsyncValue call() {
                        Object v=async(pool, Arrays.asList("soft", key),new Callable<AsyncValue>(){
							@Override
							public AsyncValue call() throws Exception {
								return callable.call();
							}
                        });                      
						return new AsyncValue(v,Long.MAX_VALUE);

					}

				});
	    return v;
	}
    public static Object remove(final SoftCachePool pool,Object key){
    	{
    		// Uses the key exactly as given. Entries written by the two-level overloads are stored
    		// under Arrays.asList("soft", key).
    		return pool.CACHE.remove(key);
    	}
   }
    /**
     * use double check ConcurrentMaps and SoftReference
     */
	public static Object async(final SoftCachePool pool,  Object key,
			final Callable<AsyncValue> call) {

		// A reference whose value was collected counts as a miss, logged at debug. Only live hits
		// are written back.
		SoftReference<AsyncValue> sv = pool.CACHE.get(key);
		AsyncValue v=null;
		if (sv != null){
            v=sv.get();
            if(v==null)
            {
            	if (LOG.isDebugEnabled()) {
            		LOG.debug("SoftReference miss " + key.toString()
						+ "," + pool.caller);
            	}
            }
            else{
		        pool.CACHE.put(key, sv);
            }
		}
		if (v == null || v.istimeout()) {
			synchronized (getLock(pool, key)) {
				// If the entry is now absent, v keeps the value from the first read, which already
				// failed the timeout test, so the load still proceeds.
				sv=pool.CACHE.get(key);
				if(sv!=null)
					v=sv.get();
				if (v == null || v.istimeout()) {
					final Object nkey = key;
					final Callable<AsyncValue> newcall = call;
					Callable<AsyncValue> submit = new Callable<AsyncValue>() {

						@Override
						public AsyncValue call() {

							try {
								if (LOG.isDebugEnabled()) {
									LOG.debug("SoftCachePool INSTANCE  begin " + nkey.toString()
										+ ",queue:" + pool.CACHE.size() + ","
										+ pool.caller);
								}

								long waittime = MillisecondClock.CLOCK.now();
								AsyncValue val = newcall.call();
								// Only a soft reference is cached; the value returned to the
								// caller is held strongly.
								pool.CACHE.put(nkey, new SoftReference<AsyncValue>(val));
								if (LOG.isDebugEnabled()) {
									LOG.debug("SoftCachePool  " + nkey.toString()
										+ ",queue:" + pool.CACHE.size()
										+ ",timetaken:"
										+ (MillisecondClock.CLOCK.now() - waittime)
										+ "," + pool.caller);
								}
								return val;
							} catch (Throwable e) {
								HeartBeatRunTimeWarnExceptions.reportException("SoftCachePool", e);
								LOG.error("SoftCachePool INSTANCE  error " + nkey.toString()
										+ "," + pool.caller, e);
								throw sneakyThrow(new Exception(e));
							}
						}

					};

					// Same stale-while-refresh or blocking-load choice as in the CachePool
					// overload.
					if (v != null && !v.istimeoutSync()) {
						pool.LAZY
								.get()
								.execute(
										new WithNameCall(submit, pool.caller,
												pool.task_timeout));
						v.fresh();
						return v.val;
					} else {
						YdbTimeoutSubmitService<AsyncValue> task = new YdbTimeoutSubmitService<AsyncValue>(
								pool.LAZY.get());
						task.submit(new WithNameCall(submit, pool.caller,
								pool.task_timeout));
						try {
							v = task.take().get();
						} catch (Throwable e) {
							HeartBeatRunTimeWarnExceptions.reportException("SoftCachePool", e);
							throw sneakyThrow(new IOException(e));

						}
					}
				}
			}
		}
		return v.val;

	}
	
	/**
	 * WeakCachePool, the callback gets refKey and the value
	 */
	public static Object async(final WeakCachePool pool,  Object key,final Object refKey,final callbackRef callback,
			final Callable<AsyncValue> call) {

		// Same flow as the SoftCachePool overload, with weak references plus a callback that
		// receives refKey.
		WeakReference<AsyncValue> sv = pool.CACHE.get(key);
		AsyncValue v=null;
		if (sv != null){
            v=sv.get();
            if(v==null)
            {
            	if (LOG.isDebugEnabled()) {
            		LOG.debug("SoftReference miss " + key.toString()
						+ "," + pool.caller);
            	}
            }
            else{
		        pool.CACHE.put(key, sv);
            }
		}
		if (v == null || v.istimeout()) {
			synchronized (getLock(pool, key)) {
				sv=pool.CACHE.get(key);
				if(sv!=null)
					v=sv.get();
				if (v == null || v.istimeout()) {
					final Object nkey = key;
					final Callable<AsyncValue> newcall = call;
					Callable<AsyncValue> submit = new Callable<AsyncValue>() {

						@Override
						public AsyncValue call() {

							try {
								if (LOG.isDebugEnabled()) {
									LOG.debug("WeakCachePool INSTANCE  begin " + nkey.toString()
										+ ",queue:" + pool.CACHE.size() + ","
										+ pool.caller);
								}
	
								
								long waittime = MillisecondClock.CLOCK.now();
								AsyncValue val = newcall.call();
								
								pool.CACHE.put(nkey, new WeakReference(val));
								// Runs on the loader thread after the value is cached, and only
								// when the load returned non-null.
								if(callback!=null&&val!=null)
									callback.last(refKey,val);
								if (LOG.isDebugEnabled()) {
									LOG.debug("WeakCachePool  " + nkey.toString()
										+ ",queue:" + pool.CACHE.size()
										+ ",timetaken:"
										+ (MillisecondClock.CLOCK.now() - waittime)
										+ "," + pool.caller);
								}
								return val;
							} catch (Throwable e) {
								HeartBeatRunTimeWarnExceptions.reportException("SoftCachePool", e);
								LOG.error("WeakCachePool INSTANCE  error " + nkey.toString()
										+ "," + pool.caller, e);
								throw sneakyThrow(new Exception(e));
							}
						}

					};

					if (v != null && !v.istimeoutSync()) {
						pool.LAZY
								.get()
								.execute(
										new WithNameCall(submit, pool.caller,
												pool.task_timeout));
						v.fresh();
						return v.val;
					} else {
						YdbTimeoutSubmitService<AsyncValue> task = new YdbTimeoutSubmitService<AsyncValue>(
								pool.LAZY.get());
						task.submit(new WithNameCall(submit, pool.caller,
								pool.task_timeout));
						try {
							v = task.take().get();
						} catch (Throwable e) {
							HeartBeatRunTimeWarnExceptions.reportException("WeakCachePool", e);
							throw sneakyThrow(new IOException(e));

						}
					}
				}
			}
		}
		// Reached on a fresh hit, after waiting on the lock, and after a blocking load. After a
		// blocking load the callback therefore fires twice: once in the loader and once here. The
		// stale-value early return above does not reach this line.
		if(callback!=null&&v!=null)
			callback.last(refKey,v);
		return v.val;

	}

	/**
	 * Wraps a loader for both executor paths. call(), used by the blocking submit, records the
	 * start time and propagates failures. run(), used by execute for background refreshes,
	 * discards the result and logs failures.
	 */
	public static class WithNameCall extends NamedThreadPool.RunWithName implements
			YdbTimeoutSubmitService.CallableWithName<AsyncValue> {
		final Callable<AsyncValue> call;

		final String taskname;

		final int timeout;

		public WithNameCall(Callable<AsyncValue> call, String taskname,
				int timeout) {

			this.call = call;

			this.taskname = taskname;

			this.timeout = timeout;
		}

		/**
		 * Stays -1 until call() starts, and run() never sets it. Until then getStartTs reports the
		 * current time, so elapsed time reads as zero.
		 */
		AtomicLong ts = new AtomicLong(-1);

		@Override
		public long getStartTs() {
			if (ts.get() > 0)
				return ts.get();
			else
				return MillisecondClock.CLOCK.now();
		}

		@Override
		public AsyncValue call() throws Exception {
			ts.set(MillisecondClock.CLOCK.now());
			return this.call.call();
		}

		@Override
		public String debugmsg() {

			return taskname;
		}

		@Override
		public void run() {
			try {
				this.call.call();
			} catch (Exception e) {
				HeartBeatRunTimeWarnExceptions.reportException("SoftCachePool_call", e);
				LOG.error("WithNameCall", e);
			}

		}

		@Override
		public int timetout() {

			return timeout;
		}

		@Override
		public int warntimetout() {

			return 0;
		}
	}
}
