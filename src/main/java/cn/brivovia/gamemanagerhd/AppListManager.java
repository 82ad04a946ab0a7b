/*
 * Builds and holds the list of installed games. initialize() first loads a filter set of package
 * names from a gzip asset. It then copies a bundled gzip package database into app storage when
 * the file is missing or older than the app's versionCode, and scans installed packages, keeping
 * third-party ones that are listed in that database or in cached game-info preferences. Last, it
 * starts a low-priority thread that reports the third-party app list at most once per 24 hours,
 * and only when the list's hash changed. The two nested version callbacks record the device model
 * and move cached game info into its own preference file during upgrades.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.brivovia.gamemanagerhd.database.DatabaseProvider;
import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; the lists and the filter set it holds are filled by initialize() and read by the app
 * through the getters and the eligibility checks.
 */
public class AppListManager {

    public BrivoViaClientApplication application;
    private PkgDao pkgDao;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, the minimum gap between two app-list reports.
     */
    private final long cacheTimeMillis = 24*3600*1000l;

    /**
     * Created on the first getInstance call; the application passed on any later call is ignored.
     */
    private static AppListManager instance;

    private static final Object lock = new Object();

    /**
     * Stays null until initialize() runs, and isThirdPartyApp and isPackageEligible dereference
     * it.
     */
    private Set<String> filteredPackages = null;

    /**
     * Both the list and the map are replaced as whole objects by loadInstalledApps rather than
     * edited in place.
     */
    private List<InstalledApp> installedApps ;
    private Map<String, InstalledApp> installedAppMap ;

    private AppListManager(BrivoViaClientApplication application) {
        installedApps = new ArrayList<InstalledApp>();
        installedAppMap = new HashMap<String, InstalledApp>();
        this.application = application;

    }

    public static AppListManager getInstance(BrivoViaClientApplication application) {
        if (instance == null) {
            instance = new AppListManager(application);
        }
        return instance;
    }

    /**
     * Returns the live map object, so a caller holding it keeps the old instance after
     * loadInstalledApps swaps in a new one.
     */
    public synchronized Map<String, InstalledApp> getInstalledAppMap() {
        if (this.installedAppMap == null) {
            this.installedAppMap = new HashMap<String, InstalledApp>();
        }
        return this.installedAppMap;
    }

    /**
     * Like getInstalledAppMap, recreates an empty list if the field was nulled and returns the
     * live object.
     */
    public synchronized List<InstalledApp> getInstalledApps() {
        if (this.installedApps == null) {
            this.installedApps = new ArrayList<InstalledApp>();
        }
        return installedApps;
    }

    /**
     * Order matters: loadInstalledApps calls isThirdPartyApp, which needs filteredPackages, and it
     * calls getAllPkgNames on the dao, so the dao must be built before the scan.
     */
    public void initialize() {
        filteredPackages = loadFilteredPackages();
        pkgDao = getPackageFilter(true);
        loadInstalledApps(pkgDao);
        startAppListCheck();
    }

    private void startAppListCheck() {
        Thread t = new Thread(){
            @Override
            public void run() {
                reportAppList();
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);//降低线程的优先级
        t.start();

    }


    /**
     * A package is kept when it passes isThirdPartyApp and its name is either in the package
     * database or a key of the cached game-info JSON, for example a sideloaded game known only
     * from that cache.
     */
    public void loadInstalledApps(PkgDao pkgDao) {
        List<InstalledApp> list = new ArrayList<InstalledApp>();
        Map<String, InstalledApp> map = new HashMap<String, InstalledApp>();
        List<PackageInfo> pkgList = application.getPackageManager().getInstalledPackages(0);
        Set<String> pkgDaoNames = pkgDao.getAllPkgNames();
        JSONObject gameInfoJSON = loadGameInfoPrefs("pref_game_info_id_file");

        for (int i = 0, len = pkgList.size(); i < len; i++) {
            PackageInfo pInfo = pkgList.get(i);

            boolean thirdpartyApp = isThirdPartyApp(pInfo);
            boolean gamePackage = pkgDaoNames.contains(pInfo.packageName);

            if (thirdpartyApp && (gamePackage || gameInfoJSON.has(pInfo.packageName))) {
                InstalledApp installedApp = new InstalledApp(pInfo);
                // With an empty cache object there is nothing to copy, so the lookup per app is
                // skipped.
                if(gameInfoJSON.length() > 0){ // 有缓存数据
                    fillGameInfo(installedApp,gameInfoJSON);
                }
                list.add(installedApp);
                map.put(pInfo.packageName, installedApp);
            }
        }
        // When no game is found, the previous list and map stay in place and no message is sent.
        if (list.size() > 0) {
            if (this.installedApps != null) {
                // The old list is emptied before it is replaced, so a caller still holding it from
                // getInstalledApps sees it become empty.
                this.installedApps.clear();
                this.installedApps = null;
            }
            this.installedApps = list;

            if (installedAppMap != null) {
                installedAppMap.clear();
                installedAppMap = null;
            }
            installedAppMap = map;
            application.getMessageCenter().sendMessage(Message.Type.INSTALLED_GAMES_LOADED,installedApps, 3);
        }
    }

    /**
     * Copies game_id into rank and game_name into path; any exception, such as a non-object value,
     * leaves those fields unchanged.
     */
    private void fillGameInfo(InstalledApp installedApp, JSONObject gameInfoJSON) {
        try {
            if (gameInfoJSON.has(installedApp.packageInfo.packageName)) {
                JSONObject gameInfoObj = gameInfoJSON.getJSONObject(installedApp.packageInfo.packageName);
                if (gameInfoObj.has("game_id")) {
                    installedApp.rank = gameInfoObj.getInt("game_id");
                }
                if (gameInfoObj.has("game_name")) {
                    installedApp.path = gameInfoObj.getString("game_name");
                }
            }
        } catch (Exception e) {
           e.getMessage();
        }

    }

    /**
     * Reads the JSON string under pref_game_id_info from the named preferences file; a missing key
     * yields an empty object, and unparseable text makes this return null.
     */
    protected JSONObject loadGameInfoPrefs(String prefsFileName) {
        JSONObject gameInfoJSON = null;
        try {
            SharedPreferences pref = application.getSharedPreferences(prefsFileName, Context.MODE_MULTI_PROCESS);
            String jsonObjStr = pref.getString("pref_game_id_info", "{}");
            gameInfoJSON = new JSONObject(jsonObjStr);
        } catch (Exception e) {
            e.getMessage();
        }
        return gameInfoJSON;
    }

    private void reportAppList() {

        SharedPreferences pref = application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        long lastTime = pref.getLong("pref_applist_check_time", 0);

        // A stored time of 0 means no report was ever made; otherwise, with a last run at time T,
        // a call at T+23h is skipped and one at T+24h runs.
        if (lastTime <= 0 || System.currentTimeMillis() - lastTime >= cacheTimeMillis) {

            //先置为当前时间
            pref.edit().putLong("pref_applist_check_time", System.currentTimeMillis()).commit();

            // Builds "applist`" followed by label_package_versionCode| for each third-party app.
            StringBuilder sb = new StringBuilder("applist`");
            PackageManager pm = application.getPackageManager();
            List<PackageInfo> pkgList = pm.getInstalledPackages(0);
            for (int i = 0, len = pkgList.size(); i < len; i++) {
                PackageInfo pInfo = pkgList.get(i);

                if (isThirdPartyApp(pInfo)) {
                    sb.append(PackageUtil.getAppLabel(pm, pInfo.applicationInfo)).append('_')
                        .append(pInfo.packageName).append('_')
                        .append(pInfo.versionCode).append('|');
                }
            }
            // The trailing '|' becomes '`' and another '`' is added, so one app gives
            // "applist`Foo_com.x_3``", while no apps give "applist```".
            if (sb.lastIndexOf("|") != -1) {
                sb.setCharAt(sb.length() - 1, '`');
                sb.append('`');
            } else {
                sb.append("``");
            }

            String report = sb.toString();

            SharedPreferences pref2 = application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            int reportCode = pref2.getInt("pref_applist_hash", 0);
            int curCode = report.hashCode();
            // Only a report whose hash differs from the stored one is recorded; the new hash is
            // stored before recording, as the existing note says.
            if (reportCode != curCode) {

                //先将当前hash code写入
                pref2.edit().putInt("pref_applist_hash", curCode).commit();

                Statistics.record(report);
            }


        }


    }

    /**
     * Reads one package name per line from the gzip asset "filteredapps"; if reading fails
     * partway, the names read so far are returned, possibly none.
     */
    public Set<String> loadFilteredPackages() {

        Set<String> filteredPkgNames = new HashSet<String>();
        InputStream inputStream = null;
        BufferedReader reader = null;

        try {
            inputStream = application.getAssets().open("filteredapps");
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
            String line;
            while ((line = reader.readLine()) != null) {
                filteredPkgNames.add(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtil.closeQuietly((Closeable) inputStream);
            CommonUtil.closeQuietly(reader);
        }
        return filteredPkgNames;
    }


    public boolean isPackageEligible(String packageName){
        // The && binds tighter than ||, so the own-package check applies only to the pkgDao
        // branch; a name found in installedAppMap passes that test even if it is this app's own
        // package. filteredPackages and installedAppMap must be non-null, so initialize() has to run
        // first.
        return (installedAppMap.containsKey(packageName)
                || (pkgDao != null && pkgDao.hasPkg(packageName))
                && !application.getPackageName().equals(packageName))
                && !filteredPackages.contains(packageName);
    }

    /**
     * Excludes system apps, filtered names, several vendor package prefixes and this app's two
     * package names; filteredPackages must already be loaded.
     */
    public boolean isThirdPartyApp(final PackageInfo pInfo) {
        return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
                && !filteredPackages.contains(pInfo.packageName)
                && !pInfo.packageName.startsWith("com.google")
                && !pInfo.packageName.startsWith("com.android")
                && !pInfo.packageName.startsWith("com.miui")
                && !pInfo.packageName.startsWith("com.samsung")
                && !pInfo.packageName.startsWith("com.htc")
                && !pInfo.packageName.equals("cn.brivovia.gamemanagerhd")
                && !pInfo.packageName.equals("cn.brivovia.gamemanager");

    }

    /**
     * With init false, or once the dao exists, this just returns the current dao, which may be
     * null; the file copy runs under the static lock so that concurrent callers copy one at a
     * time.
     */
    public PkgDao getPackageFilter(boolean init) {
        if (pkgDao == null && init) {
            Context context = application.getApplicationContext();
            synchronized (lock) {
                copyPackageDb(context);
            }
            pkgDao = new PkgDao(new DatabaseProvider(context));
        }
        return pkgDao;
    }

    /**
     * Copies when the file is new or the stored database version is below the app's versionCode;
     * for example, stored 5 and app 7 means a recopy, after which 7 is stored.
     */
    private void copyPackageDb(Context context) {
        String dbPath = context.getDatabasePath("pkgs.db").getAbsolutePath();
        boolean dbExists = NativeUtil.fileExists(dbPath);
        if (!dbExists) {
            // An empty file is created first, so a later failed copy still leaves a file; the next
            // run then retries through isDbOutdated, because the version was never written.
            ensureFileExists(dbPath);
        }

        int newPkgVersion = getDbVersion(context);

        if (!dbExists || isDbOutdated(context, newPkgVersion)) {
            InputStream pkgIn = null;
            OutputStream pkgOut = null;
            try {
                pkgIn = new GZIPInputStream(context.getAssets().open("pkgs"));
                pkgOut = new FileOutputStream(dbPath);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = pkgIn.read(buffer)) != -1) {
                    pkgOut.write(buffer, 0, read);
                }

                // The version is saved only after the whole stream copied without an exception.
                context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS)
                    .edit().putInt("pref_key_cur_pkgs_db", newPkgVersion).commit();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CommonUtil.closeQuietly((Closeable) pkgIn);
                CommonUtil.closeQuietly(pkgOut);
            }

        }
    }

    /**
     * A missing preference reads as 0, so any positive versionCode counts as newer.
     */
    private boolean isDbOutdated(Context context, int newPkgVersion) {
        return newPkgVersion > context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS)
            .getInt("pref_key_cur_pkgs_db", 0);
    }

    private void ensureFileExists(String dbPath) {
        try {
            File file = new File(dbPath);

            String parentPath = file.getParent();

            if (!NativeUtil.fileExists(parentPath)) {
                File parent = new File(parentPath);
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Falls back to 1 if the app's own package info cannot be found.
     */
    private int getDbVersion(Context context) {

        int dbVersion = 1;
        try {
            dbVersion = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return dbVersion;
    }

    // 升级时上报机型
    public static class ModelReporter extends ClientVersionTracker.VersionCallback{
        /**
         * Records "model" with 0 for a tablet and 1 otherwise, when upgrading from a version below
         * 5 or when newVersion is 999.
         */
        @Override
        public void onUpgradeFinish(ClientVersionTracker tracker, int oldVersion, int newVersion) {
            if(oldVersion < 5 || newVersion == 999){
                Statistics.recordWithArgs("model",
                        new Object[]{Integer.valueOf(ViewUtil.isTablet(BrivoViaClientApplication.getInstance()) ? 0 : 1)});
            }
        }
    }

    public static class UpgradeDirtyDataWorker extends ClientVersionTracker.VersionCallback{
        /**
         * Moves cached game info from the "BrivoViaClient" preferences to
         * "pref_game_info_id_file", dropping object entries whose package is no longer installed.
         */
        @Override
        public void onUpgradeStart(ClientVersionTracker tracker, int oldVersion, int newVersion) {
            super.onUpgradeStart(tracker, oldVersion, newVersion);
            // && binds tighter than ||, so this runs for 0 < oldVersion < 6 (old 3 runs, old 0
            // does not), or whenever newVersion is 999.
            if(oldVersion > 0 && oldVersion < 6 || newVersion == 999){
                BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
                JSONObject obj = AppListManager.getInstance(application).loadGameInfoPrefs("BrivoViaClient");
                if(obj != null){
                    // An empty object means nothing is moved and the old key is left as it is.
                    if(obj.length() > 0){
                        Iterator<String> keys = obj.keys();
                        boolean isInstalled;
                        List<String> deletes = new ArrayList<String>();
                        while(keys.hasNext()){
                            String key = keys.next();
                            try {
                                Object valueObj = obj.get(key);
                                // Only object values are checked for installation; other values
                                // are kept as they are.
                                if(valueObj instanceof JSONObject){
                                    isInstalled = PackageUtil.isPackageInstalled(application, key);
                                    if(!isInstalled){
                                        deletes.add(key);
                                    }
                                }
                            } catch (JSONException e) {
                                // 跳过无法读取的项
                            }

                        }
                        // Stale keys are collected first and removed after the loop, so the key
                        // iterator is not modified while it is in use.
                        for(String delKey : deletes){
                            obj.remove(delKey);
                        }
                        SharedPreferences.Editor editor = application.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS).edit();
                        // The old key in "BrivoViaClient" is removed only after the new file
                        // commits, so a failed write leaves the data where loadGameInfoPrefs can
                        // still read it on the next upgrade run.
                        if(editor.putString("pref_game_id_info", obj.toString()).commit()){
                            application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).edit().remove("pref_game_id_info").commit();
                            Log.d("UpgradeDeleteDirtyDataWorker", "更新版本时，转移数据成功");
                        }
                    }
                }
            }

        }
    }


}
