/*
 * Watches package install and removal broadcasts and keeps the app's stored game data in step with
 * them. register() attaches a PackageReceiver to the application, and the receiver turns each
 * broadcast into a PackageAddedTask or a PackageRemovedTask handed to TaskExecutor.execute2. On
 * install, a matching download record is updated, a notification is shown, and the package joins
 * the package list. A game id and name are then saved into a JSON map held as one
 * SharedPreferences string, and the result goes to the connected client through the Messenger or
 * to the message center. On removal, that map, the upgradable list and a per-package key are
 * cleared.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.appmrg.PackageSizeLoader;
import cn.brivovia.gamemanagerhd.appmrg.PackageStatsCallback;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;
import cn.brivovia.gamemanagerhd.util.BitmapUtil;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundBroadcastManager {

    /**
     * Single shared instance; only the Messenger from the first getInstance call is kept.
     */
    private static BackgroundBroadcastManager instance;

    /**
     * Shared by every PackageAddedTask so that saveGameInfo writes to the game-info map one at a
     * time; each write reads the whole JSON string, adds one key and writes it all back, so two
     * unguarded writers could drop each other's entry.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private BrivoViaClientApplication app;

    private CustomNotification notification;

    /**
     * Carries messages to the connected client: what 30 reports an install with its download
     * record, and what 31 reports a removal with its package name.
     */
    private Messenger messenger;

    private BroadcastReceiver receiver;

    private BackgroundBroadcastManager(Messenger messenger) {
        app = BrivoViaClientApplication.getInstance();
        this.messenger = messenger;

        notification = new CustomNotification();
    }

    /**
     * Double-checked creation: the argument only matters on the first call, and later calls return
     * the existing instance and ignore it.
     */
    public static BackgroundBroadcastManager getInstance(Messenger messenger) {
        if (instance == null) {
            synchronized (BackgroundBroadcastManager.class) {
                if (instance == null) {
                    instance = new BackgroundBroadcastManager(messenger);
                }
            }
        }
        return instance;
    }

    /**
     * Wraps the value as Message.obj; a failed send is printed and dropped, so callers never see
     * an error.
     */
    private void sendMessage(int what, Object data) {
        Message msg = Message.obtain(null, what, data);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void register() {
        receiver = new PackageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // These broadcasts carry a package: URI, and an action filter with no data scheme would
        // not match them.
        intentFilter.addDataScheme("package");
        app.registerReceiver(receiver, intentFilter);
    }

    /**
     * Does nothing if register was never called.
     */
    public void unregister() {
        if (receiver != null) {
            app.unregisterReceiver(receiver);
        }
    }

    class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For data "package:com.example.game" this yields "com.example.game".
            String packageName = intent.getData().getSchemeSpecificPart();

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                post(new PackageAddedTask(packageName));
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                post(new PackageRemovedTask(packageName));
            }
        }

        /**
         * Runs the task through TaskExecutor.execute2 rather than inside onReceive.
         */
        private void post(Runnable task) {
            TaskExecutor.execute2(task);
        }
    }

    class PackageAddedTask implements Runnable {
        final String packageName;

        PackageAddedTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Packages that cannot be resolved, or that have no source path, are skipped entirely.
            PackageInfo packageInfo = PackageUtil.getPackageInfo(app.getApplicationContext(), packageName);
            if (packageInfo != null && packageInfo.applicationInfo != null
                    && packageInfo.applicationInfo.sourceDir != null) {
                File file = new File(packageInfo.applicationInfo.sourceDir);
                // The last launch time is reset to 0 for every resolved install, before the file
                // check.
                GameLauncherManager.getInstance().setLastLaunchTime(packageName, 0);

                if (file.exists()) {
                    // 存在本地下载记录时，更新下载状态为已安装
                    DaoManager daoManager = app.getDbManager();
                    // A record only matches when the installed APK has this version code and this
                    // exact byte length.
                    DownloadRecord record = daoManager.findDownloadRecordByPackage(packageInfo.packageName,
                            packageInfo.versionCode,
                            file.length());

                    boolean isNewPackage = false;
                    PkgDao dao = app.getPkgDao(true);
                    // Despite the name, this is true when the package is already in the package
                    // list; the check below lets through only listed packages or ones added just
                    // below.
                    isNewPackage = dao.hasPkg(packageInfo.packageName);
                    if (record != null) {
                        daoManager.updateDownloadProgress(record.gameId,
                                record.pkgName,
                                -1,
                                -1,
                                3);
                        showInstallNotification(record);
                        if (!isNewPackage) {
                            isNewPackage = true;
                            // A downloaded package is added to the list here and the flag is set,
                            // so handleInstalled still runs for it.
                            dao.insertPkg(record.pkgName);
                        }
                    }

                    // 无论是在管理中安装新应用、还是旧应用的更新版本安装，都先尝试删除一下package on the
                    // upgradable apps list.
                    removeUpgradableApp(packageName);

                    // 仅处理已记录在包列表中的应用
                    if (!isNewPackage) {
                        // Unlisted packages installed from elsewhere stop here, after their
                        // upgradable entry has already been removed.
                        return;
                    }
                    handleInstalled(record, packageInfo);
                }
            }
        }

        /**
         * Fills rank and path from the download record when there is one, otherwise from the
         * stored game-info map, then hands the InstalledApp to the client or to the message
         * center.
         */
        private void handleInstalled(final DownloadRecord record, PackageInfo packageInfo) {
            final InstalledApp installedApp = new InstalledApp(packageInfo);
            if (record != null) {
                installedApp.rank = record.gameId;
                installedApp.path = record.appName;

                saveGameInfo(record.pkgName, record.gameId, record.appName);
            } else {
                // 从 SharedPreferences 获取游戏信息
                // Game id -1 and the system label are saved only when no entry exists yet.
                // The InstalledApp keeps the values read here.
                if (!fillGameInfo(installedApp)) {
                    // Example: a package with no record and no map entry is saved as
                    // {"game_id":-1,"game_name":<label>}.
                    saveGameInfo(packageName,
                            -1,
                            PackageUtil.getApplicationLabel(app.getPackageManager(),
                                    packageInfo.applicationInfo));
                }
            }

            // 获取包大小信息
            PackageStatsCallback getSizeCallback = new PackageStatsCallback() {
                @Override
                public void onStatsReceived(PackageStats stats, boolean succeeded) {
                    // Writes into the same InstalledApp object that is posted below, so stats
                    // appear on it only once this callback has run.
                    installedApp.stats = stats;
                }
            };
            PackageSizeLoader.fetchSizeQuietly(app, packageName, getSizeCallback);
            // The client builds its InstalledApp from the record, so an install without a download
            // record goes to the message center with a null record.
            if (BackgroundService.isClientConnected() && record != null) {
                // Only the record goes to the client; the InstalledApp built here is not sent on
                // this path.
                sendMessage(30, record);
            } else {
                // The pair holds the InstalledApp first and the record, possibly null, second.
                Pair2<InstalledApp, DownloadRecord> pair2 = new Pair2<InstalledApp, DownloadRecord>(installedApp,
                        record);
                app.getMessageCenter().postMessage(cn.brivovia.gamemanagerhd.message.Message.Type.PACKAGE_INSTALLED,
                        pair2, 2);
            }
        }

        /**
         * Reads this package's entry from a JSON map stored as a single string, keyed by package
         * name. A missing key leaves rank and path unchanged. Returns whether the entry exists.
         */
        private boolean fillGameInfo(InstalledApp installedApp) {
            // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process
            // has changed it.
            SharedPreferences preferences = app.getSharedPreferences(
                    "pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
            String data = preferences.getString("pref_game_id_info", "{}");
            boolean found = false;
            try {
                JSONObject json = new JSONObject(data);
                // If parsing fails, found stays false; if the key exists but its value is not an
                // object, found is already true and is returned as true. Example: with
                // {"com.a":{"game_id":12,"game_name":"A"}} and package com.a, rank becomes 12,
                // path becomes "A" and the method returns true.
                found = json.has(packageName);
                if (found) {
                    JSONObject temp = json.getJSONObject(packageName);
                    if (temp.has("game_id")) {
                        installedApp.rank = temp.getInt("game_id");
                    }

                    if (temp.has("game_name")) {
                        installedApp.path = temp.getString("game_name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return found;
        }

        /**
         * Builds the entry, then writes it on the calling thread when the lock is free; otherwise
         * it queues a task that waits for the lock, so a busy lock never blocks the caller. JSON
         * and write errors are printed and swallowed.
         */
        public void saveGameInfo(final String packageName, final int gameId, final String gameName) {
            try {
                final JSONObject json = new JSONObject();
                json.put("game_id", gameId);
                // JSONObject.put with a null value removes the key, so a null name leaves
                // game_name out, and fillGameInfo later keeps path unchanged.
                json.put("game_name", gameName);

                // tryLock also succeeds when this thread already holds the lock, since
                // ReentrantLock is reentrant.
                if (lock.tryLock()) {
                    try {
                        writeGameInfo(packageName, json);
                    } finally {
                        lock.unlock();
                    }
                } else {
                    TaskExecutor.execute2(new Runnable() {
                        @Override
                        public void run() {
                            // Blocks until the current holder releases the lock.
                            lock.lock();
                            try {
                                writeGameInfo(packageName, json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                lock.unlock();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Read-modify-write of the whole map: adds or replaces one package key and commits
         * synchronously; callers hold the lock around it.
         */
        private void writeGameInfo(String packageName, JSONObject json) throws JSONException {
            SharedPreferences preferences = app.getSharedPreferences(
                    "pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
            String data = preferences.getString("pref_game_id_info", "{}");

            JSONObject jsonObject = new JSONObject(data);
            jsonObject.put(packageName, json);
            preferences.edit()
                    .putString("pref_game_id_info", jsonObject.toString())
                    .commit();

            // Runs after the commit, so the refresh follows the stored change.
            GameLauncherManager.getInstance().refresh();
        }

        private void showInstallNotification(DownloadRecord downloadRecord) {
            // id为gameId + packageName的hash值
            int notificationId = CommonUtil.buildTaskKey(downloadRecord.gameId, downloadRecord.pkgName).hashCode();

            int bigIconSize = app.getResources().getDimensionPixelSize(R.dimen.notice_bar_icon_big_size);
            // If decoding yields null, rounding is skipped and the notification gets a null
            // bitmap.
            Bitmap appIcon = BitmapUtil.decodeBitmap(downloadRecord.appIconDestPath, bigIconSize, bigIconSize);
            if (appIcon != null) {
                appIcon = BitmapUtil.createRoundedBitmap(appIcon, 6, bigIconSize, bigIconSize, true);
            }

            CustomNotification.NotificationInfo notificationInfo = new CustomNotification.NotificationInfo();
            notificationInfo.notifId = notificationId;
            notificationInfo.iconId = android.R.drawable.stat_sys_download_done;
            notificationInfo.bitmap = appIcon;
            notificationInfo.tickerText = downloadRecord.appName + " 安装成功";
            notificationInfo.msg = "安装成功";
            notificationInfo.title = downloadRecord.appName;
            notificationInfo.showWhen = true;
            notificationInfo.autoCancle = true;

            // Qualified with the outer class because the local variable of the same name shadows
            // the notification field.
            Notification notification = BackgroundBroadcastManager.this.notification.buildNotification(notificationInfo, null);
            BackgroundBroadcastManager.this.notification.showNotification(notificationId, notification);
        }

    }

    class PackageRemovedTask implements Runnable {
        final String packageName;

        PackageRemovedTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // A removal broadcast also arrives when a package is replaced by an update; checking
            // that the package is really gone skips cleanup in that case. The app's own package is
            // skipped too.
            boolean isInstalled = PackageUtil.isPackageInstalled(app, packageName);
            if (!app.getApplicationContext().getPackageName().equals(packageName) && !isInstalled) {
                removeUpgradableApp(packageName);
                // 如果已经连接背景服务，直接发出通知
                if (BackgroundService.isClientConnected()) {
                    sendMessage(31,
                            packageName);
                }
                // Drops the per-package key in the BrivoViaClient file, for example
                // pref_extracted_data_package_com.a.
                app.getSharedPreferences("BrivoViaClient",
                        Context.MODE_MULTI_PROCESS).edit()
                        .remove("pref_extracted_data_package_" + packageName)
                        .commit();

                // Game info is removed before the refresh, so the launcher manager is refreshed
                // without this package's entry.
                removeGameInfo(packageName);
                GameLauncherManager.getInstance().refresh();
                GameLauncherManager.getInstance().clearLastLaunchTime(packageName);
            }

        }

        /**
         * Removes one key from the game-info map; a missing key leaves the map as it was, but it
         * is still written back.
         */
        private void removeGameInfo(String packageName) {
            SharedPreferences preferences = app.getSharedPreferences(
                    "pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
            try {
                JSONObject jsonObject = new JSONObject(preferences.getString(
                        "pref_game_id_info", "{}"));
                jsonObject.remove(packageName);
                preferences.edit()
                        .putString("pref_game_id_info", jsonObject.toString())
                        .commit();

                Log.d("BackgroundBroadcastManager",
                        "Remove GameInfo from JsonCollection of SharedPreferences has succeed by packageName is : "
                                + packageName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by both tasks. With no stored list, parsing null fails and the exception is caught
     * here, so nothing is written; otherwise the key is removed and the map is written back.
     */
    private void removeUpgradableApp(String packageName) {
        try {
            SharedPreferences sharedPreferences = app.getSharedPreferences(
                    "BrivoViaClient", Context.MODE_MULTI_PROCESS);
            String json = sharedPreferences.getString("pref_upgradable_apps",
                    null);
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.remove(packageName);
            sharedPreferences.edit()
                    .putString("pref_upgradable_apps", jsonObject.toString())
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
