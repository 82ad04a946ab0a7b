/*
 * Gives page script a set of static native actions: launching and installing packages, reading
 * files under the HTML directory, reporting device attributes, hashing or encrypting strings, a
 * shared session string store, and forwarding UI requests to the application's message center.
 * Each public method takes either (WebView, JSONObject) or (WebView) and is public static, which
 * is the signature shape JSBridgeDispatcher looks up by reflection. A method answers in one of two
 * ways: by returning a String, which the dispatcher passes back synchronously, or by calling a
 * JSBridgeDispatcher callback with the "callbackId" from args. Errors in the JSON arguments are
 * mostly printed and swallowed, so the page then gets a null, empty or default value, or no
 * callback at all.
 */
package cn.brivovia.gamemanagerhd.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.WebView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.bridge.io.FileIo;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.business.CommentSubmitManager;
import cn.brivovia.gamemanagerhd.cache.LRUCacheMap;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.message.Message.Type;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.Quad;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrivoViaClientJSBridge {
	
	private static final String TAG = BrivoViaClientJSBridge.class.getSimpleName();
	
	/**
	 * Static, so every WebView shares one key space; setSessionString writes to it and
	 * getSessionString reads it, optionally removing the entry.
	 */
	private static LRUCacheMap<String, String> sessionCache = new LRUCacheMap<String, String>(100);
	
	/**
	 * Used by readFileAsync to turn each ' into \' (for example it's becomes it\'s), because
	 * callbackWithQuotedString wraps the text in single quotes without escaping it.
	 */
	private static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile("'", Pattern.MULTILINE);
	
	public static void startupApp(WebView webView, JSONObject args) {
		try {
			String pkgName = args.getString("pkgName");
			startupApp(BrivoViaClientApplication.getInstance(), pkgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refuses to relaunch its own package and only shows a toast. For other packages,
	 * getLaunchIntentForPackage returns null when the package has no launch activity;
	 * startActivity then throws, and the catch only prints the error, so the page gets no
	 * feedback.
	 */
	public static void startupApp(BrivoViaClientApplication app, String pkgName) {
		if (pkgName.equals(app.getPackageName())) {
			app.showToast("已经启动九游游戏中心.");
		}
		else {
			try {
				PackageManager pm = app.getPackageManager();
				Intent i = pm.getLaunchIntentForPackage(pkgName);
				app.startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Deprecated
	public static void downloadApp(WebView webView, JSONObject args) {
	}
	
	/**
	 * Looks up the download record by gameId and pkgName and hands it to the message center. If no
	 * record exists, nothing happens and nothing is shown. Only a missing or malformed argument
	 * produces the failure toast.
	 */
	public static void installApp(WebView webView, JSONObject args) {
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		try {
			int appId = args.getInt("gameId");
			String pkgName = args.getString("pkgName");
			DaoManager dbm = app.getDbManager();
			DownloadRecord dg = dbm.findDownloadRecord(appId, pkgName);
			if (dg != null) {
				app.getMessageCenter().sendMessage(Type.INSTALL_APP, dg, 3);
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			app.showToast("启动安装失败.");
		}
	}
	
	public static String getPackageStateImpl(BrivoViaClientApplication app, int appId, String pkgName, int versionCode) {
		String downloadState = "0";
		return downloadState;
	}

	/**
	 * Runs on TaskExecutor, so the answer reaches the page only through callbackWithJson and never
	 * as a return value. A missing pkgName, versionCode, gameId or callbackId throws inside run(),
	 * the error is printed, and no callback is sent.
	 */
	public static void getPackageState(final WebView webView, final JSONObject args) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
				try {
					String pkgName = args.getString("pkgName");
					int versionCode = args.getInt("versionCode");
					int appId = args.getInt("gameId");
					
					String downloadState = getPackageStateImpl(app, appId, pkgName, versionCode);
					JSONObject result = new JSONObject();
					result.put("state", downloadState);
					// Progress is the sum of the main download record and its packet record. For
					// example, 30 of 100 bytes plus 5 of 20 gives cursize 35 and totalsize 120.
					if ("4".equals(downloadState)) {
						// app is in downloading, we need to get further info about downloading progress
						long cursize = 0l;
						long totalsize = 0l;
						DaoManager dbm = app.getDbManager();
						
						DownloadRecord downloadGame = dbm.findDownloadRecord(appId, pkgName);
						DownloadRecord tmpDownloadGame = dbm.findPacketRecord(appId, pkgName);
						long complete = downloadGame.downloadedBytes;
						long length = downloadGame.fileLength;
						if (tmpDownloadGame != null) {
							complete += tmpDownloadGame.downloadedBytes;
							length += tmpDownloadGame.fileLength;
						}
						cursize = complete;
						totalsize = length;
						
						result.put("cursize", cursize);
						result.put("totalsize", totalsize);
					}
					String callbackId = args.getString("callbackId");
					JSBridgeDispatcher.callbackWithJson((BrowserTab)webView, callbackId, result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void setEnableTouchScrollForWebView(WebView webView, JSONObject args) {
		try {
			boolean enable = args.getBoolean("flag");
			BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW, enable, 3, webView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static String getImgCacheDir(WebView webView, JSONObject args) {
		String projImgCacheDir = "";
		try {
			projImgCacheDir = "file://" + CommonUtil.getWebImageDir(BrivoViaClientApplication.getInstance()).getAbsolutePath();
			if (args.has("callbackId")) {
				String callbackId = args.getString("callbackId");
				JSBridgeDispatcher.callbackWithQuotedString((BrowserTab)webView, callbackId, projImgCacheDir);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			projImgCacheDir = "";
		}
		return projImgCacheDir;
	}
	
	public static void showMessage(WebView webView, JSONObject args) {
		try {
			String msg = args.getString("msg");
			BrivoViaClientApplication.getInstance().showToast(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void showSearchDialog(WebView webView) {
	}
	
	public static void showReportDialog(WebView webView, JSONObject args) {
		BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Type.SHOW_REPORT_DIALOG, args, 3);
	}
	
	public static void setCommentNumInTab(WebView webView, JSONObject args) {
		BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.GAME_DETAIL_SET_COMMENT_COUNT, args, 3, webView);
	}
	
	public static void setSessionString(WebView webView, JSONObject args) {
		try {
			sessionCache.put(args.getString("key"), args.getString("value"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * There are three outcomes. With no callbackId, the stored value is returned. With a
	 * callbackId, the value is sent through callbackWithQuotedString and "" is returned. If the
	 * key is absent, "" is returned and no callback is made.
	 */
	public static String getSessionString(WebView webView, JSONObject args) {
		try {
			if (sessionCache != null) {
				String key = args.getString("key");
				String value = sessionCache.get(key);
				if (value != null) {
					// With clearCache true the entry is removed after this read, so a second read
					// of the same key finds nothing.
					if (args.has("clearCache") && args.getBoolean("clearCache")) {
						sessionCache.remove(key);
					}
					if (!args.has("callbackId")) {
						return value;
					}
					String callbackId = args.getString("callbackId");
					JSBridgeDispatcher.callbackWithQuotedString((BrowserTab)webView, callbackId, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static void setCurrentDownloadInfo(WebView webView, JSONObject args) {
		try {
			String info = args.getString("info");
			BrivoViaClientApplication ngct = BrivoViaClientApplication.getInstance();
			ngct.getMessageCenter().sendWebViewMessage(Type.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, info, 3, webView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void addStat(WebView webView, JSONObject args) {
		try {
			String key = args.getString("key");
			Statistics.recordWithArgs(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void showSlideShow(WebView webView, JSONObject args) {
		
	}
	
	/**
	 * Reports the size in density-independent units as JSON. For example, width 1080 px at density
	 * 3.0 gives {"width":360,...}.
	 */
	public static String getScreenDimension(WebView webView) {
		String screenSize = "{}";
		try {
			Resources res = webView.getResources();
			float density = res.getDisplayMetrics().density;
			JSONObject dimension = new JSONObject();
			int w = webView.getWidth();
			int h = webView.getHeight();
			// A view that has not been laid out yet reports 0, so the full display size is used
			// instead.
			if (w == 0) {
				w = res.getDisplayMetrics().widthPixels;
			}
			if (h == 0) {
				h = res.getDisplayMetrics().heightPixels;
			}
			dimension.put("width", w / density);
			dimension.put("height", h / density);
			screenSize =  dimension.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return screenSize;
	}
	
	public static void switchWebViewConsoleLog(WebView webView, JSONObject args) {
		try {
			boolean enable = args.getBoolean("flag");
			BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Type.SWITCH_WEBVIEW_CONSOLE_LOG, enable, 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the path climbs above the HTML directory the task just returns, and the page never gets
	 * a callback for that callbackId.
	 */
	public static void readFileAsync(final WebView webView, final JSONObject args) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String path = args.getString("path");
					if (!staysInsideBase(path)) {
						return;
					}
					String content = FileIo.readFile(BrivoViaClientApplication.getInstance().getHtmlDir()
							+ path, args.getString("encoding"));
					// escape single quotes, the content is passed inside a quoted JS string
					content = SINGLE_QUOTE_PATTERN.matcher(content).replaceAll("\\\\'");
					String callbackId = args.getString("callbackId");
					JSBridgeDispatcher.callbackWithQuotedString((BrowserTab)webView, callbackId, content);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Returns null when the path is rejected or an argument is missing; dispatchCall turns a null
	 * result into "".
	 */
	public static String readFileSync(WebView webView, JSONObject args) {
		String content = null;
		try {
			String path = args.getString("path");
			if (staysInsideBase(path)) {
				content = FileIo.readFile(BrivoViaClientApplication.getInstance().getHtmlDir()
						+ path, args.getString("encoding"));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Tracks directory depth over segments split on / or \, ignoring empty and "." segments, and
	 * rejects the path as soon as ".." would go above the start. For example, "a/../b" goes 1, 0,
	 * 1 and passes. "../x" goes to -1 and fails, and so does "a/../../x".
	 */
	private static boolean staysInsideBase(String path) {
		int depth = 0;
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				if (--depth < 0) {
					return false;
				}
			}
			else if (segment.length() > 0 && !".".equals(segment)) {
				depth++;
			}
		}
		return true;
	}
	
	public static void setHitPageBottomThreshold(WebView webView, JSONObject args) {
		try {
			int threshold = args.getInt("threshold");
			((BrowserTab)webView).setHitPageBottomThreshold(threshold);
		}
		catch (JSONException e) {
		}
	}
	
	public static void setTopNavTitle(WebView webView, JSONObject args) {
		try {
			String title = args.getString("title");
			BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.WEBVIEW_EVENT_SET_TITLE, title, 3, webView);
		}
		catch (JSONException e) {}
	}
	
	/**
	 * getBytes uses the platform default charset. Android's Base64.DEFAULT output contains line
	 * breaks, including a trailing newline. The method returns null when "data" is missing.
	 */
	public static String encryptDataSync(WebView webView, JSONObject args) {
		String encryptedData = null;
		try {
			String data = args.getString("data");
			byte[] buffer = data.getBytes();
			buffer = CommonUtil.encryptBytes(buffer);
			encryptedData = Base64.encodeToString(buffer, Base64.DEFAULT);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return encryptedData;
	}
	
	/**
	 * If there is no "data" key, the empty string is hashed. If the key is present with an empty
	 * value, BrivoViaClientApplication.deviceInfo is hashed instead. Otherwise the given data is
	 * hashed. Returns null only on a JSON error.
	 */
	public static String signDataSync(WebView webView, JSONObject args) {
		String digest = null;
		try {
			String data = "";
			if (args.has("data")) {
				data = args.getString("data");
				if (data == null || "".equals(data)) {
					data = BrivoViaClientApplication.deviceInfo;
				}
			}
			digest = NativeUtil.getMd5Treated(data);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return digest;
	}
	
	/**
	 * Builds an object keyed by permission id, and ids unknown to PermissionRegistry are skipped.
	 * For example, ids [3, 99] with 99 unknown give {"3":{"def":...,"desc":...}}. Any exception in
	 * the loop discards the partial result and "{}" is returned.
	 */
	public static String getPermissionDesc(WebView webView, JSONObject args) {
		String defaultResult = "{}";
		try {
			JSONArray permissionIds = args.getJSONArray("ids");
			JSONObject result = new JSONObject();
			for (int i = 0; i < permissionIds.length(); i++) {
				int permissionId = permissionIds.getInt(i);
				PermissionInfo pi = PermissionRegistry.getPermission(permissionId);
				if (pi != null) {
					JSONObject permissionItem = new JSONObject();
					permissionItem.put("def", pi.definition);
					permissionItem.put("desc", pi.description);
					result.put(String.valueOf(permissionId), permissionItem);
				}
			}
			defaultResult = result.toString();
		} catch (Exception e) {
			
		}
		return defaultResult;
	}
	
	/**
	 * The requested attribute name comes from "flag". Names that are not listed, and "mac", leave
	 * hint null, which the dispatcher returns to the page as "".
	 */
	public static String getAttributeValue(WebView webView, JSONObject args) {
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		String hint = null;
		try {
			String type = args.getString("flag");
			if ("uuid".equals(type)) {
				hint = CommonUtil.getUuid(app);
			}
			else if ("imei".equals(type)) {
				hint = CommonUtil.getImei(app);
			}
			else if ("model".equals(type)) {
				hint = Build.MODEL;
			}
			else if ("mac".equals(type)) {
				// no value is returned for mac
			}
			else if ("network".equals(type)) {
				hint = app.getNetworkState().getName();
			}
			else if ("apkversion".equals(type)) {
				hint = PackageUtil.getApkVersion(app);
			}
			else if ("versioncode".equals(type)) {
				hint = String.valueOf(PackageUtil.getVersionCode(app));
			}
			else if ("templateversion".equals(type)) {
				hint = CommonUtil.getTemplateVersion(app);
			}
			else if ("systemversion".equals(type)) {
				hint = Build.VERSION.RELEASE;
			}
			else if ("cpucores".equals(type)) {
				hint = String.valueOf(CommonUtil.getCpuCount());
			}
			else if ("cpufreq".equals(type)) {
				hint = String.valueOf(CommonUtil.getMaxCpuFreq());
			}
			else if ("realscreenw".equals(type)) {
				hint = String.valueOf(webView.getResources().getDisplayMetrics().widthPixels);
			}
			else if ("realscreenh".equals(type)) {
				hint = String.valueOf(webView.getResources().getDisplayMetrics().heightPixels);
			}
			else if ("density".equals(type)) {
				hint = String.valueOf(webView.getResources().getDisplayMetrics().density);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hint;
	}
	
	/**
	 * Polls MainActivity.appRunning every 50 ms on the executor thread, with no upper bound, and
	 * posts the lottery state only once it is true.
	 */
	public static void setLotteryState(final WebView webView, final JSONObject args) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				while (!MainActivity.appRunning) {
					SystemClock.sleep(50l);
				}
				BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.LOTTERY_STATE, args, 3, webView);
			}
		});
	}
	
	public static void setGameDetailPageScroll(WebView webView, JSONObject args) {
		BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.GAME_DETAIL_VIEW_PAGE_CAN_SCROLL, args, 3, webView);
	}
	
	public static void setNativeDefaultActionState(WebView webView, JSONObject args) {
		BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Type.NATIVE_DEFAULT_ACTION_STATE, args, 3);
	}
	
	/**
	 * Takes no args, so it is reached through the one-parameter dispatch form. destroyWebView runs
	 * on the main handler 2000 ms after the call.
	 */
	public static void hackDestroyWebView(final WebView webView) {
		BrivoViaClientApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((BrowserTab)webView).destroyWebView();
			}
		}, 2000l);
	}
	
	/**
	 * Only "url" is required. A missing target, options or params becomes null in the Quad sent to
	 * the message center.
	 */
	public static void openWindow(WebView webView, JSONObject args) {
		try {
			String url = args.getString("url");
			String target = args.has("target") ? args.getString("target") : null;
			String windowFeatures = args.has("options") ? args.getString("options") : null;
			String queryString = args.has("params") ? buildQueryString(args.getJSONObject("params")) : null;
			BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.OPEN_WINDOW, new Quad(url, target, windowFeatures, queryString), 3, webView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins every key as key=value with &, and values are appended as they are, without URL
	 * encoding. For example, {"a":"1","b":"x"} gives "a=1&b=x", in the order the keys iterator
	 * yields. An empty object gives "".
	 */
	private static String buildQueryString(JSONObject params) throws JSONException {
		if (params == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Iterator<?> it = params.keys();
		while (it.hasNext()) {
			String key = (String)it.next();
			String value = params.getString(key);
			sb.append(key).append('=').append(value).append('&');
		}
		// drop the trailing '&'
		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}
	
	public static void setWebViewState(WebView webView, JSONObject args) {
		try {
			int state = args.getInt("state");
			BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.WEBVIEW_EVENT_STATE_UPDATE, state, 3, webView);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the user's submitted comments for gameId as a JSON array string, or "[]" when there
	 * are none. It also calls back when callbackId is present.
	 */
	public static String getUserComment(WebView webView, JSONObject args) {
		String result = null;
		try {
			int gameId = args.getInt("gameId");
			JSONArray comments = CommentSubmitManager.getInstance().queryUserSubmitCommentAsJson(gameId);
			if (comments != null) {
				result = comments.toString();
			}
			else {
				result = "[]";
			}
			if (args.has("callbackId")) {
				String callbackId = args.getString("callbackId");
				JSBridgeDispatcher.callbackWithQuotedString((BrowserTab)webView, callbackId, result);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 广播转发
	 */
	public static void triggerEvent(WebView webView, JSONObject args) {
		// "data" is optional, and without it the broadcast carries a null extra.
		try {
			String type = args.getString("type");
			JSONObject extra = args.has("data") ? args.getJSONObject("data") : null;
			BrivoViaClientApplication.getInstance().getMessageCenter().sendWebViewMessage(Type.WEBVIEW_EVENT_BROADCAST, new Pair2(type, extra), 3, webView);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
