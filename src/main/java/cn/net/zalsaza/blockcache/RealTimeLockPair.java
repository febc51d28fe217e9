/*
 * Two independent reentrant read-write locks for one real-time directory; nothing here fixes the
 * order in which they are taken.
 */
package cn.net.zalsaza.blockcache;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RealTimeLockPair {
	public ReadWriteLock primaryLock = new ReentrantReadWriteLock();
	public ReadWriteLock secondaryLock = new ReentrantReadWriteLock();
}
