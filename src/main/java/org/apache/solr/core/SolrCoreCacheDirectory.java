/*
 * Caches open RealTimeDirectory instances by path in three caches: a write cache, an expiring read
 * cache, and an all-use cache that holds the last directory handed out for each path. getRealTime
 * checks existence for the mustExists modes, then takes the shared lock and runs either the write
 * lookup or the read lookup. When the write cache evicts a directory, a background task switches
 * it to read mode, moves it into the expiring read cache and merges it. When the read cache
 * expires a directory, it is merged and closed. Any directory found marked destroyed is purged
 * from all three caches through distoryWrap.
 */
package org.apache.solr.core;

import cn.net.zalsaza.blockcache.CacheEvictionCallback;
import cn.net.zalsaza.blockcache.ExpiringCache;
import cn.net.zalsaza.blockcache.PartitionCache;
import cn.net.zalsaza.blockcache.RealTimeDirectory;
import cn.net.zalsaza.blockcache.StoreType;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCoreCacheDirectory {

	/**
	 * Supplies the schema lazily; get() is called only when a new directory has to be opened.
	 */
	public static interface RequestSchema {
		IndexSchema get();
	}

	/**
	 * Both mustExists values first require the path to exist on the configured file system; the
	 * two write values take the write lookup, and the other two take the read lookup.
	 */
	public static enum OPENTYPE {

		forread, forwrite, mustExists_forwrite,mustExists_forread
	}

	/**
	 * Cache key compared by path string alone; a null path is allowed and equals another null
	 * path.
	 */
	public static class PartionKey {

		@Override
		public String toString() {
			return "PartionKey [path=" + path + "]";
		}

		private String path;

		public PartionKey(String path) {
			super();
			this.path = path;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PartionKey other = (PartionKey) obj;
			if (path == null) {
				if (other.path != null) {
					return false;
				}
			} else if (!path.equals(other.path)) {
				return false;
			}
			return true;
		}
	}

	public static Logger log = (Logger) LoggerFactory
			.getLogger(SolrCoreCacheDirectory.class);

	/**
	 * Serialises the lookups in getRealTime with the write-eviction task's move into the read
	 * cache, so a directory is not taken back as a writer while it is being switched to read.
	 */
	private Object lock = new Object();
	/**
	 * Timer pool shared by all three caches.
	 */
	private TimerPools times_closerealtime = new TimerPools(
			"SolrCoreCacheDirectory_forrealtime");

	/**
	 * Four named threads run the eviction work, so merging and closing happen off the thread that
	 * triggered the eviction.
	 */
	AutoShutdownPool cleanThreadDirectory = NamedThreadPool
			.createWithNamePoolFix(4, "clean_search_dir");

	/**
	 * Formats the array from getStat; for example {3,1,2,0} gives "read:3,writer:1@2,expire:0".
	 */
	public static String printStat(int stats[]) {
		return "read:" + stats[0] + ",writer:" + stats[1] + "@" + stats[2]
				+ ",expire:" + stats[3];
	}

	/**
	 * Order is all-use cache size, write-cache secondary size, write-cache size, then expiring
	 * read cache size, matching the labels in printStat.
	 */
	public int[] getStat() {
		return new int[] { forRealTimeDirExpiresAll.size(),
				forRealTimeDir_forWrite.secondarySize(),
				forRealTimeDir_forWrite.size(), forRealTimeDirExpires.size() };
	}

	/**
	 * Reports three sizes; the write cache's secondary count is not included.
	 */
	public void getStat(Map<String, String> out_vars) {
		out_vars.put("core_dir_read_lyn",
				String.valueOf(forRealTimeDirExpiresAll.size()));
		out_vars.put("core_dir_writer_lyn",
				String.valueOf(forRealTimeDir_forWrite.size()));
		out_vars.put("core_dir_expire_lyn",
				String.valueOf(forRealTimeDirExpires.size()));
	}

	// 永远保持最后一次读写的结果
	public ExpiringCache<PartionKey, RealTimeDirectory> forRealTimeDirExpiresAll = new ExpiringCache<PartionKey, RealTimeDirectory>(
			times_closerealtime, 604800, null);

	// 查询过期
	public ExpiringCache<PartionKey, RealTimeDirectory> forRealTimeDirExpires = new ExpiringCache<PartionKey, RealTimeDirectory>(
			times_closerealtime, 604800,
			new CacheEvictionCallback<PartionKey, RealTimeDirectory>() {
				public void commit() {
				}

				@Override
				public void expire(final PartionKey key,
						final RealTimeDirectory dir) {
					// A destroyed directory needs no merge or close here, because destory has
					// already taken it out of the caches.
					if (dir.isDestroyed()) {
						return;
					}
					// ts stays at -1 until run starts, so before that getStartTs reports the
					// current time.
					cleanThreadDirectory.execute(new RunWithName() {
						AtomicLong ts = new AtomicLong(-1L);

						@Override
						public long getStartTs() {
							if (ts.get() > 0)
								return ts.get();
							return MillisecondClock.CLOCK.now();
						}

						@Override
						public void run() {
							ts.set(MillisecondClock.CLOCK.now());
							// Directories of type ya100reader are left open; all other types wait
							// for init, merge with argument 0 and are then closed.
							if (!dir.getType().equals(StoreType.ya100reader)) {
								dir.waitInit();
								dir.mergeAndWait(0L);
								dir.close();
							}
						}

						@Override
						public int warntimetout() {
							return 3600;
						}

						@Override
						public int timetout() {
							return 604800;
						}

						@Override
						public String debugmsg() {
							return "realtimeexpires";
						}

					});

				};
			}, null);

	/**
	 * Size and lifetime come from configuration; on eviction a directory is handed back to the
	 * read side instead of being closed.
	 */
	public PartitionCache forRealTimeDir_forWrite = new PartitionCache(
			UniqConfig.INSTANCE().IndeWriterCacheSize(), times_closerealtime,
			UniqConfig.INSTANCE().IndeWriterCacheSecs(),
			new CacheEvictionCallback<PartionKey, RealTimeDirectory>() {
				public void commit() {
				}

				@Override
				public void expire(final PartionKey key,
						final RealTimeDirectory dir) {
					if (dir.isDestroyed()) {
						return;
					}
					cleanThreadDirectory.execute(new RunWithName() {
						AtomicLong ts = new AtomicLong(-1L);

						@Override
						public long getStartTs() {
							if (ts.get() > 0)
								return ts.get();
							return MillisecondClock.CLOCK.now();
						}

						@Override
						public void run() {
							ts.set(MillisecondClock.CLOCK.now());
							if (!dir.getType().equals(StoreType.ya100reader)) {
								// 转换为过期读
								synchronized (lock) {
									// A request may have taken it back as a writer meanwhile.
									if (forRealTimeDir_forWrite.peek(key) == dir) {
										return;
									}
									// Switched to read mode before it becomes visible in the read
									// cache.
									dir.setForRead();
									forRealTimeDirExpires.put(key, dir);
								}
								// Waiting and merging run outside the lock, so lookups are not
								// blocked during a merge.
								dir.waitInit();
								dir.mergeAndWait(0L);
							}
						}

						@Override
						public int timetout() {
							return 604800;
						}

						@Override
						public int warntimetout() {
							return 3600;
						}

						@Override
						public String debugmsg() {
							return "forrealtimedir_write";
						}

					});

				};
			});

	public SolrCoreCacheDirectory() {

	}

	/**
	 * The existence check runs before the lock is taken, so the file system call does not hold up
	 * other lookups. Any Throwable, including the IOException, is rethrown unchecked.
	 */
	@SuppressWarnings("deprecation")
	public RealTimeDirectory getRealTime(String path, RequestSchema scheme,
			OPENTYPE ot, StoreType st) {
		try {
			if (OPENTYPE.mustExists_forwrite.equals(ot)
					|| OPENTYPE.mustExists_forread.equals(ot)) {
				if (!HadoopUtil.getFs(
						UniqConfig.INSTANCE().getConfCache()).exists(
						new Path(path))) {
					throw new IOException("mustExists path " + path);
				}
			}
			synchronized (lock) {
				if (OPENTYPE.forwrite.equals(ot)
						|| OPENTYPE.mustExists_forwrite.equals(ot)) {
					return getForRealTimeWrite(path, scheme, st);
				} else {
					return getForRealTimeRead(path, scheme, st);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Only drops the entries from the three caches; it neither marks the directories destroyed nor
	 * closes them.
	 */
	public void remove(String path) {
		PartionKey hdfsCoreKey_ = new PartionKey(path);

		forRealTimeDir_forWrite.remove(hdfsCoreKey_);
		forRealTimeDirExpires.remove(hdfsCoreKey_);
		forRealTimeDirExpiresAll.remove(hdfsCoreKey_);
	}

	/**
	 * An explicit store type wins. Otherwise paths that, once normalised, start with the
	 * configured path get ydb, and every other path gets ya100reader.
	 */
	public StoreType getType(String path, StoreType st) {
		if (st != null) {
			return st;
		}
		String stripedFsPath = Utils.pathToString(new Path(UniqConfig
				.INSTANCE().ydbPath()));
		if (Utils.pathToString(new Path(path)).startsWith(stripedFsPath)) {
			log.info("getType " + path + ":ydb");
			return StoreType.ydb;
		} else {
			log.info("getType " + path + ":ya100");
			return StoreType.ya100reader;
		}
	}

	/**
	 * Looks in the write cache first, then in the read cache, then in the all-use cache. A reused
	 * directory is switched to write mode; if none is found, a new one is opened. The result is
	 * then registered in the all-use cache and as a secondary entry of the write cache.
	 */
	private RealTimeDirectory getForRealTimeWrite(String path, RequestSchema indexSchanme, StoreType st) {
		PartionKey key = new PartionKey(path);
		RealTimeDirectory dir = null;
		// Only the destroyed check matters here: a destroyed entry in the all-use cache purges the
		// key from every cache before the write lookup.
		distoryWrap(key, forRealTimeDirExpiresAll.peekOrGet(key));

		dir = distoryWrap(key, forRealTimeDir_forWrite.getOrLoad(key));
		if (dir == null) {
			// Removing it from the read cache means it is held only on the write side from now on.
			dir = distoryWrap(key, forRealTimeDirExpires.remove(key));
			if (dir == null) {
				dir = distoryWrap(key,
						forRealTimeDirExpiresAll.get(key));
			}
			// If opening fails, the error is rethrown and nothing is put in the caches.
			if (dir != null) {
				dir.setForWrite();
			} else {
				long start = MillisecondClock.CLOCK.now();
				try {
					dir = new RealTimeDirectory(path, indexSchanme.get(), getType(path, st));
				} catch (Throwable e) {
					log.error("getForWrite error", e);
					HeartBeatRunTimeExceptions.reportException("corecache", e);
					throw sneakyThrow(e);
				}
				long last = MillisecondClock.CLOCK.now();
				log.info("open getForRealTimeWrite time taken:" + key.toString()
						+ "," + (last - start));
			}
			forRealTimeDirExpiresAll.put(key, dir);
			forRealTimeDir_forWrite.putSecondary(key, dir);
		}
		return dir;
	}

	private void destory(final PartionKey key) {
		RealTimeDirectory dir = forRealTimeDirExpiresAll.remove(key);
		if (dir != null && !dir.isDestroyed()) {
			dir.markDestroyed();
		}
		dir = forRealTimeDirExpires.remove(key);
		if (dir != null && !dir.isDestroyed()) {
			dir.markDestroyed();
		}

		dir = forRealTimeDir_forWrite.remove(key);
		if (dir != null && !dir.isDestroyed()) {
			dir.markDestroyed();
		}
	}

	/**
	 * Returns null for a destroyed directory after purging its key; a null or live directory
	 * passes through unchanged.
	 */
	public RealTimeDirectory distoryWrap(final PartionKey key, RealTimeDirectory dir) {
		if (dir != null && dir.isDestroyed()) {
			destory(key);
			return null;
		}
		return dir;
	}

	/**
	 * Looks in the read cache, then the all-use cache, then peeks at the write cache, opening a
	 * new directory only if all three miss. A hit in the read cache or all-use cache is returned
	 * without re-registering it.
	 */
	private RealTimeDirectory getForRealTimeRead(String path, RequestSchema scheme, StoreType st) {
		PartionKey key = new PartionKey(path);
		RealTimeDirectory dir = null;
		forRealTimeDirExpiresAll.peekOrGet(new PartionKey(path));

		dir = distoryWrap(key, forRealTimeDirExpires.peekOrGet(key));

		if (dir == null) {
			dir = distoryWrap(key, forRealTimeDirExpiresAll.get(key));
		}
		if (dir == null) {
			// A directory currently held as a writer is returned for reading without changing its
			// mode.
			dir = distoryWrap(key, forRealTimeDir_forWrite.peek(key));
			if (dir == null) {
				long start = MillisecondClock.CLOCK.now();

				try {
					dir = new RealTimeDirectory(path, scheme.get(), getType(path, st));
				} catch (Throwable e) {
					log.error("getForWrite error", e);
					HeartBeatRunTimeExceptions.reportException("corecache", e);
					throw sneakyThrow(e);
				}
				long last = MillisecondClock.CLOCK.now();
				log.info("open getForRealTimeRead time taken:" + key.toString()
						+ "," + (last - start));
				// A freshly opened directory goes into the write cache, so its later eviction
				// moves it into the read cache through the write-cache callback.
				forRealTimeDir_forWrite.put(key, dir);
			}
			forRealTimeDirExpiresAll.put(key, dir);
		}
		return dir;
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable propagates; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
