/*
 * Holds drawables in an LruCache whose budget is counted in bitmap bytes. Each drawable is marked
 * in use when it is put in. When the cache drops it, the bitmap is either recycled or has its
 * in-use mark cleared, depending on recycleBitmaps.
 */
package cn.brivovia.gamemanagerhd.cache;

import android.support.v4.util.LruCache;

import cn.brivovia.gamemanagerhd.ui.RecyclingBitmapDrawable;

public class BitmapCache {

	private static final String TAG = BitmapCache.class.getSimpleName();

	private LruCache<String, RecyclingBitmapDrawable> cache;

	private boolean recycleBitmaps;

	public BitmapCache(int maxSize) {
		cache = new LruCache<String, RecyclingBitmapDrawable>(maxSize) {

			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
				recycleOrUnmark(evicted, key, oldValue, newValue);
			}

			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable value) {
				// Size is row stride times height. For example, a 100x100 ARGB_8888 bitmap counts
				// 400 × 100 = 40,000, so maxSize acts as a byte budget.
				return bitmapSize(key, value);
			}

			protected int bitmapSize(String key, RecyclingBitmapDrawable value) {
				return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
			}

			// LruCache calls this for eviction, for remove and for replacement by put alike, and
			// only oldValue is acted on.
			protected void recycleOrUnmark(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
				if (recycleBitmaps) {
					if (!oldValue.getBitmap().isRecycled()) {
						oldValue.getBitmap().recycle();
					}
				} else {
					oldValue.setInUse(false);
				}
			}
		};
	}

	public void put(String url, RecyclingBitmapDrawable bitmap) {
		bitmap.setInUse(true);
		cache.put(url, bitmap);
	}

	public RecyclingBitmapDrawable get(String url) {
		return cache.get(url);
	}

	public void remove(String url) {
		cache.remove(url);
	}

}
