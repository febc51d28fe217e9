/*
 * Callback given to AsyncGet.async by YdbDocValues.create; last stores the key and value in the
 * reader's field cache, and does nothing for a null reader.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.AsyncGet;

final class ReaderFieldCacheCallback implements AsyncGet.callbackRef {
    final YdbLeafReader reader;

    ReaderFieldCacheCallback(YdbLeafReader reader) {
        this.reader = reader;
    }

    @Override
    public void last(Object key, AsyncGet.AsyncValue val) {
        if(reader!=null) {
            reader.setFieldCache(key, val);
        }
    }
}
