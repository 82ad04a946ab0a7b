package android.support.v4.b;

import android.util.LruCache;

/**
 * Stand-in for support-v4's LruCache as an obfuscated build names it (android.support.v4.b.d),
 * which the project's code was written against: a(K,V) put, a(K) get, b(K) remove, and the
 * overridable a(boolean,K,V,V) entryRemoved and b(K,V) sizeOf. It hands on to
 * android.util.LruCache.
 */
public class d<K, V> {
	/**
	 * This wrapper needs API 12, unlike support-v4, which ships its own copy.
	 */
	private final LruCache<K, V> cache;

	public d(int maxSize) {
		cache = new LruCache<K, V>(maxSize) {
			@Override
			protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
				a(evicted, key, oldValue, newValue);
			}

			@Override
			protected int sizeOf(K key, V value) {
				return b(key, value);
			}
		};
	}

	/**
	 * entryRemoved: called for an evicted, replaced or removed entry.
	 */
	protected void a(boolean evicted, K key, V oldValue, V newValue) {
	}

	/**
	 * sizeOf: the size of one entry in the unit of maxSize; 1 by default.
	 */
	protected int b(K key, V value) {
		return 1;
	}

	/**
	 * put; returns the previous value or null.
	 */
	public final V a(K key, V value) {
		return cache.put(key, value);
	}

	/**
	 * get
	 */
	public final V a(K key) {
		return cache.get(key);
	}

	/**
	 * remove; returns the removed value or null.
	 */
	public final V b(K key) {
		return cache.remove(key);
	}
}
