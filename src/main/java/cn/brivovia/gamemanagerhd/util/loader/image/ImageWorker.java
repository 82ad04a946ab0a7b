package cn.brivovia.gamemanagerhd.util.loader.image;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.LruCache;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.util.loader.CustomAsyncTask;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread: a memory-cache hit is shown at once, otherwise a
 * task on CustomAsyncTask's two-thread executor gets the bitmap from processBitmap (the subclass
 * reads the disk cache or fetches), caches it and sets it on the view, unless a later load for the
 * same view replaced it. A listener set for a view hears of every load that finishes on it.
 */
public abstract class ImageWorker {

	/**
	 * Told when a load finished on a view, with the drawable now shown (the failure image when the
	 * load failed).
	 */
	public interface ImageLoadListener {
		void onImageLoaded(ImageView imageView, Drawable drawable);
	}

	private static final int FADE_IN_TIME = 200;

	/** The pending load of each view, across all workers; touched on the UI thread only. */
	private static final Map<ImageView, LoadTask> tasks = new WeakHashMap<ImageView, LoadTask>();

	private final Map<ImageView, ImageLoadListener> listeners = new WeakHashMap<ImageView, ImageLoadListener>();
	/** Views whose last load through this worker has finished. */
	private final Map<ImageView, Boolean> loadedViews = new WeakHashMap<ImageView, Boolean>();

	protected final Context context;
	protected final Resources resources;
	private ImageCache imageCache;
	private int loadingResId;
	private int failResId;
	private boolean fadeIn = true;
	private volatile boolean exitTasksEarly;
	private boolean pauseWork;
	private final Object pauseLock = new Object();

	protected ImageWorker(Context context) {
		this.context = context.getApplicationContext();
		this.resources = context.getResources();
	}

	/**
	 * Fetches and decodes the image at url; runs on a worker thread.
	 *
	 * @param cacheFile where the file is to be kept, or null when there is no open disk cache
	 */
	protected abstract Bitmap processBitmap(String url, File cacheFile);

	/**
	 * The URL actually requested (and cached under) for url.
	 */
	protected String toRequestUrl(String url) {
		return url;
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	public void setLoadFailImage(int resId) {
		failResId = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void addImageCache(ImageCache.Builder builder) {
		imageCache = new ImageCache(builder, null, null);
	}

	public void addImageCache(FragmentManager fm, ImageCache.Builder builder) {
		addImageCache(fm, builder, null);
	}

	/**
	 * Keeps the memory cache in a retained fragment of fm, so that it survives the activity being
	 * recreated and is shared by the loaders of that activity with the same name and sub directory.
	 */
	public void addImageCache(FragmentManager fm, ImageCache.Builder builder, String subDir) {
		// A null subDir appears as "null" in the tag, which keeps it apart from every named sub
		// directory.
		String tag = "ImageCache:" + builder.uniqueName + ":" + subDir;
		RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		// A found fragment keeps its cache across re-creation; only a new one needs a cache made.
		if (fragment.memCache == null) {
			fragment.memCache = ImageCache.createMemCache(builder);
		}
		imageCache = new ImageCache(builder, subDir, fragment.memCache);
	}

	/**
	 * Shows the image at url in imageView.
	 *
	 * @param showLoading show the loading image while it loads; otherwise the view keeps what it
	 *            shows until the image arrives
	 */
	public void loadImage(String url, ImageView imageView, boolean showLoading) {
		// An empty URL counts as a failed load: the fail image is shown and the listener is told.
		if (url == null || url.length() == 0) {
			cancelWork(imageView);
			finish(imageView, null);
			return;
		}
		String requestUrl = toRequestUrl(url);
		// The memory cache is keyed by the processed URL, the same key LoadTask stores under.
		BitmapDrawable cached = imageCache != null ? imageCache.getBitmapFromMemCache(requestUrl) : null;
		if (cached != null) {
			// Cancelled first, so an older pending load cannot later replace the cached image.
			cancelWork(imageView);
			imageView.setImageDrawable(cached);
			finish(imageView, cached);
			return;
		}
		LoadTask pending = tasks.get(imageView);
		if (pending != null) {
			// The same worker already loading the same URL is left running, so binding a view
			// again does not restart it.
			if (pending.worker() == this && requestUrl.equals(pending.url)) {
				return;
			}
			pending.cancel(true);
		}
		// Cleared so that displayImage does not report the previous finish while this load is
		// pending.
		loadedViews.remove(imageView);
		LoadTask task = new LoadTask(imageView, requestUrl);
		tasks.put(imageView, task);
		if (showLoading) {
			if (loadingResId != 0) {
				imageView.setImageResource(loadingResId);
			} else {
				imageView.setImageDrawable(null);
			}
		}
		task.executeOnExecutor(CustomAsyncTask.DUAL_THREAD_EXECUTOR);
	}

	/**
	 * Sets the listener told of loads on imageView; when its last load has already finished it is
	 * told at once.
	 */
	public void displayImage(ImageView imageView, ImageLoadListener listener) {
		listeners.put(imageView, listener);
		// Told at once only when no load is pending on the view and its last load through this
		// worker has finished.
		if (listener != null && !tasks.containsKey(imageView) && loadedViews.containsKey(imageView)) {
			listener.onImageLoaded(imageView, imageView.getDrawable());
		}
	}

	public boolean isCached(String url) {
		return url != null && imageCache != null && imageCache.isCached(toRequestUrl(url));
	}

	/**
	 * While paused, loads wait before fetching (used while a list flings).
	 */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				// Wakes every task waiting in doInBackground2, not just one.
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * When set, pending loads end without fetching and nothing more is shown.
	 */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		// Unpaused so waiting tasks wake, see exitTasksEarly and end.
		setPauseWork(false);
	}

	public void flushCache() {
		if (imageCache != null) {
			imageCache.flush();
		}
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.close();
		}
	}

	public void clearCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}

	/**
	 * Cancels the pending load of imageView, whichever worker started it.
	 */
	public static void cancelWork(ImageView imageView) {
		LoadTask task = tasks.remove(imageView);
		if (task != null) {
			task.cancel(true);
		}
	}

	private void finish(ImageView imageView, Drawable drawable) {
		// Without a fail image, a failed load leaves the view showing what it had: the loading
		// image or the previous one.
		if (drawable == null && failResId != 0) {
			imageView.setImageResource(failResId);
		}
		loadedViews.put(imageView, Boolean.TRUE);
		ImageLoadListener listener = listeners.get(imageView);
		if (listener != null) {
			// This is the view's current drawable. After a fade-in, that is the
			// TransitionDrawable, not the BitmapDrawable.
			listener.onImageLoaded(imageView, imageView.getDrawable());
		}
	}

	private void show(ImageView imageView, BitmapDrawable drawable) {
		if (fadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), drawable});
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * One load: waits while paused, gets the bitmap, caches it and shows it if still wanted.
	 */
	private class LoadTask extends CustomAsyncTask<Void, Void, BitmapDrawable> {
		private final ImageView imageView;
		final String url;

		LoadTask(ImageView imageView, String url) {
			this.imageView = imageView;
			this.url = url;
		}

		ImageWorker worker() {
			return ImageWorker.this;
		}

		@Override
		protected BitmapDrawable doInBackground2(Void... params) {
			synchronized (pauseLock) {
				// An interrupt while waiting ends the load with no bitmap.
				while (pauseWork && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			// Checked after the pause, so loads that waited through setExitTasksEarly(true) do not
			// fetch.
			if (isCancelled() || exitTasksEarly) {
				return null;
			}
			// getDiskFile gives null once the cache is closed; processBitmap then uses a temporary
			// file.
			Bitmap bitmap = processBitmap(url, imageCache != null ? imageCache.getDiskFile(url) : null);
			if (bitmap == null) {
				return null;
			}
			BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
			if (imageCache != null) {
				imageCache.addBitmapToMemCache(url, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable drawable) {
			// Only the task still registered for the view may change it. A replaced or cancelled
			// one ends silently.
			if (tasks.get(imageView) != this) {
				return;
			}
			tasks.remove(imageView);
			// With exitTasksEarly set, nothing is shown and the listener is not told.
			if (exitTasksEarly) {
				return;
			}
			if (drawable != null) {
				show(imageView, drawable);
			}
			finish(imageView, drawable);
		}

		@Override
		protected void onCancelled(BitmapDrawable drawable) {
			// A newer task may already hold the view; only this task's own entry is removed.
			if (tasks.get(imageView) == this) {
				tasks.remove(imageView);
			}
		}
	}

	/**
	 * Headless fragment that keeps a memory cache across activity re-creation.
	 */
	public static class RetainFragment extends Fragment {
		LruCache<String, BitmapDrawable> memCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
