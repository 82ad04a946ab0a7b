package cn.brivovia.gamemanagerhd.util.loader.image;

import android.content.Context;
import android.graphics.Bitmap;

import cn.brivovia.gamemanagerhd.network.HttpDownloader;
import cn.brivovia.gamemanagerhd.util.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * ImageWorker that fetches images over HTTP into the disk cache and decodes them scaled down to
 * the image size. A UrlProcessor may rewrite each URL before it is requested.
 */
public class ImageFetcher extends ImageWorker {

	/**
	 * Rewrites an image URL before it is requested and cached.
	 */
	public interface UrlProcessor {
		String processUrl(String url);
	}

	private int imageWidth;
	private int imageHeight;
	private UrlProcessor urlProcessor;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);
		setImageSize(imageWidth, imageHeight);
	}

	/**
	 * Bitmaps are decoded no larger than needed to cover this size.
	 */
	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	public void setUrlProcessor(UrlProcessor processor) {
		urlProcessor = processor;
	}

	@Override
	protected String toRequestUrl(String url) {
		return urlProcessor != null ? urlProcessor.processUrl(url) : url;
	}

	@Override
	protected Bitmap processBitmap(String url, File cacheFile) {
		// Without an open disk cache, the image goes to a file in the app's cache directory and is
		// deleted once decoded.
		boolean keep = cacheFile != null;
		File file = keep ? cacheFile : new File(context.getCacheDir(), ImageCache.md5(url) + ".img");
		// A kept file that already exists is decoded without fetching. A temporary file is always
		// fetched.
		if (!keep || !file.exists()) {
			if (!fetch(url, file)) {
				return null;
			}
		}
		Bitmap bitmap = BitmapUtil.decodeSampledBitmapFile(file.getAbsolutePath(), imageWidth, imageHeight);
		if (bitmap == null || !keep) {
			// A file that does not decode is not kept, so the next load fetches it again.
			file.delete();
		}
		return bitmap;
	}

	/**
	 * Downloads url into a temporary file next to file and renames it into place when complete.
	 */
	private boolean fetch(String url, File file) {
		// The thread id keeps two threads loading the same URL from writing one temporary file.
		// Renaming on completion means the cache file is either absent or whole.
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		boolean ok;
		try {
			ok = HttpDownloader.download(url, new FileOutputStream(tmp), 1, null);
		} catch (FileNotFoundException e) {
			ok = false;
		}
		// A failed rename also drops the download, so no partial file stays behind.
		if (!ok || !tmp.renameTo(file)) {
			tmp.delete();
			return false;
		}
		return true;
	}
}
