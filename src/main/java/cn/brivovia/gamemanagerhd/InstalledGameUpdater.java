/*
 * Tells the server which installed third-party packages exist and learns which of them are games,
 * then maps each game package to a game id and uses those ids to ask for upgrades and game
 * details. Results are cached in a multi-process preferences file, written back onto the shared
 * InstalledApp objects (rank takes the game id, with -1 meaning none, and path takes the game
 * name), and announced through the message center. A ReentrantLock keeps the response handling,
 * the upgrade check and the info fetch from overlapping. Nothing runs while the network state is
 * UNAVAILABLE.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.ShortcutHelper;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledGameUpdater {

    private BrivoViaClientApplication app;
    /**
     * Held by handlePackageListResponse, uploadGameIdsIfCached and fetchGameInfo, so refreshes
     * running on different background tasks do not interleave these sections.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Reset before each server check and set once the response handler has fetched ids, so
     * syncPackageList fetches ids itself only when the handler did not.
     */
    private boolean pkgListUploaded = false;

    InstalledGameUpdater(BrivoViaClientApplication app) {
        this.app = app;
    }

    /**
     * Refreshes the installed games again, e.g. after an install.
     */
    public void execute() {
        scheduleRefresh();
    }

    public void scheduleRefresh() {
        // The refresh makes several network calls, so it is handed to TaskExecutor instead of
        // running on the caller's thread.
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        });
    }

    private void doRefresh() {
        if (app.getNetworkState() != NetworkState.UNAVAILABLE) {
            syncPackageList(app);
            // The upgrade and info lookups depend on game ids, so they are skipped while the game
            // list is empty.
            if (app.getGameList().size() > 0) {
                uploadGameIdsIfCached();
                loadGameInfoIfCached();
            }
        }
    }

    private void syncPackageList(BrivoViaClientApplication app) {
        Context appContext = app.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS);

        long currentTime = System.currentTimeMillis();
        long lastUpdateTime = prefs.getLong("pref_pkginfo_last_update_time", 0);
        long dbEffectiveTime = prefs.getLong("pref_key_pkgs_database_effective_time", 0);
        // Throttle: with an effective time of 3600000 and a last update of 1000000, any run before
        // 4600000 returns at once. Both values default to 0, so a first run goes ahead.
        if (currentTime - lastUpdateTime < dbEffectiveTime) return;

        JSONArray pkgNames = new JSONArray();
        collectInstalledPackages(pkgNames);

        // With no third-party packages there is nothing to send, so neither the check nor an id
        // fetch happens.
        if (pkgNames.length() == 0) return;

        pkgListUploaded = false;
        JSONObject rsp = BrivoViaApi.checkAppIsGame(pkgNames.toString(), appContext);
        if (rsp != null) {
            handlePackageListResponse(rsp, currentTime);
        }

        // When the response was null or listed no game packages, ids are still fetched for the
        // current game list.
        if (!pkgListUploaded) fetchGameIds();
    }

    private void handlePackageListResponse(JSONObject rsp, long lastUpdateTime) {
        lock.lock();
        try {
            // Stores the game package names, reloads the installed apps from the database, and
            // then fetches ids; the fetch happens after the reload.
            if (rsp.has("pkg_names")) {
                JSONArray names = rsp.getJSONArray("pkg_names");
                if (names.length() > 0) {
                    PkgDao pkgDao = app.getPkgDao(false);
                    pkgDao.insertPkgs(names);
                    AppListManager.getInstance(app).loadInstalledApps(pkgDao);

                    fetchGameIds();

                    pkgListUploaded = true;
                }
            }

            if (app.getAppStartupManager().isShortcutStale()) {
                ShortcutHelper.ensureMyGameShortcut(app);
                GameLauncherManager.getInstance().setIconRefreshTime(System.currentTimeMillis());
            }

            // The throttle times are saved only when the server sends an effective time, and
            // lastUpdateTime is the moment this sync began, not when it finished.
            if (rsp.has("effective_time")) {
                SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
                prefs.edit()
                        .putLong("pref_key_pkgs_database_effective_time", rsp.getLong("effective_time"))
                        .putLong("pref_pkginfo_last_update_time", lastUpdateTime)
                        .commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    private void collectInstalledPackages(JSONArray out) {
        List<PackageInfo> packs = app.getPackageManager().getInstalledPackages(0);
        AppListManager appListManager = AppListManager.getInstance(app);
        for (PackageInfo p : packs) {
            if (!appListManager.isThirdPartyApp(p)) {
                continue;
            }
            out.put(p.packageName);
        }
    }

    /**
     * Modes of fetchGameIds: ALL resends every game, STALE resends uncached packages and those
     * cached with game_id -1, and ABSENT sends only uncached packages.
     */
    private static final int UPDATE_ALL_GAME_IDS = 0;
    private static final int UPDATE_STALE_GAME_IDS = 1;
    private static final int UPDATE_ABSENT_GAME_IDS = 2;

    private void fetchGameIds() {
        try {
            long start = System.currentTimeMillis();
            SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file",
                    Context.MODE_MULTI_PROCESS);

            List<InstalledApp> ga = app.getGameList();
            JSONObject cache = new JSONObject(prefs.getString(
                    "pref_game_id_info", "{}"));
            JSONObject datasource = new JSONObject();
            int updateType = UPDATE_ALL_GAME_IDS;

            // Does a full refresh when the cache was never stamped or its stamp is older than
            // max_effective_time; for example, with a stamp of 0, a max of 86400000 and now at
            // 90000000, 90000000 >= 86400000 holds and all games are sent. If the stamp exists but
            // max_effective_time does not, getLong throws and the catch below ends the fetch.
            if (!cache.has("existing_gids_last_update_time")
                    || start - cache.getLong("existing_gids_last_update_time") >= cache
                    .getLong("max_effective_time")) {
                for (InstalledApp g : ga) {
                    datasource.put(g.packageInfo.packageName, buildPackageInfo(g));
                }
                updateType = UPDATE_ALL_GAME_IDS;
            } else {
                // Otherwise, once min_effective_time has passed since the absent stamp, packages
                // that were never cached and those cached with game_id -1 are both retried.
                if (!cache.has("absent_gids_last_update_time")
                        || start
                        - cache.getLong("absent_gids_last_update_time") >= cache
                        .getLong("min_effective_time")) {
                    for (InstalledApp g : ga) {
                        if (!cache.has(g.packageInfo.packageName)) {
                            datasource.put(g.packageInfo.packageName, buildPackageInfo(g));
                            continue;
                        }
                        JSONObject pkgInfo = cache.getJSONObject(g.packageInfo.packageName);
                        if (pkgInfo.has("game_id")
                                && pkgInfo.getInt("game_id") == -1) {
                            datasource.put(g.packageInfo.packageName, buildPackageInfo(g));
                        }
                    }
                    updateType = UPDATE_STALE_GAME_IDS;
                } else {
                    // Inside both windows, only packages with no cache entry are sent.
                    for (InstalledApp g : ga) {
                        if (!cache.has(g.packageInfo.packageName)) {
                            datasource.put(g.packageInfo.packageName, buildPackageInfo(g));
                        }
                    }
                    updateType = UPDATE_ABSENT_GAME_IDS;
                }
            }

            // An empty datasource means no request is made; the finally block still sends the
            // startup broadcast.
            if (datasource.length() > 0) {
                JSONObject rsp = BrivoViaApi.getGameIdForPkg(app.getApplicationContext(), datasource);
                if (rsp != null && rsp.length() > 0) {

                    JSONObject dataToStore = rsp;
                    // A full response replaces the cache outright and receives both stamps.
                    // Partial responses are merged into the existing cache entry by entry, and
                    // only STALE renews the absent stamp, so existing_gids_last_update_time keeps
                    // its old value.
                    switch(updateType) {
                        case UPDATE_ALL_GAME_IDS:
                            rsp.put("absent_gids_last_update_time", System.currentTimeMillis());
                            rsp.put("existing_gids_last_update_time", System.currentTimeMillis());
                            break;
                        default:
                            @SuppressWarnings("unchecked")
                            Iterator<String> i = rsp.keys();
                            while (i.hasNext()) {
                                String pkgName = i.next();
                                cache.put(pkgName, rsp.get(pkgName));
                            }

                            if (updateType == UPDATE_STALE_GAME_IDS) {
                                cache.put("absent_gids_last_update_time", System.currentTimeMillis());
                            }
                            dataToStore = cache;
                            break;
                    }

                    // Copies game_id into rank and game_name into path for each game found in the
                    // stored data, and joins the ids that are not -1 as "id_" pieces; for example,
                    // ids 12 and 40 give "12_40_".
                    final StringBuilder gameIdsSb = new StringBuilder();
                    for (InstalledApp ia : ga) {
                        if (dataToStore.has(ia.packageInfo.packageName)) {
                            JSONObject pkgInfo = dataToStore.getJSONObject(ia.packageInfo.packageName);
                            if (pkgInfo.has("game_id")) {
                                ia.rank = pkgInfo.getInt("game_id");
                            }
                            if (pkgInfo.has("game_name")) {
                                ia.path = pkgInfo.getString("game_name");
                            }

                            if (ia.rank != -1) {
                                gameIdsSb.append(ia.rank).append('_');
                            }
                        }
                    }
                    prefs = app.getSharedPreferences("pref_game_info_id_file",
                            Context.MODE_MULTI_PROCESS);
                    // commit writes the cache synchronously before the listeners are told that the
                    // games were loaded.
                    prefs.edit().putString("pref_game_id_info", dataToStore.toString()).commit();
                    app.getMessageCenter().post(Message.Type.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED, ga, 3);

                    DownloadServiceHelper.notifyGameAppListChanged();

                    if (gameIdsSb.length() > 0) {
                        saveGameListHash(gameIdsSb);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether the fetch succeeded, threw, or sent nothing.
            sendStartupBroadcast();
        }
    }

    /**
     * Wraps the ids in backquotes: "12_40_" becomes "gamelist`12_40_", the trailing underscore is
     * then replaced by a backquote, and one more is appended, giving "gamelist`12_40``".
     */
    private void saveGameListHash(StringBuilder gameIdsSb) {
        StringBuilder packed = new StringBuilder("gamelist`");
        packed.append(gameIdsSb.toString());
        if (packed.lastIndexOf("_") != -1) {
            packed.setCharAt(packed.length() - 1, '`');
            packed.append('`');
        } else {
            packed.append("``");
        }
        // 只有gamelist产生变化时才发送该统计
        SharedPreferences cp = app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        String packedStr = packed.toString();
        // Only the hash is stored, so the statistic is recorded only when this string's hash
        // differs from the last one stored; with the default of 0, a first run records unless the
        // hash is 0.
        int packedHashcode = packedStr.hashCode();
        int lastPackedHashcode = cp.getInt("pref_gamelist_hashcode", 0);
        if (lastPackedHashcode != packedHashcode) {
            cp.edit().putInt("pref_gamelist_hashcode", packedHashcode).commit();
            Statistics.record(packedStr);
        }
    }

    private void sendStartupBroadcast() {
        // 记录客户端最近的启动时间, 然后通知推送服务启动
        SharedPreferences sp2 = app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        // The start time is stored before the start broadcast is sent.
        sp2.edit().putLong("pre_key_client_start_up_last_time", new Date().getTime()).commit();
        Intent intent = new Intent();
        intent.setAction("cn.brivovia.gamemanagerhd.notifications.push.start.service");
        app.sendBroadcast(intent);
    }

    /**
     * Describes a package by the size of its source APK and the channel read from it; the
     * parameter hides the app field inside this method.
     */
    private JSONObject buildPackageInfo(InstalledApp app) throws JSONException {
        JSONObject pkgInfo = new JSONObject();
        File sourceApk = new File(app.packageInfo.applicationInfo.sourceDir);
        String channel = CommonUtil.readChannelFromApk(sourceApk);

        pkgInfo.put("file_size", sourceApk.length());
        pkgInfo.put("ch", channel);
        return pkgInfo;
    }

    private void uploadGameIdsIfCached() {
        try {
            lock.lock();
            SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file",
                    Context.MODE_MULTI_PROCESS);
            if (prefs.contains("pref_game_id_info")) {
                uploadInstalledApps();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends only games with a known id (rank not -1), each with its package name, version code,
     * game id and APK channel.
     */
    private void uploadInstalledApps() throws JSONException {
        List<InstalledApp> installedApps = app.getGameList();
        int count = installedApps.size();
        JSONArray installedAppsJson = new JSONArray();
        for (int i = 0; i < count; i++) {
            InstalledApp ia = installedApps.get(i);
            if (ia.rank != -1) {

                JSONObject installedApp = new JSONObject();

                installedApp.put("pkg_name", ia.packageInfo.packageName);
                installedApp.put("version_code", ia.packageInfo.versionCode);
                installedApp.put("game_id", ia.rank);
                installedApp.put("ch", CommonUtil.readChannelFromApk(new File(ia.packageInfo.applicationInfo.sourceDir)));

                installedAppsJson.put(installedApp);
            }
        }

        if (installedAppsJson.length() > 0) {
            JSONObject rsp = BrivoViaApi.getUpgradableApps(installedAppsJson, false, app);
            if (rsp != null && rsp.length() > 0) {
                countUpgradableApps(rsp);
            }
        }
    }

    /**
     * Starts from the number of packages in the response and subtracts each one whose versionCode
     * equals the version code the database holds for it; for example, 3 upgrades with one already
     * matching gives 2. The raw response is posted before the count, and a package missing
     * versionCode throws JSONException to the caller.
     */
    public int countUpgradableApps(JSONObject rsp) throws JSONException {
        int availableAppsCount = rsp.length();
        app.getMessageCenter().post(Message.Type.HAS_UPGRADE_APP_LIST, rsp, 3);

        Map<String, Integer> pkgInfo = app.getDbManager()
                .getPackageVersionCodes();
        if (pkgInfo != null && pkgInfo.size() > 0) {
            JSONArray allPackageNames = rsp.names();
            int count = allPackageNames.length();
            for (int i = 0; i < count; i++) {
                String pkgName = allPackageNames.optString(i);
                Integer localVersionCode = pkgInfo.get(pkgName);
                if (localVersionCode != null) {
                    Integer vc = rsp.getJSONObject(pkgName).getInt("versionCode");
                    if (vc != null && vc.equals(localVersionCode)) {
                        availableAppsCount--;
                    }
                }
            }
        }

        app.getMessageCenter().post(Message.Type.UPDATE_UPGRADE_APP_COUNT, availableAppsCount, 3);
        return availableAppsCount;
    }

    /**
     * Game details are requested only after some id info has been cached by fetchGameIds.
     */
    public void loadGameInfoIfCached() {
        SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file",
                Context.MODE_MULTI_PROCESS);
        if (prefs.contains("pref_game_id_info")) {
            fetchGameInfo();
        }
    }

    private void fetchGameInfo() {
        try {
            lock.lock();
            JSONArray gids = new JSONArray();
            List<InstalledApp> apps = app.getGameList();
            int count = apps.size();
            for (int j = 0; j < count; j++) {
                InstalledApp ia = apps.get(j);
                if (ia.rank != -1) {
                    gids.put(ia.rank);
                }
            }
            // No request is made when no game has an id, and a null response leaves the stored
            // info unchanged.
            if (gids.length() > 0) {
                JSONObject gameInfos = BrivoViaApi.getGameInfos(gids, app.getApplicationContext());
                if (gameInfos != null) {
                    SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file",
                            Context.MODE_MULTI_PROCESS);
                    prefs.edit().putString("pref_game_info", gameInfos.toString()).commit();
                    app.getMessageCenter().post(Message.Type.UPDATE_GAME_INFO, gameInfos, 1);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
