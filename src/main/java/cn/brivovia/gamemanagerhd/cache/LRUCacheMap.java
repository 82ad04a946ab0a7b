/*
 * Caps a LinkedHashMap at mMaxCapacity entries. The default constructor keeps insertion order, so
 * with capacity 2, putting a, b, c drops a.
 */
package cn.brivovia.gamemanagerhd.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
	private int mMaxCapacity;

	public LRUCacheMap(int maxCapacity) {
		super();
		mMaxCapacity = maxCapacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		if (size() > mMaxCapacity) {
			return true;
		}
		return false;
	}

}
