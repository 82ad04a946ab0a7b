/*
 * Sets up process-wide state for the game manager client and exposes it through a static instance
 * and getters. onCreate does its work once per process: every process gets the main-thread
 * handler, the API host, the web user agent and a LAUNCH_APP listener. Only the main process
 * starts and binds the background service and creates the crash reporter and the version tracker;
 * any other process only warms the blurred wallpaper cache. The splash screen then calls
 * startAsyncInit, which opens the database and builds caches, device identifiers and download
 * state on a worker thread, and finally posts APPLICATION_ASYNC_INIT_COMPLETE. startDeferredInit
 * proceeds only after that and runs the slower one-off tasks, several of which are recorded as
 * boolean flags in the "BrivoViaClient" preferences so they happen once per install.
 */
package cn.brivovia.gamemanagerhd;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.browser.HtmlResource;
import cn.brivovia.gamemanagerhd.cache.ExpiringCache;
import cn.brivovia.gamemanagerhd.cache2.ImageCache;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.database.BrivoViaDatabase;
import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.download.DownloadOffsetReader;
import cn.brivovia.gamemanagerhd.err.CrashReporter;
import cn.brivovia.gamemanagerhd.err.NativeCrashLogger;
import cn.brivovia.gamemanagerhd.handler.CallbackHandler;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.service.BackgroundService;
import cn.brivovia.gamemanagerhd.service.BackgroundServiceConnection;
import cn.brivovia.gamemanagerhd.share.screenshot.util.ScreenshotHelper;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog.MessageBoxCallback;
import cn.brivovia.gamemanagerhd.ui.WallpaperBlurHelper;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.DeviceHelper;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.RootChecker;
import cn.brivovia.gamemanagerhd.util.ShortcutHelper;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客户端APPLICATION类
 */
public class BrivoViaClientApplication extends Application implements MessageReceiver {

    private static final String logTag = BrivoViaClientApplication.class.getSimpleName();

    /** APPLICATION实例 */
    private static BrivoViaClientApplication instance;

    /* 全局单例 域 */
    private DaoManager dbManager; // 数据库管理类
    /**
     * Shared message bus, set in onCreate in every process; async init posts its completion on it
     * and download checks post their prompts on it.
     */
    private MessagePump messageCenter;
    private CrashReporter crashHandler; // 异常信息收集类
    private TemplateHtmlInstaller htmlResourceLoader; // 样式资源加载类
    private HtmlResource htmlResource; // 样式资源url映射类
    /**
     * Created only in the main process, yet runAsyncInitializations calls it without a null check,
     * so async init may only be started in the main process.
     */
    private ClientVersionTracker appStartupManager;
    private DeviceHelper deviceHelper;
    private ImageCache assetCache;
    private ExpiringCache cacheManager;
    private DownloadInstallManager downloadInstallManager;
    private String userAgent;
    private CallbackHandler mainHandler;
    private JSONObject strategiesClicked;
    private NotificationManager notificationManager;
    private PendingIntent notifyIntent;
    private JSONObject gameInfo;
    /**
     * Null until runDeferredInit creates it, so getInstalledGameUpdater returns null before
     * deferred init has run.
     */
    private InstalledGameUpdater installedGameUpdater;

    /**
     * Only assigned inside runAsyncInitializations, so it is null until
     * APPLICATION_ASYNC_INIT_COMPLETE has been posted.
     */
    public static String channelCode;

    /**
     * 设备标识
     */
    public static String deviceInfo;

    /**
     * Keeps its initializer value until onCreate copies the R.string.api_host resource into it.
     */
    public static String apiHost = "";
    private String apiHostCache = null;

    /**
     * Together with the two html fields, this decides whether initHtmlResources must build the
     * loader and the url mapper again.
     */
    private boolean htmlInitialized = false;

    /**
     * Set true only at the very end of runAsyncInitializations, before the completion message is
     * posted, so any receiver of that message already sees it as true.
     */
    private boolean asyncInitDone = false;
    private boolean asyncInitRunning = false;

    public ClientVersionTracker getAppStartupManager() {
        return appStartupManager;
    }

    public boolean isAsyncInitDone() {
        return asyncInitDone;
    }

    public boolean isAsyncInitRunning() {
        return asyncInitRunning;
    }

    // 是否运行在主进程中
    private boolean isMainProcess() {
        // Matches on both the package name and this process's pid, so a process running under any
        // other name returns false.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean isMain = false;
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : procInfos) {
            if (info.processName.equals("cn.brivovia.gamemanagerhd") && info.pid == android.os.Process.myPid()) {
                isMain = true;
            }
        }
        return isMain;
    }

    @Override
    public void onCreate() {
        System.currentTimeMillis();
        // Setup, including super.onCreate, runs only while no instance is stored; a repeated call
        // with an instance already set does nothing.
        if (instance == null) {
            super.onCreate();
            instance = this;

            mainHandler = new CallbackHandler();
            // 获取API 接口
            apiHost = getApiHost();
            initWebUserAgent();

            messageCenter = MessagePump.getInstance();

            // 监听启动应用消息
            messageCenter.addListener(Message.Type.LAUNCH_APP, this);

            // 如果当前不在主进程
            if (!isMainProcess()) {
                warmWallpaperCache();

            } else {
                // 开启背景后台服务
                startService(new Intent(this, BackgroundService.class));

                // 绑定服务，将服务与UI相关联
                BackgroundServiceConnection.getInstance(this).bind();
                Statistics.recordWithArgs("startup```");

                Statistics.recordWithArgs("btn_main```");
                // 异常信息收集类
                NativeCrashLogger.setErrorDir(CommonUtil.getJniCrashDir(this).getAbsolutePath());
                // crashHandler stays null outside the main process, and runDeferredInit passes it
                // straight to reportPendingCrashes, which calls a method on it.
                crashHandler = new CrashReporter(this);

                // 统计启动日志
                appStartupManager = new ClientVersionTracker(this);
                initBackgroundServices();
                initListeners();
            }
        }
    }

    public void warmWallpaperCache() {
        WallpaperBlurHelper.cacheBlurredWallpaperAsync(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initBackgroundServices() {
    }

    private void initListeners() {
    }

    /**
     * The work runs on TaskExecutor rather than the caller's thread. The flag check skips the call
     * when the work is already running or finished, so each onResume of the splash screen can call
     * this again.
     */
    public void startAsyncInit() {
        if (!isAsyncInitDone() && !isAsyncInitRunning()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runAsyncInitializations();
                }
            });
        }
    }

    /**
     * Order matters here: initDatabase creates dbManager, which ExpiringCache,
     * restoreDownloadRecords and initDataManagers all use, and channelCode must be set before
     * deviceInfo is built from it. Because the method is synchronized, a second run waits for the
     * first to finish.
     */
    private synchronized void runAsyncInitializations() {
        Log.d(logTag, "in runAsyncInitializations");
        asyncInitRunning = true;

        appStartupManager.dispatchStart();

        AppListManager.getInstance(this).initialize();

        // 初始化数据库
        initDatabase();

        cacheManager = new ExpiringCache(dbManager);

        channelCode = CommonUtil.getUuid(instance.getApplicationContext());

        deviceInfo = PackageUtil.getInfoPrefix(this) + channelCode + CommonUtil.getChannelId(this) + CommonUtil.getTemplateVersion(this)
                + getString(R.string.build);

        downloadInstallManager = new DownloadInstallManager(this);

        checkRootState();
        restoreDownloadRecords();
        initDataManagers();

        appStartupManager.dispatchFinish();
        asyncInitRunning = false;

        asyncInitDone = true;
        // Because asyncInitDone is already true at this point, a listener can call
        // startDeferredInit directly from its handler and the work will go ahead.
        messageCenter.post(Message.Type.APPLICATION_ASYNC_INIT_COMPLETE, Integer.valueOf(3));
    }

    /**
     * Does nothing until async init has finished, and it never retries, so callers must call it
     * after APPLICATION_ASYNC_INIT_COMPLETE.
     */
    public void startDeferredInit() {
        if (isAsyncInitDone()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runDeferredInit();
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It needs crashHandler from the main-process branch of onCreate, and
     * it needs dbManager from async init through the cache and updater work.
     */
    private void runDeferredInit() {
        initHtmlResources();
        postDeviceSpecs();
        // 发送未上报的异常信息
        reportPendingCrashes(crashHandler);

        // 清除超过3天未使用的缓存图片
        cleanExpiredCache();
        installedGameUpdater = new InstalledGameUpdater(instance);
        installedGameUpdater.scheduleRefresh();

        handleShortcutUpdate();
    }

    /**
     * Synchronized because both the deferred init and getHtmlResource can reach it; whichever call
     * comes first unpacks the template and builds the url mapper, and later calls return at once.
     */
    private synchronized void initHtmlResources() {
        if (!htmlInitialized || htmlResourceLoader == null || htmlResource == null) {
            htmlResourceLoader = new TemplateHtmlInstaller(getApplicationContext());
            // 加载模板文件
            htmlResourceLoader.unpackTemplateIfNeeded();
            // 映射html文件
            htmlResource = htmlResourceLoader.getUrlMapper();
            Log.w(logTag, "init html resource completed!");
            htmlInitialized = true;
        }
    }

    public InstalledGameUpdater getInstalledGameUpdater() {
        return installedGameUpdater;
    }

    /**
     * For each stored record whose offsets can be read, copies offsets[0] and offsets[1] into its
     * saved progress. Records whose offsets cannot be read keep their stored values.
     */
    private void restoreDownloadRecords() {
        List<DownloadRecord> records = this.dbManager.getAllDownloadRecords();
        int N = records.size();
        for (int i = 0; i < N; ++i) {
            DownloadRecord record = records.get(i);
            long offsets[] = DownloadOffsetReader.readDownloadOffsets(this, record);
            if (offsets != null) {
                dbManager.updateDownloadProgress(record.gameId, record.pkgName, offsets[0], offsets[1], -1);
            }
        }
    }

    public NotificationManager getNotificationManager() {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Built on first use and then reused: a broadcast to NotifyReceiver with request code 0,
     * carrying the "core" extra.
     */
    public PendingIntent getNotifyIntent() {
        if (null == notifyIntent) {
            Intent intent = new Intent(this, NotifyReceiver.class);
            intent.putExtra("core", "a*cc*97*3ba*109*ver");
            notifyIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }
        return notifyIntent;
    }

    /**
     * Reports the root state only once per install. The flag is written with a synchronous commit,
     * so a later run in any process sees it.
     */
    private void checkRootState() {
        SharedPreferences settings = getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        if (!settings.getBoolean("pref_key_checked_root_state", false)) {
            if (RootChecker.isRooted()) {
                Statistics.recordWithArgs("root`1``");
            } else {
                Statistics.recordWithArgs("root`0``");
            }
            settings.edit().putBoolean("pref_key_checked_root_state", true).commit();
        }
    }

    public List<InstalledApp> getGameList() {
        return AppListManager.getInstance(this).getInstalledApps();
    }

    public Map<String, InstalledApp> getGameMap() {
        return AppListManager.getInstance(this).getInstalledAppMap();
    }

    public InstalledApp getGameByPackage(String pkgName) {
        return getGameMap().get(pkgName);
    }

    /**
     * The game is removed from the map first, and the same object is then removed from the list,
     * so the two collections stay paired; an unknown package returns null.
     */
    public InstalledApp removeGame(String pkgName) {
        InstalledApp game = getGameMap().remove(pkgName);
        if (game != null) {
            getGameList().remove(game);
        }
        return game;
    }

    public boolean isEligibleGame(String pkgName) {
        return AppListManager.getInstance(this).isPackageEligible(pkgName);
    }

    /**
     * Inputs that are null or have no packageInfo are ignored. When the package is already mapped,
     * list.remove drops the element equal to this object before the append, so putting the same
     * object again moves it to the end without duplicating it; the map entry is simply replaced.
     */
    public void putGame(InstalledApp game) {

        if (game == null || game.packageInfo == null)
            return;

        Map<String, InstalledApp> map = getGameMap();
        List<InstalledApp> list = getGameList();

        if (map.containsKey(game.packageInfo.packageName)) {
            list.remove(game);
        }

        list.add(game);
        map.put(game.packageInfo.packageName, game);

    }

    public static BrivoViaClientApplication getInstance() {
        return instance;
    }

    /**
     * 发送未上报的异常信息
     */
    private void reportPendingCrashes(CrashReporter crashHandler) {
        crashHandler.sendPendingReports();
    }

    public CrashReporter getCrashHandler() {
        return crashHandler;
    }

    private void initWebUserAgent() {
        System.setProperty("http.agent", "");
        WebView view = new WebView(this);
        userAgent = view.getSettings().getUserAgentString();
        view.destroy();
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * 初始化数据库
     */
    private void initDatabase() {
        // getReadableDatabase forces the database to be created, so clearDownloadCache runs
        // against an existing schema.
        DaoManager dbManager = getDbManager();
        dbManager.getDbHelper().getReadableDatabase(); // create database
                                                       // if it
                                                       // doesn't exist
        dbManager.clearDownloadCache();
    }

    /**
     * Stored download records are reset only when BackgroundService is not running.
     * pauseDownloadRecords runs only if getDeviceHelper has not yet created a helper, and
     * clearDownloadRecords always runs last.
     */
    private void initDataManagers() {
        if (!CommonUtil.isServiceRunning(instance, BackgroundService.class.getCanonicalName())) {
            this.dbManager.resetDownloadRecords();
        }
        if (deviceHelper == null) {
            this.dbManager.pauseDownloadRecords();
        }
        dbManager.clearDownloadRecords();
    }

    public PkgDao getPkgDao(boolean init) {
        return AppListManager.getInstance(this).getPackageFilter(init);
    }

    private void cleanExpiredCache() {
        try {
            // Time is taken in seconds, so the age limit is 3*24*3600 = 259200 seconds. For
            // example, a file last accessed 260000 seconds ago is deleted, while one accessed
            // 200000 seconds ago is kept.
            long currentTime = System.currentTimeMillis() / 1000;
            File dir = CommonUtil.getImageDir(instance);
            String path = dir.getAbsolutePath();
            String[] fileNames = dir.list();
            for (int i = 0; i < fileNames.length; i++) {
                if (NativeUtil.lastAccessTime(path + "/" + fileNames[i]) + (3 * 24 * 3600) < currentTime) {
                    new File(dir, fileNames[i]).delete();
                }
            }
        } catch (Exception e) {
            // Any exception, including a null file list when the directory is missing, ends the
            // sweep without effect on startup.
            e.getMessage();
        }
    }

    /**
     * The flag is written only when submitDeviceSpecs succeeds, so a failed upload is attempted
     * again on the next deferred init.
     */
    public void postDeviceSpecs() {
        SharedPreferences settings = getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        if (!settings.getBoolean("pref_posted_device_specs", false)) {
            boolean flag = submitDeviceSpecs();
            if (flag) {
                saveFirstInitTime();
                settings.edit().putBoolean("pref_posted_device_specs", flag).commit();
            }
        }
    }

    private void saveFirstInitTime() {
        SimpleDateFormat sDateFormat;
        try {
            SharedPreferences settings = getSharedPreferences("BrivoViaClient",
                    Context.MODE_MULTI_PROCESS);
            // init时间
            Date date = new Date();
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // time，精确到了天
            long first_init_time = sDateFormat.parse(sDateFormat.format(date)).getTime();
            // 172800000 ms is 48 hours, so this value is midnight two days after the day of first
            // init. The key above stores the exact current time, not the truncated one.
            long first_init_time_valida = 172800000L + first_init_time;
            SharedPreferences.Editor editor = settings.edit();

            editor.putLong("pref_first_init_time", date.getTime());
            editor.putLong("pref_first_init_time_valida", first_init_time_valida);
            editor.commit();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the telephony identifiers and the device model, replacing any null value before the
     * API call; the MAC address is passed as returned. The API result decides whether
     * postDeviceSpecs records success.
     */
    private boolean submitDeviceSpecs() {
        // 发送设备信息
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        String imsi = telephonyManager.getSubscriberId();
        String model = android.os.Build.MODEL;

        String vendor = CommonUtil.getMacAddress(instance.getApplicationContext());

        if (deviceId == null) {
            deviceId = "";
        }
        if (imsi == null) {
            imsi = "";
        }
        if (model == null) {
            model = "";
        }

        return BrivoViaApi.initDevice(instance, deviceId, imsi, model, vendor);
    }

    public HtmlResource getHtmlResource() {
        initHtmlResources();
        return htmlResource;
    }

    /**
     * Reloads from preferences whenever the cached object is null or empty. If the stored JSON
     * fails to parse, the field is left as it was and may still be null when returned.
     */
    public JSONObject getGameInfo() {
        if (gameInfo == null || gameInfo.length() < 1) {
            SharedPreferences datePref = getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
            String jsonStr = datePref.getString("pref_game_info", null);

            if (jsonStr != null) {
                try {
                    gameInfo = new JSONObject(jsonStr);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                gameInfo = new JSONObject();
            }
        }
        return gameInfo;
    }

    /**
     * 记录已阅读过的攻略资讯，存储到sharedpreferences
     */
    public JSONObject getStrategiesClicked() {
        // Read once and cached; a missing preference defaults to "{}", which gives an empty
        // object.
        if (strategiesClicked == null) {
            SharedPreferences sp = getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            String jsonStr = sp.getString("pref_strategies_clicked_list", "{}");
            try {
                strategiesClicked = new JSONObject(jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strategiesClicked;
    }

    /**
     * Null or empty objects are ignored, so this method cannot clear the stored list.
     */
    public void setStrategiesClicked(JSONObject strategiesClicked) {
        if (strategiesClicked != null && strategiesClicked.length() > 0) {
            this.strategiesClicked = strategiesClicked;
            SharedPreferences sp = getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            sp.edit().putString("pref_strategies_clicked_list", strategiesClicked.toString()).commit();
        }
    }

    public DeviceHelper getDeviceHelper() {
        if (deviceHelper == null) {
            deviceHelper = new DeviceHelper();
        }
        return deviceHelper;
    }

    /** 返回html目录 */
    public String getHtmlDir() {
        // Depends on htmlResourceLoader, which exists only after initHtmlResources has run through
        // getHtmlResource or deferred init.
        return htmlResourceLoader.getHtmlDir();
    }

    public MessagePump getMessageCenter() {
        return messageCenter;
    }

    /**
     * Synchronized lazy creation, so threads that race to call it share one DaoManager; it uses
     * the static instance, so onCreate must have run first.
     */
    public synchronized DaoManager getDbManager() {
        if (dbManager == null) {
            dbManager = new DaoManager(new BrivoViaDatabase(instance));
        }
        return dbManager;
    }

    public ExpiringCache getCacheManager() {
        return cacheManager;
    }

    /**
     * Schedules on the same main-thread handler as postTask.
     */
    public void addInitCallback(Task callback) {
        mainHandler.schedule(callback);
    }

    /**
     * Runs the task on the main thread's queue, after work already queued there.
     */
    public void postTask(Task task) {
        mainHandler.schedule(task);
    }

    public CallbackHandler getMainHandler() {
        return mainHandler;
    }

    /**
     * Goes through the main-thread queue, so a toast can be requested from worker threads such as
     * those doing async init.
     */
    public void showToast(final String text) {
        addInitCallback(new Task() {
            @Override
            public void execute() {
                Toast.makeText(BrivoViaClientApplication.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getApiHost() {
        if (null == apiHostCache) {
            if (null == apiHostCache) {
                apiHostCache = getString(R.string.api_host);
            }
        }
        return apiHostCache;
    }

    public synchronized ImageCache getAssetCache() {
        if (assetCache == null) {
            assetCache = new ImageCache();
        }
        return assetCache;
    }

    /**
     * 获取设备网络状态 {@link NetworkState}.
     */
    public NetworkState getNetworkState() {
        return NetworkStateDetector.getNetworkState(this);
    }

    public boolean isNetworkAvailable() {
        NetworkState state = NetworkStateDetector.getNetworkState(this);
        // A null state is treated the same as UNAVAILABLE.
        return (null != state) && (state != NetworkState.UNAVAILABLE);
    }

    /**
     * Returns true only on Wi-Fi, or on another network when the "none_wifi_alert" preference is
     * off. When the network is unavailable it shows a toast and returns false. On a non-Wi-Fi or
     * null state with the alert on, it returns false and posts a prompt carrying the gameId and
     * the callback when a callback is given, so the download continues only through that callback.
     */
    public boolean checkWifiBeforeDownload(long gameId, MessageBoxCallback askWifiCallback) {
        boolean add = false;
        NetworkState state = instance.getNetworkState();
        // 网络连接不可用,取消下载
        if (state == NetworkState.UNAVAILABLE) {
            this.showToast("请确认开启网络连接后重试.");
        } else if (state != NetworkState.WIFI && CommonUtil.getPrefBoolean(this, "none_wifi_alert", true)) {
            // 提示用户确认
            if (askWifiCallback != null) {
                this.getMessageCenter().post(Message.Type.PROMPT_TO_ASK_DOWNLOAD, new Pair2<Long, MessageBoxCallback>(gameId, askWifiCallback), 3);
            }
        } else {
            add = true;
        }
        return add;
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.type) {
        case LAUNCH_APP:
            // msg.data must be the package name as a String; a package with no launch intent only
            // gets the failure toast.
            String pkgName = (String) msg.data;
            Intent launcher = getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launcher != null) {
                startActivity(launcher);// 启动应用
                ScreenshotHelper.onAppLaunched(this);

            } else {
                instance.showToast("启动应用失败!");
            }
            // The Game_Launch service intent is started whether or not the launch succeeded.
            Intent intent = new Intent("cn.brivovia.gamemanagerhd.action.Game_Launch").setPackage(getPackageName());
            startService(intent);
            break;

        }
    }

    /**
     * 处理桌面快捷方式更新
     */
    private void handleShortcutUpdate() {
        // On first run, when "prefs_key_shortcut" has its default value true, this creates the
        // shortcut and stores the current build. After that, a shortcut is created again only when
        // the stored build differs from the current one, for example a stored build A against a
        // current build B. If no build is stored and the flag is already false, nothing happens.
        final SharedPreferences settings = getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        String current = ShortcutHelper.getBuild(this);
        String pref = settings.getString("prefs_key_build_series_number", null);

        if (settings.getBoolean("prefs_key_shortcut", true)) {
            settings.edit().putBoolean("prefs_key_shortcut", false).commit();
            settings.edit().putString("prefs_key_build_series_number", current).commit();
            ShortcutHelper.createAppShortcut(this);
        } else if (pref != null && !pref.equals(current)) {
            // 版本更新时
            settings.edit().putBoolean("prefs_key_shortcut", false).commit();
            settings.edit().putString("prefs_key_build_series_number", current).commit();
            ShortcutHelper.createAppShortcut(this);
        }
    }
}
