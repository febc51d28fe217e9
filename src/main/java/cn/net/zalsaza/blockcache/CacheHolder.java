/*
 * Lazily takes the shared cache from CacheBase.getInstance; configure fetches it first, so the
 * call never runs on null.
 */
package cn.net.zalsaza.blockcache;

public class CacheHolder {
    private static CacheBase cache = null;

    public static void configure(int capacityMB, int blockBits) {
        getCache();
        cache.configure(capacityMB, blockBits);

    }

    public static CacheBase getCache() {
        if (cache == null)
            cache = CacheBase.getInstance();
        return cache;

    }
}
