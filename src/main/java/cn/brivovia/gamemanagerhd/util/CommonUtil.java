/*
 * Static helpers for an Android client. They cover device identity (uuid, IMEI, IMSI, MAC), a
 * channel id decrypted from a bundled config asset, and DataCipher-plus-Base64 encoding of
 * identifiers. They also cover storage directories, zip extraction with listener progress,
 * storage-space queries, value formatting, WebView setup and shared view animations. Identity
 * values go through a lookup chain: a static field, then UserInfoBackupManager, then the system
 * service. The uuid and channel id are also kept in the app's multi-process shared preferences
 * file. Most caches fill lazily on first call and are reused for the life of the process. getUuid
 * and getChannelId serialize their first-time work through the class monitor and channelLock.
 */
package cn.brivovia.gamemanagerhd.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.security.cipher.DataCipher;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.statistics.Statistics;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;

/**
 * Common utility methods.
 */
public class CommonUtil {
    private static final String TAG = "Util";

    /**
     * Set by getExternalStorageSpace the first time it picks a partition; once non-empty, the
     * directory scan is skipped and this path is reused.
     */
    private static String sdcardPath;
    /**
     * getExternalStorageSpace lists this directory and keeps children whose lower-cased names
     * contain sdcardName.
     */
    private static String storageRoot = "/mnt";
    private static String sdcardName = "sdcard";

    /**
     * Keys inside the app's shared preferences file; each persists a value so later launches skip
     * the slower lookup.
     */
    private static final String uuidPreferenceName = "pref_uuid";
    private static final String channelIdPreferenceName = "pref_channel_id";
    private static final String templateVersionPreferenceName = "pref_template_version";

    /**
     * Process-wide caches; uuid is overwritten on every getUuid call, while the others are kept
     * once non-empty.
     */
    private static String uuid;
    private static String channelId;
    private static String templateVersion;
    private static String imsi;
    private static String imei;
    private static String mac;
    /**
     * Stays null if encryption throws, so getEncodedImei retries on its next call; "" is cached
     * when there is no IMEI.
     */
    private static String encodedImei;

    /**
     * Each is resolved once per process, but callers call mkdirs again on every access so a
     * deleted folder is recreated.
     */
    private static File apkDir;
    private static File imageDir;
    private static File webImageDir;
    private static File upgradeDir;

    /**
     * SimpleDateFormat keeps mutable state; the format helpers below lock on the instance, and
     * other users of these public fields need the same lock.
     */
    public static final DateFormat timeFormatAmPm = new SimpleDateFormat("h:mm a");
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final DateFormat monthDayFormat = new SimpleDateFormat("MM-dd HH:mm");
    public static final DateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    private static final Pattern plusPattern = Pattern.compile("\\+");
    /**
     * The "0.0" pattern always prints one fractional digit, e.g. 1.25 gives 1.2 under the default
     * half-even rounding and 1.5 gives 1.5.
     */
    public static final DecimalFormat oneDecimalFormat = new java.text.DecimalFormat("0.0");
    /**
     * Each thread gets its own instance, so getSharedBuilder and getSharedBuffer avoid allocation
     * without cross-thread sharing.
     */
    private static final ThreadLocal<StringBuilder> sharedBuilderCache = new ThreadLocal<StringBuilder>();
    private static final ThreadLocal<byte[]> sharedBufferCache = new ThreadLocal<byte[]>();
    /**
     * channelLock guards the lazy load of channelId; configLock serializes the decrypt-and-split
     * of a config line in getChannelId and readChannelFromApk.
     */
    private static final Object channelLock = new Object();
    private static final Object configLock = new Object();

    /**
     * URLEncoder turns a space into "+" and "+" into "%2B", so "a b+c" becomes "a+b%2Bc"; any
     * failure, including a null input's NullPointerException, returns the input unchanged.
     */
    public static String urlEncode(String input) {
        String output = input;
        try {
            output = URLEncoder.encode(input, "utf-8");
        } catch (Exception ex) {
        }
        return output;
    }

    /**
     * Reads preferences on each call rather than trusting the static field. When the stored value
     * is empty, it takes the backup copy or a new random UUID, stores it, and reports device info.
     * The class-level lock keeps two threads from both creating and reporting a uuid.
     */
    public static synchronized String getUuid(Context context) {
        // check if coming up for the first time
        SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // MODE_MULTI_PROCESS makes a value committed by another process of the app visible here.
        uuid = prefs.getString(uuidPreferenceName, null);
        Logger.verbose(TAG, "uuid=" + uuid);
        if (TextUtils.isEmpty(uuid)) {
            // read from backup.
            uuid = loadBackupUuid();
            saveUuid(context, uuid);
            // Runs only on the path where the preference was empty, so the events go out once per
            // fresh preferences file.
            reportDeviceInfo(context);
        }

        return uuid;
    }

    /**
     * Sends two statistics events: model, OS release and screen size, then IMEI, IMSI and MAC. The
     * null guards turn a missing IMEI or IMSI into "", while the MAC value is passed as returned.
     */
    private static void reportDeviceInfo(Context context) {
        Statistics.recordWithArgs("baseinformation", Build.MODEL, Build.VERSION.RELEASE, getScreenSize(context));
        String imei = getImei(context);
        String imsi = getImsi(context);
        Statistics.recordWithArgs("activate", imei == null ? "" : imei, imsi == null ? "" : imsi,
                getMacAddress(context));
    }

    /**
     * The backup store is checked first so the same uuid survives a cleared preferences file; only
     * a newly generated UUID is written back to it.
     */
    private static String loadBackupUuid() {
        String uuid = UserInfoBackupManager.getInstance().get("uuid");
        Logger.verbose(TAG, "backup uuid =" + uuid);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            UserInfoBackupManager.getInstance().put("uuid", uuid);
        }
        return uuid;
    }

    /**
     * commit writes synchronously and returns whether the write succeeded; getUuid ignores the
     * result.
     */
    private static boolean saveUuid(Context context, String uuid) {
        return context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .edit().putString(uuidPreferenceName, uuid).commit();
    }

    /**
     * Lookup order is static field, backup store, then TelephonyManager through the application
     * instance. Only a non-empty subscriber id is written to the backup. Null is mapped to "" on
     * return.
     */
    public static String getImsi(Context context) {
        if (TextUtils.isEmpty(imsi)) {
            imsi = UserInfoBackupManager.getInstance().get("imsi");
            if (TextUtils.isEmpty(imsi)) {
                TelephonyManager tm = (TelephonyManager) BrivoViaClientApplication.getInstance()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                imsi = tm.getSubscriberId();
                if (!TextUtils.isEmpty(imsi)) {
                    UserInfoBackupManager.getInstance().put("imsi", imsi);
                }
            }
        }
        return imsi == null ? "" : imsi;
    }

    /**
     * Same chain as getImsi for the device id. An empty result is not cached, so a later call
     * queries the backup and TelephonyManager again.
     */
    public static String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = UserInfoBackupManager.getInstance().get("imei");
            if (TextUtils.isEmpty(imei)) {
                TelephonyManager telephonyManager = (TelephonyManager) BrivoViaClientApplication.getInstance()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    UserInfoBackupManager.getInstance().put("imei", imei);
                }
            }
        }

        return TextUtils.isEmpty(imei) ? "" : imei;
    }

    /**
     * True when either the IMEI or the MAC lookup yields a non-empty string.
     */
    public static boolean hasDeviceIdentity(Context context) {
        return hasImei(context) || hasMac(context);
    }

    public static boolean hasImei(Context context) {
        return !TextUtils.isEmpty(getImei(context));
    }

    public static boolean hasMac(Context context) {
        return !TextUtils.isEmpty(getMacAddress(context));
    }

    /**
     * Encrypts the UTF-8 IMEI bytes, then Base64-encodes them. Base64.DEFAULT wraps lines and ends
     * with a newline, so the regex strips every line break to leave one unbroken token.
     */
    public static String getEncodedImei(Context context) {
        if (encodedImei == null) {
            String imei = getImei(context);
            if (imei == null || imei.length() == 0) {
                encodedImei = "";
            } else {
                try {
                    byte[] data = encryptBytes(imei.getBytes("utf-8"));
                    encodedImei = new String(Base64.encode(data, Base64.DEFAULT), "utf-8");
                    encodedImei = encodedImei.replaceAll("(\r?\n)+", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return encodedImei;
    }

    /**
     * Changes only the in-memory value; nothing is written to preferences here.
     */
    public static void setTemplateVersion(String version) {
        templateVersion = version;
    }

    /**
     * Resolution order is memory, then preferences, then the html/version file under the app's
     * files dir. A value read from the file is persisted. A missing file leaves "", and a file
     * that fails to parse gives "0", which is stored.
     */
    public static String getTemplateVersion(Context context) {
        if (templateVersion == null || "".equals(templateVersion)) {
            SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient",
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            templateVersion = prefs.getString(templateVersionPreferenceName, "");
            if (templateVersion.length() == 0) {
                FileInputStream fis = null;
                try {
                    File file = new File(context.getFilesDir(), "html/version");
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        int number = readVersionNumber(fis);
                        templateVersion = String.valueOf(number);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(templateVersionPreferenceName, templateVersion).commit();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fis);
                }
            }
        }
        return templateVersion;
    }

    // Reads the leading number, stopping at a line break.
    public static int readVersionNumber(InputStream inStream) {
        // Does a single read of up to 8 bytes and keeps the characters before the first CR or LF,
        // so "42\r\n" gives 42. More than 8 digits are cut off. An empty stream, non-digit text or
        // any exception yields 0.
        int number = 0;
        try {
            byte[] buf = new byte[8];
            int cnt = inStream.read(buf);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cnt; ++i) {
                if (buf[i] == '\n' || buf[i] == '\r') {
                    break;
                }
                sb.append((char) buf[i]);
            }
            number = Integer.parseInt(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Appends space-separated tokens to sb, e.g. "BrivoViaClientHD/apad ve/<version> si/<uuid>
     * ch/<channel> ss/<w>x<h> nt/<network>". Calling getUuid here can trigger the first-run device
     * report.
     */
    public static void appendAgentInfo(Context context, StringBuilder sb) {
        // app
        sb.append("BrivoViaClientHD/apad");
        // version
        sb.append(" ve/").append(PackageUtil.getVersionName(context));
        // uuid
        sb.append(" si/").append(getUuid(context));
        // channel
        sb.append(" ch/").append(getChannelId(context));
        // screen size
        sb.append(" ss/").append(getScreenSize(context));
        // network
        sb.append(" nt/").append(NetworkStateDetector.getNetworkState(context).getName());
    }

    /**
     * Pixel size of the default display as width then height, e.g. "1280x800".
     */
    public static String getScreenSize(Context context) {
        WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wmManager.getDefaultDisplay().getMetrics(dm);
        return "" + dm.widthPixels + 'x' + dm.heightPixels;
    }

    /**
     * Once resolved, the value is cached for the process, including the "unknown" fallback.
     * "unknown" is never written to preferences, so a later process tries the asset again.
     */
    public static String getChannelId(Context context) {
        synchronized (channelLock) {
            if (channelId == null) {
                SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient",
                        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                channelId = prefs.getString(channelIdPreferenceName, null);
                if (channelId == null) {
                    // load from assets/UCGameConfig.ini
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(context.getAssets().open(
                                "UCGameConfig.ini")));
                        // Only the first line of the asset is used; it holds Base64 text of the
                        // encrypted record.
                        String cipher = reader.readLine();
                        if (cipher != null) {
                            synchronized (CommonUtil.configLock) {
                                byte[] d = Base64.decode(cipher, Base64.DEFAULT);
                                // Decrypts the array in place, so d now holds the plaintext
                                // record.
                                DataCipher.decrypt(d, CommonUtil.cipherKey);
                                // The payload skips 8 leading and 2 trailing bytes and is split on
                                // "="; the part after the first "=" is the channel. A record
                                // shorter than 10 bytes, or one without "=", throws and ends up as
                                // "unknown".
                                String t[] = new String(d, 8, d.length - 10).split("=");
                                channelId = t[1];
                            }
                            // save to preferences
                            SharedPreferences.Editor editor = prefs.edit();
                            // Persisting the decoded value lets later launches read preferences
                            // instead of decrypting the asset.
                            editor.putString(channelIdPreferenceName, channelId).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception ex) {
                            }
                        }
                    }

                    if (channelId == null) {
                        channelId = "unknown";
                    }
                }
            }

        }

        return channelId;
    }

    /**
     * Reads channel information from file UCGameConfig.ini in the APK.
     *
     * @param apkFile the APK file.
     * @return the channel.
     */
    public static String readChannelFromApk(File apkFile) {
        // Applies the getChannelId decoding to the config entry inside another APK's zip. It
        // returns "" when the entry is absent or anything fails, and nothing is cached.
        String result = "";
        ZipFile zipFile = null;
        InputStream inStream = null;
        BufferedReader reader = null;
        try {
            zipFile = new ZipFile(apkFile);

            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry("assets/UCGameConfig.ini");
                if (entry != null) {
                    inStream = zipFile.getInputStream(entry);
                    reader = new BufferedReader(new InputStreamReader(inStream));
                    String cipher = reader.readLine();
                    if (cipher != null) {
                        synchronized (CommonUtil.configLock) {
                            byte[] d = Base64.decode(cipher, Base64.DEFAULT);
                            DataCipher.decrypt(d, CommonUtil.cipherKey);
                            String parts[] = new String(d, 8, d.length - 10).split("=");
                            result = parts[1];
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            closeQuietly(reader);
            closeQuietly(null);
            closeQuietly(inStream);
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Shared encryption step behind encodeBytes, getEncodedImei and getEncodedMac.
     */
    public static byte[] encryptBytes(byte[] input) {
        return DataCipher.encrypt(5, input, CommonUtil.cipherKey);
    }

    /**
     * Decrypts the caller's array in place and returns {offset, count} of the payload slice,
     * matching the config decoding; a 30-byte array gives {8, 20}.
     */
    synchronized public static int[] decodeChannelRange(byte[] d) {
        DataCipher.decrypt(d, CommonUtil.cipherKey);
        int pos[] = {8, d.length - 10};
        return pos;
    }

    /**
     * Encrypts, Base64-encodes, then URL-encodes so characters such as "+", "/", "=" and the
     * trailing newline become %2B, %2F, %3D and %0A.
     */
    public static String encodeUrlSafe(String param) {
        return urlEncode(encodeString(param));
    }

    /**
     * Null is treated as "", and the string is converted with the platform default charset before
     * encryption.
     */
    public static String encodeString(String param) {
        if (param == null) {
            param = "";
        }
        return encodeBytes(param.getBytes());
    }

    public static String encodeBytes(byte[] bytes) {
        // Flag 0 is Base64.DEFAULT, so the result keeps line breaks and a trailing newline.
        return Base64.encodeToString(encryptBytes(bytes), 0);
    }

    public static byte[] gzipBytes(byte[] bytes) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = null;
        try {
            gzipOut = new GZIPOutputStream(outStream);
            gzipOut.write(bytes);
            gzipOut.flush();
            // close writes the gzip trailer, so it must come before toByteArray or the output
            // would be incomplete.
            gzipOut.close();
            return outStream.toByteArray();
        } catch (IOException e) {
            // An in-memory stream leaves no expected I/O failure, so one is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static String computeMd5(String input) {
        return NativeUtil.getMd5(input);
    }

    /**
     * Get a per-thread string builder, emptied before it is returned.
     *
     * @return the shared builder.
     */
    public static StringBuilder getSharedBuilder() {
        // The same builder comes back on every call from this thread, so a caller must finish with
        // it before calling again, or its contents get wiped.
        StringBuilder builder = sharedBuilderCache.get();
        if (builder == null) {
            builder = new StringBuilder();
            sharedBuilderCache.set(builder);
        }
        // empty it
        builder.delete(0, builder.length());
        return builder;
    }

    /**
     * The 4096-byte buffer is not cleared between uses, and nested callers on one thread share it.
     */
    public static byte[] getSharedBuffer() {
        byte[] buffer = sharedBufferCache.get();
        if (buffer == null) {
            buffer = new byte[4096];
            sharedBufferCache.set(buffer);
        }
        return buffer;
    }

    private static final java.util.regex.Pattern quotePattern = java.util.regex.Pattern.compile("'");

    /**
     * Escapes single quotes by doubling them.
     *
     * @param src the original string
     * @return the escaped string
     */
    public static String escapeQuotes(String src) {
        // Doubles each single quote, e.g. "it's" becomes "it''s", the form SQL string literals
        // expect.
        return src == null ? null : quotePattern.matcher(src).replaceAll("''");
    }

    /**
     * Uses the app's external downloads dir. If that is unavailable, it builds
     * Android/data/<package> under external storage, so APKs stay on external storage, unlike the
     * internal fallbacks below.
     */
    public static File getApkDir(Context context) {
        if (apkDir == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                        + context.getApplicationInfo().packageName);
            }
            dir.mkdirs();
            apkDir = new File(dir, "apks");
        }
        apkDir.mkdirs();
        return apkDir;
    }

    /**
     * Falls back to files/cache on internal storage when external files are unavailable.
     */
    public static File getImageDir(Context context) {
        if (imageDir == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();
            imageDir = new File(dir, "images");
        }
        imageDir.mkdirs();
        return imageDir;
    }

    /**
     * Not cached, and with external storage available the screenshots go straight into the
     * downloads dir with no subfolder.
     */
    public static File getScreenShotDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "screen_shot");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Uses the external cache dir, not the downloads dir, so the system may clear these files.
     */
    public static File getWebImageDir(Context context) {
        if (webImageDir == null) {
            File dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();
            webImageDir = new File(dir, "webimages");
        }
        webImageDir.mkdirs();
        return webImageDir;
    }

    /**
     * Same fallback as getImageDir, with an "upgrade" subfolder.
     */
    public static File getUpgradeDir(Context context) {
        if (upgradeDir == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), "cache");
            }
            dir.mkdirs();
            upgradeDir = new File(dir, "upgrade");
        }
        upgradeDir.mkdirs();
        return upgradeDir;
    }

    /**
     * Kept on internal storage, so it exists whether or not external storage is mounted.
     */
    public static File getCrashDir(Context context) {
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        return dir;
    }

    public static File getJniCrashDir(Context context) {
        File dir = new File(context.getFilesDir(), "jnicrash");
        dir.mkdirs();
        return dir;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Reads from the same preferences file used for uuid and channel id.
     */
    public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * Returns the total bytes of regular files removed, using each file's length before deletion.
     * Subfolders are always descended into; the flag only decides whether folders, including path
     * itself, are removed. A folder holding a.txt (100) and sub/b.txt (50) with recursive=false
     * returns 150 and keeps both folders.
     */
    public static long clearDirectory(File path, boolean recursive) {
        long size = 0;
        if (path.exists()) {
            File[] children = path.listFiles();
            for (int i = 0; i < children.length; ++i) {
                File child = children[i];
                if (child.isDirectory()) {
                    size += clearDirectory(child, recursive);
                } else {
                    size += child.length();
                    child.delete();
                }
            }
            if (recursive) {
                path.delete();
            }
        }
        return size;
    }

    /**
     * Scans every running service and compares fully qualified class names exactly.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo i : am.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(i.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static String formatTimeAmPm(Date date) {
        // Locking on the shared format keeps concurrent callers from corrupting its internal
        // calendar; 14:05 formats as "2:05" plus the locale's PM marker.
        synchronized (timeFormatAmPm) {
            return timeFormatAmPm.format(date);
        }
    }

    public static String formatHourMinute(Date date) {
        synchronized (hourMinuteFormat) {
            return hourMinuteFormat.format(date);
        }
    }

    /**
     * when is epoch milliseconds, formatted like "yyyy-MM-dd HH:mm" under the shared lock.
     */
    public static String formatDateTime(long when) {
        synchronized (dateTimeFormat) {
            return dateTimeFormat.format(new Date(when));
        }
    }

    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // The user agent is extended first so every later request from this view carries the app
        // tokens.
        setUserAgent(settings);
        // enables JavaScript
        settings.setJavaScriptEnabled(true);
        // supports overview mode
        settings.setLoadWithOverviewMode(true);
        // supports viewport meta directive
        settings.setUseWideViewPort(true);
        // sets up zoom mechanism
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(true);

        // others
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cached pages are served even when stale; the network is used only when nothing is
        // cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // App cache and database storage both live under the app's internal files dir.
        settings.setAppCachePath(webView.getContext().getFilesDir() + "/webcache");
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(webView.getContext().getFilesDir() + "/localstorage");
        settings.setSavePassword(false);

        webView.setHorizontalScrollBarEnabled(false);
        // make scroll bars disappear
        webView.setScrollbarFadingEnabled(true);
        // make scroll bars overlay contents.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Removes the searchBoxJavaBridge_ object, which can be used to execute remote code.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");

    }

    /**
     * Adds game manager HD specific information to user agent.
     */
    private static void setUserAgent(WebSettings settings) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // Keeps the platform's agent string and adds "; " before the app tokens.
        StringBuilder sb = new StringBuilder(settings.getUserAgentString()).append("; ");
        appendAgentInfo(app, sb);
        settings.setUserAgentString(sb.toString());
    }

    /**
     * Replaces plus sign with %20.
     *
     * @param url the original url
     * @return the replaced url
     */
    public static String replacePlusWithSpace(String url) {
        // The contains check skips regex work when there is no plus; "a+b" becomes "a%20b".
        if (url.contains("+")) {
            url = plusPattern.matcher(url).replaceAll("%20");
        }

        return url;
    }

    public static String formatFileSize(long fileSize) {
        // Thresholds are binary: 1536 gives "1.5KB", 1572864 gives "1.5MB", and 1023 gives
        // "1023B".
        if (fileSize >= (1 << 30)) {
            return oneDecimalFormat.format((double) fileSize / (1 << 30)) + "GB";
        } else if (fileSize >= (1 << 20)) {
            return oneDecimalFormat.format((double) fileSize / (1 << 20)) + "MB";
        } else if (fileSize >= (1 << 10)) {
            return oneDecimalFormat.format((double) fileSize / (1 << 10)) + "KB";
        } else {
            return fileSize + "B";
        }
    }

    /**
     * Formats a duration into hour, minute, seconds
     *
     * @param duration the duration in seconds
     * @return the formatted result
     */
    public static String formatDuration(int duration) {
        // Hours are not padded, while minutes and seconds take two digits and each part gets its
        // own suffix. 3725 gives "1" hour, "02" minutes, "05" seconds. Zero-valued trailing parts
        // are omitted, so 3600 shows only the hour part, and 0 or a negative value yields "".
        StringBuilder sb = new StringBuilder();
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        if (duration >= 3600) {
            hours = duration / 3600;
            duration %= 3600;
            sb.append(hours).append("小时");
        }
        if (duration >= 60) {
            minutes = duration / 60;
            if (minutes >= 10) {
                sb.append(minutes);
            } else {
                sb.append('0').append(minutes);
            }
            sb.append('分');
            duration %= 60;
        }
        if (duration > 0) {
            seconds = duration;
            if (seconds >= 10) {
                sb.append(seconds);
            } else {
                sb.append('0').append(seconds);
            }
            sb.append('秒');
        }
        return sb.toString();
    }

    /**
     * Expects a value already in percent, e.g. 12.34 gives "12.3%".
     */
    public static String formatPercent(double value) {
        return oneDecimalFormat.format(value) + '%';
    }

    /**
     * Null is a no-op and any IOException from close is discarded.
     */
    public static void closeQuietly(Closeable target) {
        if (target != null) {
            try {
                target.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Whether file, once resolved, lies under dir (dir itself does not count); false when either
     * path can't be resolved.
     */
    public static boolean isUnderDir(File dir, File file) {
        try {
            // Appending the separator keeps a sibling such as /data/app2 from matching /data/app.
            // Canonical paths resolve ".." and symlinks first.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drains the entity so its underlying stream is released, discarding any IOException.
     */
    public static void consumeQuietly(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
            }
        }
    }

    public static boolean hasFreeSpace(long fileSize) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Block values are held in longs, so their product does not overflow int on large volumes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize >= fileSize;
    }

    /**
     * Archives under 10 entries report progress by bytes written, larger ones by entries
     * processed. The result is true only when every entry is extracted. An IOException, including
     * a rejected entry, leads to onFailure after the archive is closed, and files already written
     * remain.
     */
    public static boolean unzipFile(String fileName, File path, ExtractListener listener) {
        boolean success = false;
        byte buffer[] = new byte[4096];
        ZipFile input = null;

        try {
            listener.onStart();
            path.mkdirs();
            input = new ZipFile(fileName);
            // small archives report progress by bytes written, others by entry count
            if (listener != null && input.size() < 10) {
                extractEntriesWithProgress(path, listener, buffer, input);
            } else {
                extractEntries(path, listener, buffer, input);
            }
            listener.onSuccess();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (!success) {
            listener.onFailure();
        }
        return success;
    }

    /**
     * Reports progress after every entry, directories included, as a whole percentage of the entry
     * count; with 40 entries the 10th reports 25.
     */
    private static void extractEntries(File path, ExtractListener listener, byte[] buffer, ZipFile input)
            throws IOException {
        int count = 0;
        int total = input.size();
        Enumeration<? extends ZipEntry> entries = input.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (!entry.isDirectory()) {
                InputStream entryInput = input.getInputStream(entry);

                File fullfilePath = new File(path, entryName);
                // An entry whose resolved path falls outside path, e.g. "../x", aborts the
                // extraction before anything is written for it.
                if (!isUnderDir(path, fullfilePath)) {
                    entryInput.close();
                    throw new IOException("Invalid zip entry: " + entryName);
                }
                // Parent folders are created here because an archive may list files without
                // separate directory entries.
                File parent = fullfilePath.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                // then extract it to the path.
                BufferedOutputStream entryOutput = new BufferedOutputStream(new FileOutputStream(fullfilePath));
                int bytesRead = 0;
                while ((bytesRead = entryInput.read(buffer)) != -1) {
                    entryOutput.write(buffer, 0, bytesRead);
                }
                entryOutput.close();
                entryInput.close();
            } else {// directory
                File dirPath = new File(path, entryName);
                dirPath.mkdirs();
            }

            if (listener != null) {
                ++count;
                int progress = (int) (count * 100.f / total);
                listener.onProgress(progress);
            }
        }
    }

    /**
     * The first pass sums uncompressed sizes of file entries, and the second reports byte-based
     * percentages. A callback fires only when the whole percentage rises, so there are at most 100
     * calls. With a 2,000,000-byte total, the first 20,000 bytes report 1.
     */
    private static void extractEntriesWithProgress(File path, ExtractListener listener, byte[] buffer, ZipFile input)
            throws IOException {
        Enumeration<? extends ZipEntry> entries = input.entries();
        long total = 0;
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            if (!e.isDirectory()) {
                total += e.getSize();
            }

        }

        int prevProgress = 0;
        entries = input.entries();
        long processedSize = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (!entry.isDirectory()) {
                InputStream entryInput = input.getInputStream(entry);

                File fullfilePath = new File(path, entryName);
                if (!isUnderDir(path, fullfilePath)) {
                    entryInput.close();
                    throw new IOException("Invalid zip entry: " + entryName);
                }
                File parent = fullfilePath.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                // then extract it to the path.
                BufferedOutputStream entryOutput = new BufferedOutputStream(new FileOutputStream(fullfilePath), 32768);
                int bytesRead = 0;
                while ((bytesRead = entryInput.read(buffer)) != -1) {
                    entryOutput.write(buffer, 0, bytesRead);
                    processedSize += bytesRead;

                    // The product is computed in long, so large archives do not overflow before
                    // the division.
                    int progress = (int) (100 * processedSize / total);
                    if (progress > prevProgress) {
                        listener.onProgress(progress);
                        prevProgress = progress;
                    }

                }
                entryOutput.flush();
                entryOutput.close();
                entryInput.close();
            } else {// directory
                File dirPath = new File(path, entryName);
                dirPath.mkdirs();
            }
        }
    }

    /**
     * Unzips entries from input stream to specified path.
     *
     * @param input the input stream
     * @param path  the extraction directory
     * @return true if unzipped successfully, false otherwise.
     */
    public static boolean unzipStream(InputStream input, File path) {
        // Reads entries sequentially from the stream; each read loop ends at the end of the
        // current entry. Closing the ZipInputStream also closes the caller's stream. A rejected or
        // failing entry returns false and leaves already extracted files in place.
        boolean success = false;
        byte buffer[] = new byte[4096];
        ZipInputStream zipInput = null;

        try {
            path.mkdirs();
            zipInput = new ZipInputStream(input);
            ZipEntry entry = null;

            while ((entry = zipInput.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (!entry.isDirectory()) {

                    File fullfilePath = new File(path, entryName);
                    if (!isUnderDir(path, fullfilePath)) {
                        throw new IOException("Invalid zip entry: " + entryName);
                    }
                    File parent = fullfilePath.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // then extract it to the path.
                    BufferedOutputStream entryOutput = new BufferedOutputStream(new FileOutputStream(fullfilePath));
                    int bytesRead = 0;
                    while ((bytesRead = zipInput.read(buffer)) != -1) {
                        entryOutput.write(buffer, 0, bytesRead);
                    }
                    entryOutput.close();
                } else {// directory
                    File dirPath = new File(path, entryName);
                    dirPath.mkdirs();
                }
                // Moves the stream past any unread data of the current entry before the next
                // getNextEntry.
                zipInput.closeEntry();
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zipInput);
        }
        return success;
    }

    /**
     * Null or missing paths are ignored, and the delete result is not checked.
     */
    public static void deleteFile(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Reads APK signature through the hidden PackageParser API.
     */
    public static String readApkSignature(String apkFilePath) {
        // Uses the hidden PackageParser through reflection. It depends on the platform exposing a
        // String constructor and parsePackage(File, String, DisplayMetrics, int). Any reflective
        // or parsing failure returns null. Only the first signer's certificate is returned, in hex
        // character form.
        String signature = null;
        try {
            Class<?> pkgClass = Class.forName("android.content.pm.PackageParser");
            Object pkg = null;
            Object pkgParser = pkgClass.getConstructor(String.class).newInstance(apkFilePath);

            android.util.DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setToDefaults();
            File sourceFile = new File(apkFilePath);
            Method pkgParser_parseMethod = pkgClass.getDeclaredMethod("parsePackage", new Class[]{File.class,
                    String.class, DisplayMetrics.class, int.class});
            pkg = pkgParser_parseMethod.invoke(pkgParser, new Object[]{sourceFile, apkFilePath, displayMetrics, 64});
            Method pkgParser_collectCertificatesMethod = pkgClass.getDeclaredMethod("collectCertificates",
                    new Class[]{pkg.getClass(), int.class});
            pkgParser_collectCertificatesMethod.invoke(pkgParser, new Object[]{pkg,
                    PackageManager.GET_SIGNATURES});
            Field f_signature = pkg.getClass().getDeclaredField("mSignatures");
            Signature[] signatures = (Signature[]) f_signature.get(pkg);
            signature = signatures[0].toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }

    /**
     * Returns (used, total) bytes for external storage, treating a read-only mount as mounted and
     * returning null when unmounted. The first call picks the largest-partition directory under
     * storageRoot whose name contains sdcardName, e.g. a 32 GB sdcard2 over an 8 GB sdcard. The
     * choice is cached, falling back to the standard external directory.
     */
    public static Pair2<Long, Long> getExternalStorageSpace() {
        long fullSpace = 0, availableSpace = 0;
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            state = Environment.MEDIA_MOUNTED;
        }
        mounted = state.equals(Environment.MEDIA_MOUNTED);

        try {
            if (mounted) {
                if (sdcardPath == null || "".equals(sdcardPath)) {
                    File file = new File(storageRoot);
                    File externalFilePaths[] = file.listFiles();
                    if (externalFilePaths == null) {
                        externalFilePaths = new File[0];
                    }
                    long max = 0;
                    long blockSize, totalBlocks;
                    for (File file2 : externalFilePaths) {
                        String path = file2.getName().toLowerCase();
                        if (path.contains(sdcardName)) {
                            StatFs fs = new StatFs(file2.getPath());
                            blockSize = fs.getBlockSize();
                            totalBlocks = fs.getBlockCount();
                            // Both factors are already longs, so the product does not overflow
                            // int.
                            long partitionSize = blockSize * totalBlocks;
                            if (file2.isDirectory() && partitionSize > max) {
                                max = partitionSize;
                                sdcardPath = file2.getPath();
                            }
                        }
                    }

                }

                if (sdcardPath == null) {
                    sdcardPath = android.os.Environment.getExternalStorageDirectory().getPath();
                    if (sdcardPath == null) {
                        return null;
                    }
                }
                StatFs fs = new StatFs(sdcardPath);
                long blockSize = fs.getBlockSize();
                long totalBlocks = fs.getBlockCount();
                long availableBlocks = fs.getAvailableBlocks();

                fullSpace = totalBlocks * blockSize;
                availableSpace = availableBlocks * blockSize;
                // The first value is used space, total minus available.
                return new Pair2<Long, Long>(fullSpace - availableSpace, fullSpace);
            }

        } catch (IllegalArgumentException e) {
            // StatFs throws this for a path it cannot stat, which is reported as null.
            return null;
        }
        return null;
    }

    /**
     * Same (used, total) pair for the internal data partition, with no mount check.
     */
    public static Pair2<Long, Long> getDataStorageSpace() {
        File root = Environment.getDataDirectory();
        long fullSpace, availableSpace;
        StatFs fs = new StatFs(root.getPath());
        long blockSize = fs.getBlockSize();
        long availableBlocks = fs.getAvailableBlocks();
        long totalBlocks = fs.getBlockCount();

        availableSpace = availableBlocks * blockSize;
        fullSpace = totalBlocks * blockSize;
        return new Pair2<Long, Long>(fullSpace - availableSpace, fullSpace);
    }

    // <Used, Total>
    public static List<Pair2<String, Integer>> formatStorageUsage(List<Pair2<Long, Long>> storages) {
        // Index 0 must be the data pair and index 1 the external pair; fewer than two entries
        // return null. External is added only when its total differs from data's, since equal
        // totals are treated as one partition. Data (1 GB used, 4 GB total) plus external (3 GB,
        // 12 GB) gives "4.0GB/16.0GB" with 25. A null data pair gives an empty list.
        List<Pair2<String, Integer>> result = null;
        if (storages != null && storages.size() > 1) {
            result = new ArrayList<Pair2<String, Integer>>();
            Pair2<Long, Long> dataStorage = storages.get(0);
            Pair2<Long, Long> extStorage = storages.get(1);
            if (dataStorage != null) {
                // equals on the Long objects compares values rather than references.
                if (extStorage != null && !dataStorage.second.equals(extStorage.second)) {
                    String strSpace = formatFileSize(extStorage.first + dataStorage.first) + '/'
                            + formatFileSize(extStorage.second + dataStorage.second);
                    double percent = (double) (extStorage.first + dataStorage.first)
                            / (extStorage.second + dataStorage.second) * 100.0;

                    result.add(new Pair2<String, Integer>(strSpace, (int) percent));

                } else {
                    String strSpace = formatFileSize(dataStorage.first) + '/'
                            + formatFileSize(dataStorage.second);
                    double percent = (dataStorage.first / (double) dataStorage.second) * 100.0;

                    result.add(new Pair2<String, Integer>(strSpace, (int) percent));
                }
            }
        }
        return result;
    }

    /**
     * No-op when the source is missing; renameTo's result is ignored.
     */
    public static void renameFile(String oldFile, String newFile) {
        File f = new File(oldFile);
        File f2 = new File(newFile);
        if (f.exists()) {
            f.renameTo(f2);
        }

    }

    /**
     * Copies only when the source is a regular file, overwriting any existing destination. On any
     * error, the partly written destination is deleted and nothing is thrown.
     */
    public static void copyFile(String oldFile, String newFile) {
        FileOutputStream out = null;
        FileInputStream in = null;
        File f = new File(oldFile);
        if (f.isFile()) {
            File f2 = new File(newFile);
            try {
                in = new FileInputStream(f);
                out = new FileOutputStream(f2);
                byte[] buffer = new byte[2048];
                int len = -1;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                if (f2.exists()) {
                    f2.delete();
                }
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * Plain concatenation with no separator, e.g. (12, "abc") gives "12abc".
     */
    public static String prefixWithNumber(int number, String details) {
        return "" + number + details;
    }

    /**
     * The game key DownloadController groups a game's records and notifications under.
     */
    public static String buildTaskKey(int gameId, String pkgName) {
        // With gameId 7 and package "pkg", the key is "7pkg".
        return prefixWithNumber(gameId, pkgName);
    }

    /**
     * Counts entries named "cpu" plus exactly one digit, so "cpufreq" and "cpuidle" are skipped
     * and at most cpu0 through cpu9 are counted. If the folder cannot be listed, the exception is
     * caught and 1 remains.
     */
    public static int getCpuCount() {
        int result = 1;
        try {
            File dir = new File("/sys/devices/system/cpu");
            String[] files = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return java.util.regex.Pattern.matches("cpu[0-9]", filename);
                }
            });

            result = files.length;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns max CPU freq.
     */
    public static int getMaxCpuFreq() {
        // Reads only cpu0's maximum, in the kHz unit of the sysfs file, and returns 0 on any read
        // or parse failure.
        int result = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")));
            result = Integer.parseInt(reader.readLine());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
        }

        return result;
    }

    /**
     * Checks the static field, then the backup store, then WifiManager. A value from WifiManager
     * is returned without being stored in the field or the backup, so each call queries again
     * until the backup holds one. The checks test for null only, so an empty backup value is
     * cached and returned.
     */
    public static String getMacAddress(Context context) {
        if (mac == null) {
            mac = UserInfoBackupManager.getInstance().get("mac");
            if (mac == null) {
                WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiMan != null) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    return wifiInf.getMacAddress();
                }
            }
        }

        return mac;
    }

    /**
     * Not cached; the MAC is encoded like getEncodedImei, with all line breaks removed and "" when
     * there is no MAC.
     */
    public static String getEncodedMac(Context context) {
        String encodedMac = "";
        String mac = getMacAddress(context);
        if (mac == null || mac.length() == 0) {
            encodedMac = "";
        } else {
            try {
                byte[] data = encryptBytes(mac.getBytes("utf-8"));
                encodedMac = new String(Base64.encode(data, Base64.DEFAULT), "utf-8");
                encodedMac = encodedMac.replaceAll("(\r?\n)+", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encodedMac;
    }

    public static void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK lets this start from a non-activity context; a missing handler is only
            // logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    // scale-in animation, to be used with zoom-in/out of window.
    public static Animation scaleInAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0);
    /**
     * These shared instances are built in the static block below. scaleInAnimation and
     * scaleOutAnimation pivot on the top-right corner of the view (x 1.0, y 0 of its own size).
     */
    public static Animation scaleOutAnimation;
    public static Animation fadeInAnimation;
    public static Animation fadeOutAnimation;

    /**
     * Horizontal pair measured in the view's own width: in from one width to the right, out to one
     * width to the left.
     */
    public static Animation slideInFromRight;
    public static Animation slideOutToLeft;

    /**
     * Vertical pair measured in the view's own height, entering from and leaving to one height
     * below.
     */
    public static Animation slideInFromBottom;
    public static Animation slideOutToBottom;

    // placeholder key values
    static int[] cipherKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static {
        // Scale and slide animations run 150 ms and fades 300 ms.
        scaleInAnimation.setDuration(150);

        // The reverse of scaleInAnimation with the same pivot, so the view shrinks toward its
        // top-right corner.
        scaleOutAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0);
        scaleOutAnimation.setDuration(150);

        fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(300);

        // Ends at -0.01 of the view's width rather than 0, a slight leftward end offset.
        slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, -0.01f,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        slideInFromRight.setDuration(150);

        slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        slideOutToLeft.setDuration(150);

        slideInFromBottom = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        slideInFromBottom.setDuration(150);

        slideOutToBottom = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        slideOutToBottom.setDuration(150);

    }

}
