/*
 * Listener for the key lock map; onEviction forwards to evicted, whose body is empty, so dropping
 * a lock object has no side effect.
 */
package cn.net.zalsaza.blockcache;

import com.googlecode.concurrentlinkedhashmap.EvictionListener;

final class KeyLockEvictionListener implements EvictionListener<LongArrayKey, Object> {


    public void evicted(LongArrayKey arg0, Object arg1) {
    }

    @Override
    public void onEviction(LongArrayKey argument1, Object argument2) {

        this.evicted(argument1, argument2);
    }

}
