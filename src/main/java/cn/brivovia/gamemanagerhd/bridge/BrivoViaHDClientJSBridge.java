/*
 * Exposes static handlers that web pages in the app's WebView tabs call with a JSON argument
 * object. Handlers read named fields, do the work natively, and then either return a string or
 * answer later through JSBridgeDispatcher callbacks keyed by the page's callbackId. Work that
 * touches disk, the network or the gift service runs off the calling thread (TaskExecutor,
 * GameItemManager, GiftRequestTask) and reports back to the calling BrowserTab, so on those paths
 * the WebView passed in must be a BrowserTab. Most malformed arguments are rethrown as
 * JSBridgeException naming the handler; some async and file handlers instead stay silent or return
 * an empty string. State shared across calls lives in the static session LRU cache, the
 * application's expiring cache and the setting store.
 */
package cn.brivovia.gamemanagerhd.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.webkit.WebView;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.io.FileIo;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.business.CommentSubmitManager;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.DataRequest;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.business.gift.GiftRequestTask;
import cn.brivovia.gamemanagerhd.business.json.newApi.beans.RespState;
import cn.brivovia.gamemanagerhd.cache.ExpiringCache;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDialogHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.Quad;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrivoViaHDClientJSBridge {
    private static final String logTag = BrivoViaHDClientJSBridge.class.getSimpleName();

    /**
     * Compiled once and shared by every escapeQuotes call; the pattern is a single apostrophe, so
     * the MULTILINE flag does not change what it matches.
     */
    private static final Pattern quotePattern = Pattern.compile("'", Pattern.MULTILINE);

    /**
     * Reads the required msg field and shows it as a toast through the application; a missing msg
     * surfaces as JSBridgeException rather than an empty toast.
     */
    public static void showMessage(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String message = data.getString("msg");
            BrivoViaClientApplication.getInstance().showToast(message);
        } catch (JSONException e) {
            throw new JSBridgeException("showMessage", view, data, e);
        }
    }


    public static void writeLog(WebView view, JSONObject data) {
        // 空实现
    }

    /**
     * Forwards the required key field to Statistics.addStat; no other fields are read.
     */
    public static void addStat(WebView view, JSONObject data) throws JSBridgeException {
        try {
            Statistics.addStat(data.getString("key"));
        } catch (JSONException e) {
            throw new JSBridgeException("addStat", view, data, e);
        }
    }

    /**
     * Looks up one device, app or view property by name and returns it as text. The name is
     * lower-cased first, so UUID and uuid reach the same branch, and an unrecognised name returns
     * an empty string rather than failing. Screen values come from display metrics, while the
     * webview* sizes come from the view's current layout and read 0 before layout. For example
     * webviewid yields the class simple name, an at sign and the hash in hex, such as
     * BrowserTab@1a2b3c.
     */
    public static String getEnv(WebView view, JSONObject data) throws JSBridgeException {
        BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
        try {
            String key = data.getString("key");
            // An empty key is rejected here; an absent key is already reported by getString
            // through the JSONException branch.
            if (key == null || key.length() == 0) {
                throw new JSBridgeException("getEnv", view, data, "argument 'key' is empty");
            }
            final String key_ = key.toLowerCase();
            if ("uuid".equals(key_)) {
                key = CommonUtil.getUuid(context);
            } else if ("imei".equals(key_)) {
                key = CommonUtil.getImei(context);
            } else if ("model".equals(key_)) {
                key = android.os.Build.MODEL;
            } else if ("mac".equals(key_)) {
                key = CommonUtil.getMacAddress(context);
            } else if ("network".equals(key_)) {
                key = context.getNetworkState().getName();
            } else if ("apkversion".equals(key_)) {
                key = PackageUtil.getVersionName(context);
            } else if ("versioncode".equals(key_)) {
                key = String.valueOf(PackageUtil.getVersionCode(context));
            } else if ("templateversion".equals(key_)) {
                key = CommonUtil.getTemplateVersion(context);
            } else if ("systemversion".equals(key_)) {
                key = android.os.Build.VERSION.RELEASE;
            } else if ("cpucores".equals(key_)) {
                key = String.valueOf(CommonUtil.getCpuCount());
            } else if ("cpufreq".equals(key_)) {
                key = String.valueOf(CommonUtil.getMaxCpuFreq());
            } else if ("realscreenw".equals(key_)) {
                key = String.valueOf(view.getResources().getDisplayMetrics().widthPixels);
            } else if ("realscreenh".equals(key_)) {
                key = String.valueOf(view.getResources().getDisplayMetrics().heightPixels);
            } else if ("density".equals(key_)) {
                key = String.valueOf(view.getResources().getDisplayMetrics().density);
            } else if ("webviewdensity".equals(key_)) {
                key = String.valueOf(view.getResources().getDisplayMetrics().density);
            } else if ("istablet".equals(key_)) {
                key = String.valueOf(ViewUtil.isTablet2(context));
            } else if ("iswidescreen".equals(key_)) {
                key = String.valueOf(ViewUtil.isWideScreen2(context));
            } else if ("isportraitscreen".equals(key_)) {
                key = String.valueOf(ViewUtil.isPortraitScreen2(context));
            } else if ("webviewid".equals(key_)) {
                key = view.getClass().getSimpleName() + '@' + Integer.toHexString(view.hashCode());
            } else if ("webviewrealwidth".equals(key_)) {
                key = String.valueOf(view.getWidth());
            } else if ("webviewrealheight".equals(key_)) {
                key = String.valueOf(view.getHeight());
            } else if ("webviewdimensionwidth".equals(key_)) {
                key = String.valueOf(ViewUtil.pxToDip(view.getWidth(), context));
            } else if ("webviewdimensionheight".equals(key_)) {
                key = String.valueOf(ViewUtil.pxToDip(view.getHeight(), context));
            } else {
                key = "";
            }
            return key;
        } catch (JSONException e) {
            throw new JSBridgeException("getEnv", view, data, e);
        }
    }

    /**
     * Lets a page ask whether JSBridgeDispatcher has method on class clz before calling it; the
     * answer is the text true or false, not a JSON boolean.
     */
    public static String checkInterface(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String clz = data.getString("clz");
            String method = data.getString("method");
            boolean hasMethod = JSBridgeDispatcher.hasJsMethod(clz, method);
            return String.valueOf(hasMethod);
        } catch (JSONException e) {
            throw new JSBridgeException("checkInterface", view, data, e);
        }
    }

    /**
     * Encrypts the data field's bytes, taken in the platform default charset, with
     * CommonUtil.encryptBytes and returns them Base64-encoded; Base64.DEFAULT wraps lines at 76
     * characters, so long results contain newlines.
     */
    public static String encryptDataSync(WebView view, JSONObject data) throws JSBridgeException {
        try {
            final String rawData = data.getString("data");

            final byte[] encBytes = CommonUtil.encryptBytes(rawData.getBytes());
            final String encB64Data = Base64.encodeToString(encBytes, Base64.DEFAULT);
            return encB64Data;
        } catch (JSONException e) {
            throw new JSBridgeException("encryptDataSync", view, data, e);
        }
    }

    /**
     * Returns NativeUtil.getMd5Treated of the data field. When data is present but empty, the
     * device info string is signed instead; when the field is absent, the empty string itself is
     * signed, so the two cases give different results.
     */
    public static String signDataSync(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String rawData = "";

            if (data.has("data")) {
                rawData = data.getString("data");
                if (rawData == null || "".equals(rawData)) {
                    rawData = BrivoViaClientApplication.deviceInfo;
                }
            }

            final String treatedMd5 = NativeUtil.getMd5Treated(rawData);
            return treatedMd5;
        } catch (JSONException e) {
            throw new JSBridgeException("signDataSync", view, data, e);
        }
    }

    /**
     * Dispatches on whether callbackId is present. With it, the file is read on a background
     * thread and this call returns an empty string at once, and the content arrives later through
     * the callback. Without it, the read happens on the calling thread and the content is the
     * return value.
     */
    public static String readFile(final WebView view, final JSONObject data) {
        String content = "";
        if (data.has("callbackId")) {
            // 异步读文件，通过回调函数返回结果; 执行失败忽略
            sendFileContentAsync(view, data);
        } else {
            // 同步读取文件内容，通过方法的返回值直接返回结果
            content = readFileContent(view, data);
        }
        return content;
    }

    /**
     * Returns silently when callbackId cannot be read, since there is then no way to report
     * anything to the page.
     */
    private static void sendFileContentAsync(final WebView view, final JSONObject data) {
        final String callbackId;
        try {
            callbackId = data.getString("callbackId");
            if (callbackId == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        // 在后台线程读取文件
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                String content = readFileContent(view, data);
                JSBridgeDispatcher.callbackWithQuotedString((BrowserTab) view, callbackId, content);
            }
        });
    }

    /**
     * Resolves base to a directory, appends path exactly as given and reads the file in the
     * requested charset, utf-8 by default. If the base lacks a trailing separator, a path without
     * a leading slash, such as a.html under /x/html, becomes /x/htmla.html and is rejected by
     * isInsideDir. A target outside the base or a JSON error yields an empty string.
     */
    private static String readFileContent(WebView view, JSONObject data) {
        String content = "";
        try {
            String base = data.has("base") ? data.getString("base") : null;
            base = resolveBaseDir(base);
            String path = data.getString("path");
            String charset = data.has("encoding") ? data.getString("encoding") : "utf-8";
            String fullPath = base + path;
            // Stops paths such as /../../secret from reaching outside the base after
            // canonicalisation; the check runs before any read.
            if (!isInsideDir(base, fullPath)) {
                return content;
            }
            content = FileIo.readText(fullPath, charset);
            // 转义单引号
            content = escapeQuotes(content);
        } catch (JSONException e) {
            // 参数错误时返回空字符串
        }
        return content;
    }

    /** Escapes apostrophes in text that a page gets inside single quotes. */
    private static String escapeQuotes(String text) {
        // At the regex level the replacement is an escaped backslash followed by a quote, so one
        // literal backslash is inserted before each apostrophe: it's becomes it\'s.
        return quotePattern.matcher(text).replaceAll("\\\\'");
    }

    /**
     * Canonicalises both paths, which resolves .. and symlinks, then accepts the target only if it
     * equals the base or starts with the base plus a separator. The separator matters: with base
     * /x/html, the path /x/html2/a would pass a plain prefix test but fails this one. An
     * IOException during canonicalisation counts as outside.
     */
    private static boolean isInsideDir(String dir, String fullPath) {
        try {
            String basePath = new File(dir).getCanonicalPath();
            String targetPath = new File(fullPath).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the page's base name to a directory: html and sdcard select those roots. Anything else,
     * including null, falls back to the html directory, as does a null result from either source.
     */
    private static String resolveBaseDir(String base) {
        String dir = null;
        if ("html".equals(base)) {
            dir = BrivoViaClientApplication.getInstance().getHtmlDir();
        } else if ("sdcard".equals(base)) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if (dir == null) {
            dir = BrivoViaClientApplication.getInstance().getHtmlDir();
        }

        return dir;
    }

    /**
     * Stores key and value in the shared sessionCache; both fields are required, and a later put
     * with the same key replaces the earlier value.
     */
    public static void setSession(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String key = data.getString("key");
            String value = data.getString("value");
            sessionCache.put(key, value);
        } catch (JSONException e) {
            throw new JSBridgeException("setSession", view, data, e);
        }
    }

    /**
     * Reads a value from sessionCache and removes it when clearCache is true, so the value can be
     * read only once. With callbackId, the value is sent apostrophe-escaped through the callback
     * and the method itself returns an empty string. Without it, the raw value is returned. A key
     * with no entry returns an empty string and triggers no callback.
     */
    public static String getSession(final WebView view, final JSONObject data) throws JSBridgeException {
        String value = "";
        try {
            if (sessionCache != null) {
                final String key = data.getString("key");
                value = sessionCache.get(key);
                if (value != null) {
                    if (data.has("clearCache") && data.getBoolean("clearCache")) {
                        sessionCache.remove(key);
                    }
                    if (data.has("callbackId")) {
                        // 通过回调函数返回结果; 执行失败忽略
                        JSBridgeDispatcher.callbackWithQuotedString((BrowserTab) view, data.getString("callbackId"),
                                escapeQuotes(value));
                    } else {
                        // 通过方法的返回值返回结果
                        return value;
                    }
                }
            }
            // Also reached after a callback has been sent, so the page receives the value through
            // one channel only.
            return "";
        } catch (JSONException e) {
            throw new JSBridgeException("getSession", view, data, e);
        }
    }

    /**
     * Stores a string in the application's ExpiringCache. key and value are both optional in the
     * JSON, but nothing is stored unless both are present, and a missing maxAge leaves the
     * lifetime at 0. Any failure, including a non-numeric maxAge, is wrapped in JSBridgeException.
     */
    public static void setCache(WebView view, JSONObject data) throws JSBridgeException {
        if (data != null) {
            ExpiringCache cacheManager = BrivoViaClientApplication.getInstance().getCacheManager();
            try {
                String key = null;
                String value = null;
                long timeout = 0;
                if (data.has("key")) {
                    key = data.getString("key");
                }
                if (data.has("value")) {
                    value = data.getString("value");
                }
                if (data.has("maxAge")) {
                    timeout = data.getLong("maxAge");
                }
                if (key != null && value != null) {
                    // 缓存时间单位：秒
                    cacheManager.put(key, value, (int) (timeout / 1000));
                }
            } catch (Exception e) {
                throw new JSBridgeException("setCache", view, data, e);
            }
        }
    }

    @Deprecated
    public static void setCacheString(WebView view, JSONObject data) throws JSBridgeException {
        // Kept only as an alias and behaves exactly like setCache.
        setCache(view, data);
    }

    /**
     * Returns the cached value for key and removes the entry afterwards when clearCache is true.
     * With no data or no key it returns an empty string; for an absent or expired entry, whatever
     * the cache returns is passed back unchanged.
     */
    public static String getCache(WebView view, JSONObject data) throws JSBridgeException {
        String value = "";
        if (data != null) {
            ExpiringCache cacheManager = BrivoViaClientApplication.getInstance().getCacheManager();
            try {
                String key = null;
                if (data.has("key")) {
                    key = data.getString("key");
                }
                if (key != null) {
                    value = cacheManager.get(key);
                    if (data.has("clearCache") && data.getBoolean("clearCache")) {
                        cacheManager.remove(key);
                    }
                }
            } catch (Exception e) {
                throw new JSBridgeException("getCache", view, data, e);
            }
        }
        return value;
    }

    @Deprecated
    public static String getCacheString(WebView view, JSONObject data) throws JSBridgeException {
        return getCache(view, data);
    }

    @Deprecated
    public static String getSettingProperties(WebView view) throws JSBridgeException {
        BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
        String apiServer = context.getApiHost();
        String imageDir = "file://" + CommonUtil.getWebImageDir(BrivoViaClientApplication.getInstance()).getAbsolutePath();
        try {
            JSONObject props = new JSONObject();
            props.put("network_type", context.getNetworkState().getName());
            props.put("h5_api_host", apiServer);
            props.put("h5_api_server", apiServer);
            props.put("client_api_server", apiServer);
            props.put("console_level", "off");
            props.put("image_cache_dir", imageDir);
            return props.toString();
        } catch (JSONException e) {
            throw new JSBridgeException("getSettingProperties", view, null, e);
        }
    }

    /**
     * Without a key, returns the whole settings JSON; with a key, returns one value as text, or an
     * empty string for keys not listed here. is_receiving_recommended_list is backed by the
     * pref_book_news setting, which setConfig writes, and falls back to the default from
     * resources.
     */
    public static String getConfig(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String key = null;
            if (data.has("key")) {
                key = data.getString("key");
            } else {
                return getSettingProperties(view);
            }

            BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
            String ret = "";
            if ("h5_api_server".equals(key)) {
                ret = context.getApiHost();
            } else if ("client_api_server".equals(key)) {
                ret = context.getApiHost();
            } else if ("console_level".equals(key)) {
                ret = "off";
            } else if ("image_cache_dir".equals(key)) {
                ret = "file://" + CommonUtil.getWebImageDir(BrivoViaClientApplication.getInstance()).getAbsolutePath();
            } else if ("is_receiving_recommended_list".equals(key)) {
                boolean isReceving = SettingHelper.getBoolean("pref_book_news", context.getResources().getBoolean(R.bool.setting_book_news_default));
                ret = isReceving ? "true" : "false";
            }

            return ret;

        } catch (JSONException e) {
            throw new JSBridgeException("getConfig", view, data, e);
        }
    }

    /**
     * Answers only through the callback, on a TaskExecutor thread. Only type game_daily is served,
     * with the booked news list. Any other type, a missing type or a JSON error ends without a
     * callback, and a missing callbackId returns at once.
     */
    public static void getArticleList(final WebView view, final JSONObject data) {
        final String callbackId;
        try {
            callbackId = data.getString("callbackId");
            if (callbackId == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = data.getString("type");
                    String ret = null;
                    if ("game_daily".equals(type)) {
                        ret = readBookedNewsList();
                        JSBridgeDispatcher.callbackWithString((BrowserTab) view, callbackId, ret);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Only is_receiving_recommended_list is writable, stored as pref_book_news; other keys are
     * read and ignored. value must be a JSON boolean or a true/false string, or getBoolean throws.
     */
    public static void setConfig(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String key = data.getString("key");
            if ("is_receiving_recommended_list".equals(key)) {
                boolean val = data.getBoolean("value");
                SettingHelper.setBoolean("pref_book_news", val);
            }
        } catch (JSONException e) {
            throw new JSBridgeException("setConfig", view, data, e);
        }
    }

    /**
     * Copies the trimmed value to the system clipboard as plain text with no label; a missing
     * value raises JSBridgeException before the clipboard is touched.
     */
    public static void setClipboard(WebView view, JSONObject data) throws JSBridgeException {
        String value;
        try {
            value = data.getString("value");
        } catch (JSONException e) {
            throw new JSBridgeException("setClipboard", view, data, e);
        }

        if (value != null) {
            ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, value.trim());
            cm.setPrimaryClip(clip);
        }
    }

    /**
     * Returns the first item of the primary clip converted to text, or an empty string when there
     * is no view or no clip.
     */
    public static String getClipboard(WebView view) {
        String value = "";
        if (view == null) {
            return value;
        }

        ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip;
        if (cm.hasPrimaryClip()) {
            clip = cm.getPrimaryClip();
            ClipData.Item item = clip.getItemAt(0);
            // 任何类型的内容都转换为文本
            value = item.coerceToText(view.getContext()).toString();
        }

        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Registers this tab for event type with JsBridge and passes params through untouched; opt
     * returns null when params is absent, so params is optional.
     */
    public static void registerEvent(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String type = data.getString("type");
            Object params = data.opt("params");
            JsBridge.getInstance().registerEvent((BrowserTab) view, type, params);
        } catch (JSONException e) {
            throw new JSBridgeException("registerEvent", view, data, e);
        }
    }

    /**
     * Pairs with registerEvent through the same tab and type; only type is required.
     */
    public static void unregisterEvent(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String type = data.getString("type");
            JsBridge.getInstance().unregisterEvent((BrowserTab) view, type);
        } catch (JSONException e) {
            throw new JSBridgeException("unregisterEvent", view, data, e);
        }
    }

    /**
     * Fires type through JsBridge with the data object as payload. The payload is optional and
     * becomes null when absent or not an object. No tab is passed to JsBridge here.
     */
    public static void triggerEvent(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String type = data.getString("type");
            JSONObject params = data.optJSONObject("data");
            JsBridge.getInstance().triggerEvent(type, params);
        } catch (JSONException e) {
            throw new JSBridgeException("triggerEvent", view, data, e);
        }
    }

    /**
     * Forwards a page's data request to GameItemManager and reports back asynchronously.
     * callbackId, url and data are required. The page object is optional, but when present it
     * needs both page and size; otherwise each stays -1. Success sends the raw response JSON to
     * the callback. Failure sends the response state's code and message, or a generic internal
     * error when there is no state.
     */
    public static void DataApi(WebView view, JSONObject param) throws JSBridgeException {
        String callbackId = null;
        String path = null;
        HashMap<String, Object> params = null;
        int page = -1;
        int pageSize = -1;
        try {
            callbackId = param.getString("callbackId");
            path = param.getString("url");
            params = toStringMap(param.getJSONObject("data"));
            if (param.has("page")) {
                JSONObject pageInfo = param.getJSONObject("page");
                page = pageInfo.getInt("page");
                pageSize = pageInfo.getInt("size");
            }
        } catch (JSONException e) {
            throw new JSBridgeException("DataApi", view, param, e);
        }

        // Reports failure through the callback instead of throwing, since the page is waiting on
        // callbackId.
        if (path == null || params == null) {
            JSBridgeDispatcher.callbackErrorMessage((BrowserTab) view, callbackId, "系统内部错误");
            return;
        }

        DataRequest request = new DataRequest(path);
        request.setParams(params);
        request.setPage(page);
        request.setPageSize(pageSize);
        final String callback = callbackId;
        // The listener is created per call and captures the tab and callback id, so each request
        // answers its own page.
        GameItemManager.GameItemListener listener = new GameItemManager.GameItemListener() {
            @Override
            public void onRequestComplete(final DataKey key) {
                DataRequest request = (DataRequest) key;
                String stringData = request.respJson;
                JSBridgeDispatcher.callbackWithString((BrowserTab) view, callback, stringData);
            }

            @Override
            public void onRequestError(DataKey key) {
                DataRequest request = (DataRequest) key;
                RespState state = request.getState();
                if (state != null) {
                    JSBridgeDispatcher.callbackWithCode((BrowserTab) view, callback, state.code, state.msg);
                } else {
                    JSBridgeDispatcher.callbackErrorMessage((BrowserTab) view, callback, "系统内部错误");
                }
            }

            @Override
            public void onDataUpdate(DataKey key) {
            }
        };
        // The listener is handed to the manager and bound to this request before postRequestForH5
        // sends it, so it is in place before any reply arrives.
        GameItemManager.getInstance().holdGameItemListener(listener);
        GameItemManager.getInstance().setGameItemListener(request, listener);
        GameItemManager.getInstance().postRequestForH5(request, true);
    }

    /**
     * Flattens a JSON object to a map of strings: getString turns numbers, booleans and nested
     * objects into text, so {"id":5} becomes id mapped to "5". Values keep the object's key set,
     * with the map presized to its length.
     */
    private static HashMap<String, Object> toStringMap(JSONObject object) throws JSONException {
        final HashMap<String, Object> map = new HashMap<String, Object>(object.length());
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = object.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Posts the value field as the new title through the message center, with this view attached.
     */
    public static void setNavTitle(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String title = data.getString("value");
            BrivoViaClientApplication.getInstance().getMessageCenter()
                    .sendMessage(Message.Type.WEBVIEW_EVENT_SET_TITLE, title, 3, view);
        } catch (JSONException e) {
            throw new JSBridgeException("setNavTitle", view, data, e);
        }
    }

    /**
     * Reads an integer state under either the key state or state with a trailing space, and posts
     * it to the message center with this view; if neither key is present it throws
     * JSBridgeException directly.
     */
    public static void setWebViewState(WebView view, JSONObject data) throws JSBridgeException {
        try {
            int state;
            if (data.has("state")) {
                state = data.getInt("state");
            } else if (data.has("state ")) {
                state = data.getInt("state ");
            } else {
                throw new JSBridgeException("setWebViewState", view, data, "Arguemnt 'state' not found");
            }
            BrivoViaClientApplication.getInstance().getMessageCenter()
                    .sendMessage(Message.Type.WEBVIEW_EVENT_STATE_UPDATE, state, 3, view);
        } catch (JSONException e) {
            throw new JSBridgeException("setWebViewState", view, data, e);
        }
    }

    /**
     * Returns the view size in density-independent units as JSON. Before layout the view reports
     * 0, so the screen's pixel size is used instead; 1080 px at density 3.0 gives a width of
     * 360.0. Values are floats, and the result stays {} if the view has no resources.
     */
    public static String getScreenDimension(WebView view) throws JSBridgeException {
        String result = "{}";

        Resources resource = view.getResources();
        if (resource != null) {
            DisplayMetrics attr = resource.getDisplayMetrics();
            try {
                float scale = attr.density;

                JSONObject data = new JSONObject();
                int width = view.getWidth();
                int height = view.getHeight();

                if (width == 0) {
                    width = attr.widthPixels;
                }

                if (height == 0) {
                    height = attr.heightPixels;
                }

                data.put("width", width / scale);
                data.put("height", height / scale);
                result = data.toString();
            } catch (JSONException e) {
                throw new JSBridgeException("getScreenDimension", view, null, e);
            }
        }
        return result;
    }

    /**
     * When target is self, loads url in this tab. For any other target, hands url, target, options
     * and an optional query string to the message center as an OPEN_WINDOW message; target
     * defaults to blank. On the self path, a url not starting with file or http (https included)
     * is treated as relative to the html directory: detail.html becomes the html dir URL plus
     * /detail.html.
     */
    public static void openWindow(WebView view, JSONObject data) throws JSBridgeException {
        try {
            String url = data.getString("url");
            String target = data.has("target") ? data.getString("target") : "blank";
            String options = data.optString("options");
            String params = null;
            if (data.has("params")) {
                JSONObject paramObj = data.getJSONObject("params");
                params = buildQueryString(paramObj);
            }

            if ("self".equals(target)) {
                if (!url.startsWith("file") && !url.startsWith("http")) {
                    url = HtmlDirUtil.getHtmlDirUrl(BrivoViaClientApplication.getInstance()) + "/" + url;
                }
                ((BrowserTab) view).loadPage(url);
            } else {
                BrivoViaClientApplication.getInstance().getMessageCenter()
                        .sendMessage(Message.Type.OPEN_WINDOW, new Quad(url, target, options, params), 3, view);
            }
        } catch (JSONException e) {
            throw new JSBridgeException("openWindow", view, data, e);
        }
    }

    /**
     * Joins each key and Uri.encode'd value as key=value&, following the JSON object's key order:
     * {a:"x y", b:1} gives a=x%20y&b=1. Returns null for a null or empty object.
     */
    private static String buildQueryString(JSONObject paramObj) throws JSONException {
        String queryString = null;
        if (paramObj != null && paramObj.length() != 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> keys = paramObj.keys();
            String key;
            String value;
            while (keys.hasNext()) {
                key = keys.next();
                value = paramObj.getString(key);
                sb.append(key).append('=').append(Uri.encode(value)).append('&');
            }
            // Drops the final ampersand; the loop has run at least once because the object is
            // non-empty.
            sb.delete(sb.length() - 1, sb.length());
            queryString = sb.toString();
        }

        return queryString;
    }

    // 开启或者关闭 WebView 的日志功能
    public static void switchWebViewConsoleLog(WebView view, JSONObject data) throws JSBridgeException {
        try {
            // Broadcasts the flag to every listener of SWITCH_WEBVIEW_CONSOLE_LOG, not only to
            // this view.
            boolean flag = data.getBoolean("flag");
            BrivoViaClientApplication.getInstance().getMessageCenter()
                    .broadcast(Message.Type.SWITCH_WEBVIEW_CONSOLE_LOG, flag, 2);
        } catch (JSONException e) {
            throw new JSBridgeException("switchWebViewConsoleLog", view, data, e);
        }
    }

    /**
     * Schedules destroyWebView on the main thread two seconds later rather than immediately; the
     * view must be a BrowserTab or the cast fails when the task runs.
     */
    public static void hackDestroyWebView(final WebView view) {
        BrivoViaClientApplication.getInstance().getMainHandler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((BrowserTab) view).destroyWebView();
                    }
                }, 2000);
    }

    /**
     * Looks up the user's stored comments for gameInfo.gameId and returns them as JSON array text,
     * or [] when there are none. With callbackId, the same text is also sent apostrophe-escaped
     * through the callback and is still returned.
     */
    public static String getUserComment(WebView view, JSONObject data) throws JSBridgeException {
        try {
            JSONObject gameInfo = data.getJSONObject("gameInfo");
            int gameId = gameInfo.getInt("gameId");
            JSONArray array = CommentSubmitManager.getInstance().queryUserSubmitCommentAsJson(gameId);
            String json;
            if (array != null) {
                json = array.toString();
            } else {
                json = "[]";
            }

            if (data.has("callbackId")) {
                // 通过回调函数返回结果
                JSBridgeDispatcher.callbackWithQuotedString((BrowserTab) view, data.getString("callbackId"),
                        escapeQuotes(json));
            }

            return json;
        } catch (JSONException e) {
            throw new JSBridgeException("getUserComment", view, data, e);
        }
    }

    /**
     * Books a gift. Parses sceneId, which is sent as a string, into the gift id, sets status 10
     * and starts the request through the shared gift task, whose callbacks report the result to
     * the page. getGift, dredgeGift and registerGift follow the same pattern with other statuses.
     */
    public static void subscribeGift(final WebView view, final JSONObject data) throws JSBridgeException {
        MyGiftInfo info = new MyGiftInfo();
        String callbackId;
        try {
            JSONObject gift = data.getJSONObject("giftInfo");
            info.giftId = Long.parseLong(gift.getString("sceneId"));
            info.gameId = gift.getInt("gameId");
            callbackId = data.optString("callbackId");
        } catch (JSONException e) {
            throw new JSBridgeException("subscribeGift", view, data, e);
        }
        info.isTransfer = 0;
        info.status = 10;

        GiftRequestTask task = createGiftTask((BrowserTab) view, info, callbackId);
        task.startRequest();
    }

    /**
     * Builds a GiftRequestTask whose callbacks tie the gift flow to one tab and callback id. On
     * success, the page gets sceneId, result true and, when a code was issued, property and code,
     * then a dialog for the status appears. On error, the page gets result false with the message
     * and a status tip is shown. onTransitRequest runs two dialogs before resuming the request,
     * and cancelling either one cancels the transit request.
     */
    private static GiftRequestTask createGiftTask(final BrowserTab view, MyGiftInfo info, final String callbackId) {
        return new GiftRequestTask(info, "wd_lb_gd") {
            @Override
            public void onSuccess(final GameItem gameItem, final MyGiftInfo info) {
                if (callbackId != null) {
                    sendSuccessCallback(info);
                }
                showGiftDialog(info);
            }

            private void sendSuccessCallback(MyGiftInfo info) {
                JSONObject result = new JSONObject();
                try {
                    result.put("sceneId", String.valueOf(info.giftId));
                    result.put("result", "true");
                    if (info.code != null) {
                        result.put("property", info.property);
                        result.put("code", info.code);
                    }
                    JSBridgeDispatcher.callbackWithJson(view, callbackId, result);
                } catch (JSONException e1) {
                }
            }

            private void showGiftDialog(MyGiftInfo info) {
                Context c = view.getContext();
                // Status 10 shows the booking success dialog, 30 and 40 show the gift codes, and
                // any other status shows nothing.
                switch (info.status) {
                    case 10:
                        GiftDialogHelper.showBookSuccess(c);
                        return;
                    case 30:
                    case 40:
                        GiftDialogHelper.showGiftCodes(info, true);
                    default:
                }
            }

            @Override
            public void onError(GameItem gameItem, int error, String msg) {
                if (callbackId != null) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("sceneId", String.valueOf(info.giftId));
                        result.put("result", "false");
                        result.put("msg", msg);
                        JSBridgeDispatcher.callbackWithJson(view, callbackId, result);
                    } catch (JSONException e1) {
                    }
                }

                GiftDialogHelper.showStatusTips(view.getContext(), gameItem, error, msg);
            }

            @Override
            public void onTransitRequest(final GameItem gameItem, final MyGiftInfo info) {
                // Passes the task itself so the dialogs can later resume or cancel this same
                // request.
                startPropertySelection(gameItem, this);
            }

            private void startPropertySelection(final GameItem gameItem, final GiftRequestTask task) {
                // The gameItem's property value is a comma-separated list of field names, one
                // input each: account,server gives two inputs.
                String[] propertys = gameItem.getStringValue("property").split(",");
                GiftDialogHelper.createInputDialog(view.getContext(), "游戏资料", propertys,
                        new GiftDialogHelper.InputDialogCallback() {
                            @Override
                            public void onConfirm(String[] items, List<String> list) {
                                showSelectionDialog(items, list, task);
                            }

                            @Override
                            public void onCancel() {
                                task.cancelTransitRequest();
                            }
                        });
            }

            // 弹出确认领号的对话框
            final void showSelectionDialog(String[] ids, final List<String> list, final GiftRequestTask task) {
                GiftDialogHelper.showRegisterConfirm(view.getContext(), ids, list,
                        new MessageBoxDialog.MessageBoxCallback() {

                            @Override
                            public void onConfirm(MessageBoxDialog dialog) {
                                // Confirming stores the entered values as the request parameters
                                // before startTransitRequest, so the resumed request carries them.
                                dialog.dismissIfShowing();
                                task.setRequestParamList(list);
                                task.startTransitRequest();
                            }

                            @Override
                            public void onCancel(MessageBoxDialog dialog) {
                                dialog.dismissIfShowing();
                                task.cancelTransitRequest();
                            }
                        });
            }
        };
    }


    /**
     * Loads the whole giftInfo object into a MyGiftInfo, marks it status 25 and shows the
     * cancel-booking dialog; unlike the other gift calls, it sends no callback to the page.
     */
    public static void unsubscribeGift(final WebView view, final JSONObject data) throws JSBridgeException {
        final MyGiftInfo info = new MyGiftInfo();
        try {
            JSONObject gift = data.getJSONObject("giftInfo");
            info.loadFromJsonObject(gift);
        } catch (JSONException e) {
            throw new JSBridgeException("unsubscribeGift", view, data, e);
        }

        info.status = 25;
        GiftDialogHelper.showCancelBooking(info, view.getContext(), "wd_lb_gd");
    }

    /**
     * Claims a gift code with the same parsing as subscribeGift but status 30; on success the
     * codes dialog is shown.
     */
    public static void getGift(final WebView view, final JSONObject data) throws JSBridgeException {
        final MyGiftInfo info = new MyGiftInfo();
        String callbackId;
        try {
            JSONObject gift = data.getJSONObject("giftInfo");
            info.giftId = Long.parseLong(gift.getString("sceneId"));
            info.gameId = gift.getInt("gameId");
            callbackId = data.optString("callbackId");
        } catch (JSONException e) {
            throw new JSBridgeException("getGift", view, data, e);
        }
        info.isTransfer = 0;
        info.status = 30;

        GiftRequestTask task = createGiftTask((BrowserTab) view, info, callbackId);
        task.startRequest();
    }

    /**
     * Submits player data that the page collected itself. userInput holds the values separated by
     * tabs, so acc1, a tab and zone2 gives [acc1, zone2], and the raw text is also kept as
     * info.code. The request starts with startTransitRequest directly, skipping the property
     * dialogs of onTransitRequest.
     */
    public static void registerGift(final WebView view, final JSONObject data) throws JSBridgeException {
        final MyGiftInfo info = new MyGiftInfo();
        String callbackId;
        final ArrayList<String> array;

        try {
            JSONObject gift = data.getJSONObject("giftInfo");
            info.giftId = Long.parseLong(gift.getString("sceneId"));
            info.code = gift.getString("userInput");
            info.gameId = gift.getInt("gameId");
            callbackId = data.optString("callbackId");

            String[] params = info.code.split("\t");
            array = new ArrayList<String>(params.length);
            Collections.addAll(array, params);
        } catch (JSONException e) {
            throw new JSBridgeException("registerGift", view, data, e);
        }
        info.isTransfer = 0;
        info.status = 30;

        GiftRequestTask task = createGiftTask((BrowserTab) view, info, callbackId);
        task.setRequestParamList(array).startTransitRequest();
    }

    /**
     * Same flow as getGift, with status 40.
     */
    public static void dredgeGift(final WebView view, final JSONObject data) throws JSBridgeException {
        final MyGiftInfo info = new MyGiftInfo();
        String callbackId;
        try {
            JSONObject gift = data.getJSONObject("giftInfo");
            info.giftId = Long.parseLong(gift.getString("sceneId"));
            info.gameId = gift.getInt("gameId");
            callbackId = data.optString("callbackId");
        } catch (JSONException e) {
            throw new JSBridgeException("dredgeGift", view, data, e);
        }
        info.isTransfer = 0;
        info.status = 40;

        GiftRequestTask task = createGiftTask((BrowserTab) view, info, callbackId);
        task.startRequest();
    }

    // sceneId, gameId, storeId, property, code
    public static String readGiftInfo(WebView view, JSONObject data) throws JSBridgeException {
        // Returns one locally stored gift as JSON with sceneId, gameId, storeId, property and
        // code. A non-negative storeId takes precedence over sceneId. A negative sceneId with no
        // storeId, or no stored record, returns [] instead of an object. sceneId is required even
        // when storeId is given.
        long sceneId;
        int storeId = -1;
        try {
            sceneId = Long.parseLong(data.getString("sceneId"));
            storeId = data.has("storeId") ? data.getInt("storeId") : -1;
        } catch (JSONException e) {
            throw new JSBridgeException("readGiftInfo", view, data, e);
        }

        MyGiftInfo info;
        // storeId is an int and sceneId a long, so each selects its own queryMyGiftInfo overload.
        if (storeId >= 0) {
            info = GiftLocalDataHelper.getInstance().queryMyGiftInfo(storeId);
        } else if (sceneId >= 0) {
            info = GiftLocalDataHelper.getInstance().queryMyGiftInfo(sceneId);
        } else {
            return "[]";
        }

        String ret;
        if (info != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("sceneId", String.valueOf(info.giftId));
                json.put("gameId", info.gameId);
                json.put("storeId", info._id);
                json.put("property", info.property);
                json.put("code", info.code);
                ret = json.toString();
            } catch (JSONException e) {
                throw new JSBridgeException("readGiftInfo", view, data, e);
            }
        } else {
            ret = "[]";
        }

        return ret;
    }

    // ////////////////////////////// JSBridge Method //Helper////////////////////////////////////

    // 读取已预约的新闻
    public static String readBookedNewsList() throws JSONException {
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        final List<MyGameNotificationInfo> noticeInfos = app.getDbManager().getNotificationTable()
                .queryByType(9, null);
        final JSONArray newsArrays = new JSONArray();
        for (MyGameNotificationInfo noticeInfo : noticeInfos) {
            JSONObject newsInfo = new JSONObject();
            String url = "ng://alink?" + noticeInfo.actionParams;
            Uri actionUri = Uri.parse(url);
            String newsId = actionUri.getQueryParameter("news_id");
            long date = noticeInfo.time;

            newsInfo.put("id", newsId);
            newsInfo.put("title", noticeInfo.title);
            newsInfo.put("date", date);
            newsArrays.put(newsInfo);
        }
        return newsArrays.toString();
    }

    // 页面缓存，JS 和 Java 共用
    // key 必选参数
    // value 必选参数
    private static LruCache<String, String> sessionCache = new LruCache<String, String>(200 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            return value.length() * 2;
        }
    };
}
