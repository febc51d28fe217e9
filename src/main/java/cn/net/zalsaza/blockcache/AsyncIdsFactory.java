/*
 * Supplies the factory that getValues hands to AsyncGet.async; each call() builds an AsyncValue
 * around a fresh, empty NamedWeight array sized by docValuesMaxOrd.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.Callable;

class AsyncIdsFactory implements Callable {
	final YdbDocValues2 owner;

	AsyncIdsFactory(YdbDocValues2 owner) {
		this.owner = owner;
	}
	public AsyncValue newAsyncValue() {
		NamedWeight[] ivs = new NamedWeight[UniqConfig.INSTANCE()
				.docValuesMaxOrd()];
		// The array slots start null and are filled later by the string lookups.
		AsyncValue av = new AsyncValue(ivs, Long.MAX_VALUE);
		
		return av;
	}
	@Override
	public Object call() {
		return newAsyncValue();
	}

}
