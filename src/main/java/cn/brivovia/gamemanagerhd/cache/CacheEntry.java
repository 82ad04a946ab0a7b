/*
 * Pairs a key with an expiry time, which ExpiringCache compares against epoch seconds.
 */
package cn.brivovia.gamemanagerhd.cache;

public class CacheEntry {
    String key;
    long expiry;

    public CacheEntry(String key, long expiry) {
        this.key = key;
        this.expiry = expiry;
    }
}
