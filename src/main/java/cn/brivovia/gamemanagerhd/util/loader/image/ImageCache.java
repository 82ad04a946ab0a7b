package cn.brivovia.gamemanagerhd.util.loader.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level cache of the image loader: decoded bitmaps in an LRU memory cache sized as a share of
 * the heap, and the fetched image files in the app's image directory. The files lie flat in that
 * directory, named by cache name, sub directory and the MD5 of the URL, so the start-up clean-up of
 * images not read for three days also evicts them.
 */
public class ImageCache {

	private final LruCache<String, BitmapDrawable> memCache;
	private final File diskDir;
	private final String filePrefix;
	private volatile boolean closed;

	/**
	 * @param memCache a memory cache shared with other caches, or null for a new one
	 */
	ImageCache(Builder builder, String subDir, LruCache<String, BitmapDrawable> memCache) {
		this.memCache = memCache != null ? memCache : createMemCache(builder);
		diskDir = CommonUtil.getImageDir(builder.context);
		// The trailing "_" stops clearCache from taking another cache's files. For example,
		// "icon_" does not match "icons_…", and a cache "a" (prefix "a_") does not match "a-b_…".
		filePrefix = builder.uniqueName + (subDir != null ? "-" + subDir : "") + "_";
	}

	static LruCache<String, BitmapDrawable> createMemCache(Builder builder) {
		// Heap share in kilobytes, the same unit sizeOf returns. For example, 0.1 of a 256 MiB
		// heap gives 26214 KB. The long is multiplied as a float before the cast.
		int maxKb = (int) (builder.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
		// LruCache rejects a maximum size of zero or less, so a share of 0, or a tiny heap, still
		// gets a cache of 1 KB.
		return new LruCache<String, BitmapDrawable>(Math.max(maxKb, 1)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Sized in kilobytes; an empty bitmap still counts as 1.
				return Math.max(value.getBitmap().getByteCount() / 1024, 1);
			}
		};
	}

	BitmapDrawable getBitmapFromMemCache(String key) {
		return memCache.get(key);
	}

	void addBitmapToMemCache(String key, BitmapDrawable drawable) {
		memCache.put(key, drawable);
	}

	/**
	 * The file that holds (or will hold) the image for key, or null once the cache is closed.
	 */
	File getDiskFile(String key) {
		if (closed) {
			return null;
		}
		// Made again on every call, so a file can still be written when the directory was removed
		// after construction.
		diskDir.mkdirs();
		return new File(diskDir, filePrefix + md5(key));
	}

	boolean isCached(String key) {
		// The memory cache is checked first. The disk check creates the image directory as a side
		// effect.
		if (memCache.get(key) != null) {
			return true;
		}
		File file = getDiskFile(key);
		return file != null && file.exists();
	}

	/**
	 * Files are written whole as they arrive (see ImageFetcher), so no write is ever pending; this
	 * only makes sure the directory is still there for the next file.
	 */
	void flush() {
		if (!closed) {
			diskDir.mkdirs();
		}
	}

	/**
	 * Stops reading and writing files; the memory cache stays usable (and shared).
	 */
	void close() {
		closed = true;
	}

	/**
	 * Empties the memory cache and deletes this cache's files.
	 */
	void clearCache() {
		memCache.evictAll();
		// list() gives null when the directory is missing or unreadable; then there is nothing to
		// delete.
		String[] names = diskDir.list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(filePrefix)) {
					new File(diskDir, name).delete();
				}
			}
		}
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Two lowercase hex digits per byte, high half first, keeping leading zeros (0x0a
				// gives "0a"). Every name is 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The fallback is deterministic, so the same text still finds its file, but different
			// URLs may share a name.
			return String.valueOf(text.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * Settings of a cache: its name (the file prefix) and the share of the heap for the memory
	 * cache.
	 */
	public static class Builder {
		final Context context;
		final String uniqueName;
		/**
		 * A fraction of the maximum heap, not a percentage: 0.1 is a tenth.
		 */
		float memCacheSizePercent = 0.1f;

		public Builder(Context context, String uniqueName) {
			this.context = context.getApplicationContext();
			this.uniqueName = uniqueName;
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}
}
