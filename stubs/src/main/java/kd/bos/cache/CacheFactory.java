// Stand-in for the host platform: entry to the caches.
package kd.bos.cache;

public class CacheFactory {
    public static CommonCacheFactory getCommonCacheFactory() {
        return new CommonCacheFactory();
    }
}
