/*
 * Caches web images on disk for browser tabs and tells the page's script when a local copy is
 * ready. completedFiles is a concurrent set of finished absolute paths, filled at startup from the
 * cache directory and kept current on deletions by a FileObserver; pendingUrls marks downloads in
 * flight. loadImage takes a local path and a remote url from a URI, and a five-thread pool
 * downloads into a .tmp file that ImageDownloadCallback renames into place.
 */
package cn.brivovia.gamemanagerhd.cache2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.FileObserver;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.bridge.JSBridgeDispatcher;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.network.HttpDownloader;
import cn.brivovia.gamemanagerhd.network.HttpDownloader.DownloadListener2;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCache {

	private static final String LOG_TAG = ImageCache.class.getSimpleName();

	private final ConcurrentHashMap<String, String> completedFiles = new ConcurrentHashMap<String, String>();
	
	private final ConcurrentHashMap<String, String> pendingUrls = new ConcurrentHashMap<String, String>();
	
	private ExecutorService executor;
	
	private CacheDirObserver cacheObserver;
	
	BrivoViaClientApplication app;
	
	public ImageCache() {
		initCache();
		executor = Executors.newFixedThreadPool(5);
	}

	private void initCache() {
		app = BrivoViaClientApplication.getInstance();
		
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.endsWith(".tmp");
			}
		};
		File saveDir = null;
		try {
			saveDir = CommonUtil.getWebImageDir(app);
			// A null listing makes the loop throw; the catch only logs it, so the cache starts
			// empty but the observer is still attached when saveDir was obtained.
			final String[] imagePaths = saveDir.list(filenameFilter);
			final String rootDir = saveDir.getAbsolutePath(); 
			for (int i = 0; i < imagePaths.length; i++) {
				completedFiles.put(rootDir + "/" + imagePaths[i], "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (saveDir != null) {
			try {
				// Only deletions are watched, because new files are added to completedFiles by the
				// download callback itself.
				cacheObserver = new CacheDirObserver(saveDir.getAbsolutePath(), FileObserver.DELETE | FileObserver.DELETE_SELF);
				cacheObserver.startWatching();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadFile(final String url, final String path, final DownloadListener2 listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(path);
					// Missing parent directories are created first, because FileOutputStream
					// cannot open a file in a directory that does not exist.
					if (!NativeUtil.fileExists(file.getParent())) {
						file.getParentFile().mkdirs();
					}
					HttpDownloader.download(url, new FileOutputStream(path), 5, listener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void loadImage(final String rawUrl, final BrowserTab tab) {
		final Uri uriParse = Uri.parse(rawUrl);
		final String path = uriParse.getPath();

		if (path == null) {
			return;
		}

		if (!CommonUtil.isUnderDir(CommonUtil.getWebImageDir(app), new File(path))) {
			return;
		}

		if (!completedFiles.containsKey(path)) {

			final String rootDir = path.substring(0, path.lastIndexOf('/') + 1);
			final String rootUrl = "file://" + rootDir;

			String khdFileBak = uriParse.getQueryParameter("filebak");
			final String fileName = uriParse.getLastPathSegment();
			// A filebak parameter naming a file already cached in the same directory is served at
			// once, passing the requested file name and that file's URL, both escaped, to the
			// page.
			if (khdFileBak != null && completedFiles.containsKey(rootDir + khdFileBak)) {
				JSBridgeDispatcher.evaluateJs(tab,
						"BrivoViaClient.onSetImage('" + escapeJsString(fileName) + "','"
								+ escapeJsString(rootUrl + khdFileBak) + "')", false);
			} else {
				if (pendingUrls.containsKey(path)) {
					TaskExecutor.execute2(new Runnable() {
						@Override
						public void run() {
							
						}
					});
				} else {
					// The path is marked pending before the task is queued, so a second call for
					// it arriving meanwhile does not start another download.
					pendingUrls.put(path, "");
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								// Writing to path.tmp keeps half-written data out of the startup
								// scan and out of completedFiles until the callback renames it.
								File file = new File(path + ".tmp");
								if (!NativeUtil.fileExists(file.getParent())) {
									file.getParentFile().mkdirs();
								}
								final String url = uriParse.getQueryParameter("url");
								if (url != null && app.getNetworkState() != NetworkState.UNAVAILABLE) {
									final String filePath = file.getAbsolutePath();
									HttpDownloader.download(url, new FileOutputStream(filePath), 3,
											new ImageDownloadCallback(url, file, path, tab));
								} else {
									// With no url parameter or no network, the pending mark is
									// dropped so a later call can retry.
									pendingUrls.remove(path);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Escapes a value for a quoted JavaScript string. Backslash and both quote marks get a
	 * backslash; angle brackets, the Unicode line and paragraph separators and other characters
	 * below 0x20 become Unicode escapes. A null value becomes the text null.
	 */
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	class ImageDownloadCallback implements DownloadListener2 {

		private String url;
		private File file;
		private String path;
		private BrowserTab tab;
		
		public ImageDownloadCallback(String url, File src, String path, BrowserTab tab) {
			this.url = url;
			this.file = src;
			this.path = path;
			this.tab = tab;
		}
		
		@Override
		public void onProgress(long current, long total) {

		}

		@Override
		public void onFinished() {
			// 处理gif(截取其第一帧)
			if (path.toLowerCase().endsWith(".gif")) {
				// A .gif is decoded and re-saved as PNG under the final path, and then the temp
				// file is deleted. If this throws, for example because decodeFile returned null,
				// the temp file is renamed unchanged instead.
				try {
					Bitmap gifBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					gifBitmap.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(path));
					gifBitmap.recycle();
					new File(file.getAbsolutePath()).delete();
				} catch (Exception e) {
					CommonUtil.renameFile(file.getAbsolutePath(), path);
				}
			} else {
				CommonUtil.renameFile(file.getAbsolutePath(), path);
			}
			// The path is marked completed before it leaves pending, so a loadImage call in
			// between finds it cached.
			completedFiles.put(path, "");
			pendingUrls.remove(path);
			
			final String fileName = url.substring(url.lastIndexOf('/') + 1);
			JSBridgeDispatcher.evaluateJs(tab,
					String.format("NineGameClient.onSetImage('%s','%s')", escapeJsString(fileName), escapeJsString(path)),
					false);
		}

		@Override
		public void onError(Exception e) {
			// A failure deletes the partial temp file and clears both maps, so the next loadImage
			// for this path starts over.
			file.delete();
			completedFiles.remove(path);
			pendingUrls.remove(path);
		}

	}
	
	class CacheDirObserver extends FileObserver {

		private String cacheDir;
		
		public CacheDirObserver(String dir, int mask) {
			super(dir, mask);
			cacheDir = dir;
		}

		@Override
		public void onEvent(int event, String path) {
			// The observer reports names relative to the watched directory, so the key is rebuilt
			// as dir/name to match the startup scan.
			if (event == FileObserver.DELETE) {
				completedFiles.remove(cacheDir + "/" + path);
			} else if (event == FileObserver.DELETE_SELF) {
				completedFiles.clear();
				stopWatching();
				CommonUtil.getWebImageDir(BrivoViaClientApplication.getInstance());
				startWatching();
			}
		}
	}

}
