// Stand-in for the host platform: the common caches.
package kd.bos.cache;

public class CommonCacheFactory {
    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
