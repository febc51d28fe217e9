/*
 * Process-wide singleton that hands out a Kafka producer holder through AsyncGet's cache pool.
 * When the pool needs a value for the key, ProducerInitTask builds a new producer.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet;

import java.util.Arrays;

public final class ProducerCache {
	public AsyncGet.CachePool pool = new AsyncGet.CachePool(2, 3, 600,
			"SyslogSender_pool");
	/**
	 * A constant key, so every call looks up the same cached entry.
	 */
	public Object key = Arrays.asList(1);

	public ProducerHolder getProducer() {
		return (ProducerHolder) AsyncGet.async(pool, key,
				new ProducerInitTask(this));
	}

	private static Object LOCK = new Object();
	private static ProducerCache instance = null;

	public final static ProducerCache getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ProducerCache();
			}
			return instance;
		}
	}
}
