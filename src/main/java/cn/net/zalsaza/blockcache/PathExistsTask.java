/*
 * Callable that checks a path through YdbApi.ensurePath and wraps the Boolean result in an
 * AsyncValue with YdbApi.asyncTimeout, for use by AsyncGet lookups.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;

import java.util.concurrent.Callable;

final class PathExistsTask implements Callable<AsyncValue> {
	final String path;

	PathExistsTask(String path) {
		this.path = path;
	}

	public AsyncValue checkExists(){
		Boolean exists = YdbApi.ensurePath(path);
		return new AsyncValue(exists,YdbApi.asyncTimeout);
	}

	@Override
	public AsyncValue call() {
		return  checkExists();
	}
}
