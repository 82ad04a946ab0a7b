/*
 * Stores string values with a time-to-live through DaoManager, saving an absolute expiry in epoch
 * seconds. Expired rows are deleted lazily when they are read.
 */
package cn.brivovia.gamemanagerhd.cache;

import cn.brivovia.gamemanagerhd.database.DaoManager;

public class ExpiringCache {
    private DaoManager store;

    public ExpiringCache(DaoManager store) {
        this.store = store;
    }

    public void put(String key, String value, int ttlSeconds) {
        long nw = System.currentTimeMillis() / 1000;
        // With now at 1,000 s and a ttl of 60, the row expires at 1,060.
        long expire = nw + ttlSeconds;
        store.saveDownloadCache(key, value, expire);
    }

    public String get(String key) {
        CacheEntry cacheEntry = store.getDownloadCache(key);
        if (cacheEntry == null) {
            return null;
        } else {
            // The test is strictly less than, so an entry is still returned during its expiry
            // second. An expired row is deleted and null is returned; otherwise the entry's key
            // field is returned.
            if (cacheEntry.expiry < System.currentTimeMillis() / 1000) {
                store.deleteDownloadCache(key);
            } else {
                return cacheEntry.key;
            }
        }
        return null;
    }

    /**
     * The result is discarded, so the only effect is purging the key if it has expired.
     */
    public void prefetch(String key) {
        get(key);
    }

    public void remove(String key) {
        store.deleteDownloadCache(key);
    }


}
