/*
 * Builds the list of installed games that have a pending upgrade and shows it in an UpgradeGrid
 * inside the given container. init2 must run first: it binds the application and message pump,
 * registers for six message types and, while the main activity is running, calls loadUpgrades.
 * loadUpgrades parses a JSON map of upgradable packages from shared preferences on a background
 * executor, then queues the grid refresh, the caller's callback and a count post through
 * app.addInitCallback. Later messages reload the data, attach download records to items, or drop
 * items whose package was installed or uninstalled. Item counts go out as UPDATE_UPGRADE_APP_COUNT
 * messages.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.fragment.Callback;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.ExtraInfo;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 我的游戏 - 游戏更新

public class MyGamesUpgradeView implements MessageReceiver {
    /**
     * Always true, so refreshUi shows the grid whenever the list is non-empty.
     */
    private final boolean autoRefresh = true;
    private final String logTag = "MyGamesUpgradeView";

    private ViewGroup container;
    private UpgradeGrid gridView;
    private Context context;

    /**
     * Index by package name, used by the message handlers to find an item without scanning
     * itemsList.
     */
    private Map<String, UpgradeItem> itemsByPackage = new HashMap<String, UpgradeItem>();
    /**
     * Display order of items. createView hands this same list object to the grid adapter, so rows
     * the adapter removes also vanish from here and from getCount.
     */
    private List<UpgradeItem> itemsList = new ArrayList<UpgradeItem>();
    /**
     * Package name to the ignored kind value. It is read from the database on the first load only,
     * and ignoreItem adds entries afterwards.
     */
    private Map<String, Integer> installedVersions;
    private JSONObject upgradeJson;
    /**
     * Used as a map from package name to DownloadRecord object, refilled from the database on each
     * load that finds upgrade data.
     */
    private JSONObject downloadTasksJson=new JSONObject();
    private BrivoViaClientApplication app;

    private MessagePump messageCenter;
    /**
     * Becomes true once a load sees a non-empty game map, so INSTALLED_GAMES_LOADED triggers a
     * reload only if earlier loads ran before any games were known.
     */
    private boolean installedLoaded = false;
    private boolean shown = false;


    public MyGamesUpgradeView(final ViewGroup container) {
        this.container = container;
    }

    public int getCount() {
        return itemsList == null ? 0 : itemsList.size();
    }

    /**
     * registerMessages runs before the activity check, so even when the UI is inactive and no load
     * starts here, a later HAS_UPGRADE_APP_LIST or INSTALLED_GAMES_LOADED message can still start
     * one.
     */
    public void init2(final Callback callback) {
        app = BrivoViaClientApplication.getInstance();
        context = app.getApplicationContext();
        messageCenter = app.getMessageCenter();
        registerMessages();
        if (!MainActivity.appRunning) {
            Log.w(logTag, "Inactive UI while init()");
            return;
        }
        loadUpgrades(callback);
    }

    /**
     * Parsing happens off the calling thread. The refresh, the callback and the count post are
     * wrapped in a Task for app.addInitCallback rather than run directly.
     */
    private void loadUpgrades(final Callback callback) {

        TaskExecutor.execute2(new Runnable() {

            @Override
            public void run() {
                loadFromPrefs();
                app.addInitCallback(new Task() { @Override

                public void execute() {
                    refreshUi();
                    if (callback != null)
                        callback.onEvent();
                    // getCount is read inside the task, so it reflects the freshly parsed list and
                    // may be 0.
                    if (messageCenter != null)
                        messageCenter.post(Message.Type.UPDATE_UPGRADE_APP_COUNT, getCount(), 3);
                }});
            }
        });
    }

    /**
     * If preferences hold no upgrade data, nothing is parsed and the previous list stays. A
     * JSONException stops the work midway and leaves whatever items were built so far.
     */
    private void loadFromPrefs() {

        try {
            final DaoManager db = app.getDbManager();
            // Later changes to ignored upgrades are mirrored by ignoreItem, so the database is not
            // re-read.
            if (installedVersions == null) {
                installedVersions = db.getIgnoredUpgrades();
            }

            Map<String, InstalledApp> installedMap = app.getGameMap();

            if (installedMap.size() > 0) {
                installedLoaded = true;
            }

            // Multi-process mode makes Android reload the file when another process has written
            // it, so the newest upgrade list is seen.
            final SharedPreferences sp = app.getSharedPreferences("BrivoViaClient",
                    Context.MODE_MULTI_PROCESS);

            final String jsonData = sp.getString("pref_upgradable_apps", null);
            // 如果应用更新数据不为空才进行解析
            if (!TextUtils.isEmpty(jsonData)) {
            	// Download records are keyed by package name here so that parseUpgradeJson can
            	// attach an existing download to each item.
            	List<DownloadRecord> downloadTasks = db.getAllDownloadRecords();
            	for (DownloadRecord downloadRecord : downloadTasks) {
            	    downloadTasksJson.put(downloadRecord.pkgName, downloadRecord);
            	}
                parseUpgradeJson(installedMap, jsonData, installedVersions);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds itemsList from scratch. For example, with JSON keys "a" and "b" where only "a" is
     * installed, "b" is skipped. If installedVersions maps "a" to 5 and the parsed kind for "a" is
     * also 5, "a" is skipped too. If the parsed kind is 6, "a" is listed again.
     */
    private void parseUpgradeJson(Map<String, InstalledApp> installedMap, String data,
            Map<String, Integer> installedVersions) throws JSONException {

        if (upgradeJson != null)
            upgradeJson = null;

        upgradeJson = new JSONObject(data);
        if (itemsList != null) {
            itemsList.clear();
            itemsList = null;
        }
        itemsList = new ArrayList<UpgradeItem>();

        String pkgName;
        Iterator<String> keys = upgradeJson.keys();
        while (keys.hasNext()) {
            pkgName = keys.next();
            if (!installedMap.containsKey(pkgName))
                continue;
            InstalledApp installed = installedMap.get(pkgName);
            // This overwrites the extra info on the shared InstalledApp object; if a required JSON
            // field is missing, parseAppInfo returns null and the package is skipped.
            ExtraInfo extra = parseAppInfo(upgradeJson.getJSONObject(pkgName), pkgName);
            if (extra == null)
                continue;
            installed.extra = extra;

            // get returns an Integer, which is unboxed against the int kind, so the values compare
            // numerically rather than by reference.
            if (installedVersions.containsKey(pkgName)
                    && installedVersions.get(pkgName) == installed.extra.kind)
                continue; // Ignore

            UpgradeItem item = new UpgradeItem(installed, null);
            item.state = new UpgradeItem.ItemState((byte) 0);

            // isNull is true both for a missing key and for a JSON null, so only packages with a
            // stored record get one attached.
            if (!downloadTasksJson.isNull(pkgName)) {
            	item.downloadRecord = (DownloadRecord)downloadTasksJson.get(pkgName);
            }
            itemsList.add(item);
            itemsByPackage.put(pkgName, item);
        }

    }

    /**
     * The fields versionName, versionCode, description, size and gameId must all be present and
     * convertible. Any failure is swallowed and null comes back. The whole object is kept in the
     * ExtraInfo for later download requests.
     */
    private ExtraInfo parseAppInfo(JSONObject obj, String pkgName) {
        ExtraInfo info = null;
        try {

            info = new ExtraInfo(pkgName, obj.getString("versionName"), obj
                    .getInt("versionCode"), // 版本号
                    obj.getString("description"), // 描述
                    obj.getLong("size"), // 文件大小
                    obj.getInt("gameId"), // 游戏ID
                    obj);
        } catch (JSONException e) {
        }
        return info;
    }

    /**
     * Every listed type is delivered to onReceiveMessage on this object.
     */
    private void registerMessages() {
        messageCenter.addListener(Message.Type.HAS_UPGRADE_APP_LIST, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        messageCenter.addListener(Message.Type.PACKAGE_UNINSTALLED, this);
        messageCenter.addListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.addListener(Message.Type.INSTALLED_GAMES_LOADED, this);
    }

    @Override
    public void onReceiveMessage(Message m) {
        switch (m.type) {
            case HAS_UPGRADE_APP_LIST: {
                loadUpgrades(null);
                break;
            }
            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK: {
            	// The record is attached only when its package is currently listed. Records for
            	// other packages are ignored.
            	DownloadRecord downloadRecord = (DownloadRecord) m.data;
                UpgradeItem item = itemsByPackage.get(downloadRecord.pkgName);
                if (item != null) {
                    item.downloadRecord = downloadRecord;
                    item.downloadRecord.state = 1;
                }
                break;
            }
            case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH: {
                DownloadEventData data = (DownloadEventData) m.data;
                UpgradeItem item = itemsByPackage.get(data.downloadRecord.pkgName);
                if (item != null) {
                    // Copies the reported length onto the listed item's own record.
                    item.downloadRecord.fileLength = data.fileLength;
                    item.downloadRecord.state = 1;
                }
                break;
            }
            case PACKAGE_UNINSTALLED: {
                InstalledApp installed = (InstalledApp) m.data;
                onPackageUninstalled(installed);
                break;
            }
            case PACKAGE_INSTALLED: {

                // For this message the data is a Pair2 whose first element is the InstalledApp.
                final Pair2 pair = (Pair2) m.data;
                InstalledApp installed2 = (InstalledApp) pair.first;
                onPackageInstalled(installed2);

                break;
            }
            case INSTALLED_GAMES_LOADED: {
                // Reloads only if no earlier load had seen installed games, so a load started
                // before the game map was filled is redone once games arrive.
                if (!installedLoaded)
                    loadUpgrades(null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops the package from both the index and the list, refreshes the grid, then posts the new
     * count. A package that was never listed changes nothing.
     */
    private void onPackageUninstalled(InstalledApp installed) {

        UpgradeItem item = itemsByPackage.get(installed.packageInfo.packageName);
        if (item != null) {
            itemsByPackage.remove(installed.packageInfo.packageName);
            itemsList.remove(item);
            notifyChanged();
            updateCount();
        }
    }

    /**
     * Handled exactly like an uninstall, so installing a listed package removes its row.
     */
    private void onPackageInstalled(InstalledApp installed) {
        UpgradeItem item = itemsByPackage.get(installed.packageInfo.packageName);
        if (item != null) {
            itemsByPackage.remove(installed.packageInfo.packageName);
            itemsList.remove(item);
            notifyChanged();
            updateCount();
        }
    }

    /**
     * Does nothing before showGrid has created the grid.
     */
    private void notifyChanged() {
        if (gridView != null) {
            gridView.updateItems(itemsList);
        }

    }

    /**
     * Returns early when the activity is not running or the list is empty, so an empty result
     * never replaces what the container shows.
     */
    private void refreshUi() {
        if (!MainActivity.appRunning) {
            Log.w(logTag, "Inactive UI while notifyUiChange()");
            return;
        }

        if (autoRefresh) {
            if (itemsList == null || itemsList.size() == 0) {
                return;
            }

            showList();

        }
    }

    private void showList() {

        showGrid();
    }

    /**
     * The grid is created once and reused. Each call makes createView install a new adapter over
     * the current itemsList, and the container is cleared before the grid root is added.
     */
    public void showGrid() {
        if (itemsList == null || itemsList.size() == 0)
            return;

        if (gridView == null)
            gridView = new UpgradeGrid(app.getApplicationContext(), actionListener);

        View gridRootView = gridView.createView(itemsList);
        container.removeAllViews();
        container.addView(gridRootView);
        shown = true;
    }

    /**
     * Receives row actions from the grid after it has already removed the row. Both actions run on
     * the background executor.
     */
    private UpgradeGrid.UpgradeActionListener actionListener = new UpgradeGrid.UpgradeActionListener() {

        @Override
        public void onUpgrade(final UpgradeItem item) {
            TaskExecutor.execute2(new Runnable() {

                @Override
                public void run() {
                    // The item is removed here only when startUpgrade reports that a download was
                    // resumed or started.
                    boolean upgraded = UpgradeDownloadHelper.startUpgrade(item);
                    if (upgraded) {
                        removeUpgradedItem(item);
                    }
                }
            });
        }

        // Ignoring stores the offered kind under the package so future parses skip it; that work
        // is in ignoreItem.
        @Override
        public void onIgnore(final UpgradeItem item) {
            TaskExecutor.execute2(new Runnable() {

                @Override
                public void run() {
                    ignoreItem(item);
                }
            });
        }
    };

    /**
     * Persists the ignored kind, removes the package from the index and records it in
     * installedVersions so the next parseUpgradeJson skips it. The count comes from itemsList,
     * which the grid already shortened.
     */
    private void ignoreItem(UpgradeItem item) {
        String pkgName = item.appInfo.packageInfo.packageName;
        int kind = item.appInfo.extra.kind;

        app.getDbManager().addIgnoredUpgrade(pkgName, kind);
        itemsByPackage.remove(pkgName);
        installedVersions.put(pkgName, kind);
        updateCount();
    }

    /**
     * The removal has no effect when the grid already took the item out of the shared list. The
     * count is posted either way.
     */
    private void removeUpgradedItem(UpgradeItem item) {

        itemsList.remove(item);
        updateCount();
    }

    /**
     * Posts the current list size, so it must run after the list change it reports.
     */
    private void updateCount() {
        messageCenter.post(Message.Type.UPDATE_UPGRADE_APP_COUNT, itemsList.size(),
                3);
    }

}
