/*
 * Builds and keeps current the list behind a grid of games, with one entry per stored download
 * record plus one per installed game that no record matched, each keyed by
 * CommonUtil.prefixWithNumber of a game id and package name. A full load runs on TaskExecutor when
 * refresh is called or when either installed-games load message arrives: loadDownloadItems reads
 * the database into fresh local collections, merges progress, sorts newest first, and hands them
 * to a task queued through app.addInitCallback, whose execute swaps them in and binds the adapter.
 * Between full loads, onReceiveMessage edits the shared items list and itemsByKey map in place by
 * key, and redraws visible rows through getViewHolder. Those two collections must always hold the
 * same DownloadItem objects, and unregisterMessages must be called to detach this receiver from
 * the message pump.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.cache.BitmapCache;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.fragment.LoadingDialog;
import cn.brivovia.gamemanagerhd.fragment.gift.NoResultFragment;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.ui.RotatableGridView;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered in the constructor as a receiver for every message type listed in registerMessages.
 */
public class MyGamesController implements MessageReceiver {
    private static final String TAG = MyGamesController.class.getSimpleName();

    private BrivoViaClientApplication app;
    protected MessagePump messageCenter;
    private Context context;
    /**
     * Game details keyed by the game id as a string; read only when a strategies mark is hidden.
     */
    private JSONObject installedGamesJson;
    /**
     * Holds the details of games whose strategies mark was hidden, keyed by game id; each change
     * is written back through app.setStrategiesClicked.
     */
    private JSONObject cacheJson;
    /**
     * Entries are evicted by item key whenever an item's state or icon changes, so the cached copy
     * for that item is not reused.
     */
    private BitmapCache imageCache;
    private MyGameAdapter adapter;
    /**
     * Display order of the grid and the list the adapter is given; getViewHolder maps positions in
     * it to grid children.
     */
    private List<DownloadItem> items = new ArrayList<DownloadItem>();
    /**
     * Same DownloadItem objects as items, keyed by prefixWithNumber(gameId, pkgName); every add or
     * remove must touch both.
     */
    private Map<String, DownloadItem> itemsByKey = new HashMap<String, DownloadItem>();
    private InstalledGiftLoader groupAdapter;
    private LoadingDialog progressDialog;
    private NoResultFragment giftFragment;
    private RotatableGridView gridView;
    /**
     * When true, progress-update messages are dropped.
     */
    private boolean paused;

    /**
     * Needs a fragment that is attached, since its activity supplies the loading dialog and the
     * inflater; the application context is kept instead of the activity. Listeners are registered
     * here, so incoming messages can reach this object before the first refresh has built any
     * items.
     */
    public MyGamesController(NoResultFragment giftFragment) {
        this.giftFragment = giftFragment;
        Activity activity = giftFragment.getActivity();

        progressDialog = LoadingDialog.getInstance(activity);

        this.context = activity.getApplicationContext();
        app = BrivoViaClientApplication.getInstance();
        messageCenter = app.getMessageCenter();
        installedGamesJson = app.getGameInfo();
        cacheJson = app.getStrategiesClicked();
        imageCache = createImageCache();
        registerMessages();
        // Inflated with no parent; getGridView hands the view to the caller to attach.
        gridView = (RotatableGridView) activity.getLayoutInflater().inflate(R.layout.main_my_games_all_games_page, null);

    }

    /**
     * Shows the loading dialog, which applyItems later dismisses, then runs the full load off the
     * calling thread.
     */
    public void refresh() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                loadDownloadItems();
            }
        });
    }

    /**
     * Sizes the bitmap cache at one eighth of the heap limit; Runtime.maxMemory is in bytes, so a
     * 256 MB limit gives 33554432.
     */
    private BitmapCache createImageCache() {
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;
        return new BitmapCache(cacheSize);
    }

    public View getGridView() {
        return gridView;
    }

    /**
     * Builds into local collections so the live items and itemsByKey are left untouched until
     * applyItems swaps them in.
     */
    private void loadDownloadItems() {
        DaoManager dbManager = app.getDbManager();
        List<DownloadItem> _items = new ArrayList<DownloadItem>();
        Map<String, DownloadItem> _itemsByKey = new HashMap<String, DownloadItem>();
        // Used only as a set of installed games already claimed by a download record.
        HashMap<InstalledApp, Object> appDownloaded = new HashMap<InstalledApp, Object>();

        List<DownloadRecord> dbItems = dbManager.getAllDownloadRecords();

        for (DownloadRecord downloadRecord : dbItems) {
            InstalledApp installedApp = app
                    .getGameByPackage(downloadRecord.pkgName);

            // 如果一个包名对应着多款游戏，
            // 我们只取 id 与之相等 的那一款
            if (installedApp != null
                    && installedApp.rank != downloadRecord.gameId) {
                // A mismatched game leaves the record as a download-only item, and that game is
                // then listed again by the second loop.
                installedApp = null;
            }

            // Every record yields an item, even when no installed game matches it.
            DownloadItem item = new DownloadItem(installedApp, downloadRecord);
            _items.add(item);
            if (installedApp != null) {
                appDownloaded.put(installedApp, null);
            }
            String prefixWithNumber = CommonUtil.prefixWithNumber(
                    downloadRecord.gameId, downloadRecord.pkgName);
            // Two records with the same game id and package name both stay in the list, but the
            // map keeps only the later one.
            _itemsByKey.put(prefixWithNumber, item);
        }

        // Adds installed games not claimed by any record; their items have a null record, which
        // timestampOf relies on when it reads appInfo.
        for (InstalledApp app : this.app.getGameList()) {
            if (!appDownloaded.containsKey(app)) {
                DownloadItem item = new DownloadItem(app, null);
                _items.add(item);
                String prefixWithNumber = CommonUtil.prefixWithNumber(
                        app.rank, app.packageInfo.packageName);
                _itemsByKey.put(prefixWithNumber, item);
            }
        }
        // Merging must come before sorting and applying, because the merged records are the
        // objects the UI later shows.
        mergeDownloadProgress(dbManager, _itemsByKey);
        sortItems(_items);
        applyItems(_items, _itemsByKey);
    }

    /**
     * Adds the bytes and length of each record from getDownloadRecordList onto the matching item's
     * record; items without a record are skipped. Example: an item at 40 of 100 bytes in state 3
     * plus a record at 10 of 50 in state 1 becomes 50 of 150 in state 1.
     */
    private void mergeDownloadProgress(DaoManager dbManager,
            Map<String, DownloadItem> _itemsByKey) {
        List<DownloadRecord> dbItems = dbManager.getDownloadRecordList();
        for (DownloadRecord downloadRecord : dbItems) {
            DownloadItem item = _itemsByKey.get(CommonUtil.prefixWithNumber(
                    downloadRecord.gameId, downloadRecord.pkgName));
            if (item != null && item.downloadRecord != null) {
                item.downloadRecord.downloadedBytes += downloadRecord.downloadedBytes;
                item.downloadRecord.fileLength += downloadRecord.fileLength;
                // State 3 gives way to any other state from a merged record, while any other state
                // is kept.
                if (item.downloadRecord.state == 3
                        && downloadRecord.state != 3) {
                    item.downloadRecord.state = downloadRecord.state;
                }
            }
        }
    }

    /**
     * Sorts by a millisecond timestamp taken from the record if there is one, otherwise from the
     * installed package.
     */
    private void sortItems(List<DownloadItem> _items) {
        Collections.sort(_items, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                return compareItems((DownloadItem) object1,
                        (DownloadItem) object2);
            }

            public int compareItems(DownloadItem object1, DownloadItem object2) {
                // Equal timestamps compare as 0. The order is newest first: a larger timestamp
                // sorts earlier.
                long t1 = timestampOf(object1);
                long t2 = timestampOf(object2);
                return t1 > t2 ? -1 : (t1 < t2 ? 1 : 0);
            }

            private long timestampOf(DownloadItem item) {
                // The record timestamp is multiplied by 1000 to bring it onto the millisecond
                // scale of lastUpdateTime and File.lastModified. Before Gingerbread, the age of
                // the installed APK file stands in for the update time.
                return item.downloadRecord != null ? item.downloadRecord.timestamp * 1000L
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? item.appInfo.packageInfo.lastUpdateTime
                                : new File(
                                        item.appInfo.packageInfo.applicationInfo.sourceDir)
                                        .lastModified();
            }
        });
    }

    /**
     * The task swaps in the new collections, updates the empty view and gift sections, then
     * creates the adapter the first time or feeds it the new list on later loads.
     */
    private void applyItems(final List<DownloadItem> _items,
            final Map<String, DownloadItem> _itemsByKey) {
        app.addInitCallback(new Task() {
            @Override
            public void execute() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                itemsByKey = _itemsByKey;
                items = _items;
                updateEmptyView();
                refreshSections(items);
                // The adapter is created once and reused, so later loads only replace its items.
                if (adapter == null) {
                    adapter = new MyGameAdapter(context, items, app,
                            imageCache);
                    gridView.setOnItemClickListener(adapter);
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(adapter);
                } else {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * An empty or null list shows the no-downloads placeholder in the fragment's container; any
     * item removes it.
     */
    private void updateEmptyView() {
        if (items == null || items.size() == 0) {
            giftFragment.showEmptyView(
                    giftFragment.container,
                    R.drawable.no_download,
                    context.getString(R.string.my_download_no_data_title),
                    context.getString(R.string.my_download_no_data_summary));
        } else {
            giftFragment.removeEmptyView(giftFragment.container);
        }
    }

    /**
     * The loader is created once; each call asks it for gift status of the current items, and its
     * onReady callback redraws the grid.
     */
    private void refreshSections(List<DownloadItem> items) {
        if (groupAdapter == null) {
            groupAdapter = new InstalledGiftLoader(
                    new InstalledGiftLoader.Callback() {
                        @Override
                        public void onReady() {
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
        groupAdapter.requestGiftStatus(items);
    }

    /**
     * Each type added here has a matching removal in unregisterMessages; a new type must be added
     * to both.
     */
    private void registerMessages() {
        messageCenter.addListener(
                Message.Type.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_PREPARE, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_STOP, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_RESUME, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_CANCEL, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_COMPLETE, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_ERROR, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_ICON_DOWNLOADED,
                this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_PROGRESS_UPDATE,
                this);
        messageCenter.addListener(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        messageCenter.addListener(
                Message.Type.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED, this);
        messageCenter.addListener(Message.Type.INSTALLED_GAMES_LOADED, this);
        messageCenter.addListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.addListener(Message.Type.PACKAGE_UNINSTALLED, this);
        messageCenter.addListener(Message.Type.PACKAGE_START_SILENT_INSTALL, this);
        messageCenter.addListener(
                Message.Type.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        messageCenter.addListener(
                Message.Type.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
        messageCenter.addListener(
                Message.Type.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE,
                this);
        messageCenter.addListener(Message.Type.HIDE_STRATEGIES_MARKED_ICON,
                this);

        messageCenter.addListener(Message.Type.UPDATE_GAME_INFO, this);

        // 游戏升级监听
        messageCenter.addListener(Message.Type.UPDATE_UPGRADE_APP_COUNT, this);
    }

    /**
     * Mirrors registerMessages type for type.
     */
    public void unregisterMessages() {
        if (messageCenter != null) {
            messageCenter.removeListener(
                    Message.Type.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_PREPARE,
                    this);
            messageCenter.removeListener(
                    Message.Type.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_STOP, this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_RESUME,
                    this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_CANCEL,
                    this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_COMPLETE,
                    this);
            messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_ERROR,
                    this);
            messageCenter.removeListener(
                    Message.Type.DOWNLOAD_EVENT_ICON_DOWNLOADED, this);
            messageCenter.removeListener(
                    Message.Type.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
            messageCenter.removeListener(
                    Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
            messageCenter.removeListener(
                    Message.Type.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED, this);
            messageCenter.removeListener(Message.Type.INSTALLED_GAMES_LOADED,
                    this);
            messageCenter.removeListener(Message.Type.PACKAGE_INSTALLED, this);
            messageCenter.removeListener(Message.Type.PACKAGE_UNINSTALLED, this);
            messageCenter.removeListener(
                    Message.Type.PACKAGE_START_SILENT_INSTALL, this);
            messageCenter.removeListener(
                    Message.Type.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
            messageCenter.removeListener(
                    Message.Type.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
            messageCenter
                    .removeListener(
                            Message.Type.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE,
                            this);
            messageCenter.removeListener(
                    Message.Type.HIDE_STRATEGIES_MARKED_ICON, this);
            messageCenter.removeListener(Message.Type.UPDATE_GAME_INFO, this);

            messageCenter.removeListener(Message.Type.UPDATE_UPGRADE_APP_COUNT,
                    this);
        }
    }

    /**
     * Looks items up by the key built from the payload, which is a DownloadRecord,
     * DownloadEventData, Pair2 or List depending on the type. Download states written here are 0
     * on prepare, 1 on file length or resume, 2 on stop, 3 on complete, install or clear, 4 on
     * error, 5 on silent install and 6 on extraction start.
     */
    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
        case UPDATE_UPGRADE_APP_COUNT:
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
            break;
        case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
            // Attaches the record to an existing item that has none; otherwise a download-only
            // item is put at the top of the list.
            DownloadRecord newRecord = (DownloadRecord) message.data;
            DownloadItem updateItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(newRecord.gameId, newRecord.pkgName));
            updateItem = getOrAddItem(newRecord, updateItem);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
            break;
        case DOWNLOAD_EVENT_PREPARE:
            DownloadRecord prepareRecord = (DownloadRecord) message.data;
            DownloadItem prepareItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(prepareRecord.gameId, prepareRecord.pkgName));
            // Only items that already carry a record are reset. The percentage is computed with
            // 100L to keep the product in long arithmetic: 30000000 of 120000000 bytes gives 25.
            if (prepareItem != null && prepareItem.downloadRecord != null) {
                prepareItem.downloadRecord.state = 0;
                imageCache.remove(CommonUtil.prefixWithNumber(
                        prepareRecord.gameId, prepareRecord.pkgName));
                GameViewHolder holder = getViewHolder(prepareItem);
                if (holder != null) {
                    int progress = prepareItem.downloadRecord.fileLength > 0 ? (int) (prepareItem.downloadRecord.downloadedBytes * 100L / prepareItem.downloadRecord.fileLength)
                            : 0;
                    holder.progressBar.switchToDownloadMode();
                    holder.progressBar.setProgress(progress, true);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH:
            DownloadEventData fileLengthData = (DownloadEventData) message.data;
            DownloadItem fileLengthUpdatedItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(fileLengthData.downloadRecord.gameId,
                            fileLengthData.downloadRecord.pkgName));
            if (fileLengthUpdatedItem != null) {
                // Also replaces the record's file length with the length carried by the event.
                fileLengthUpdatedItem.downloadRecord.state = 1;
                fileLengthUpdatedItem.downloadRecord.fileLength = fileLengthData.fileLength;
                GameViewHolder holder = getViewHolder(fileLengthUpdatedItem);
                if (holder != null) {
                    // As in the PREPARE case, a zero file length shows 0% rather than dividing by
                    // zero.
                    int progress = fileLengthData.fileLength > 0 ? (int) (fileLengthData.downloadedBytes * 100L / fileLengthData.fileLength)
                            : 0;
                    holder.progressBar.setProgress(progress, true);
                }
            }
            break;
        case DOWNLOAD_EVENT_STOP:
            DownloadRecord stopRecord = (DownloadRecord) message.data;
            DownloadItem stopItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(stopRecord.gameId, stopRecord.pkgName));
            if (stopItem != null) {
                // The row is redrawn before the bar is told the download is no longer running.
                stopItem.downloadRecord.state = 2;
                adapter.notifyDataSetChanged();
                GameViewHolder holder = getViewHolder(stopItem);
                if (holder != null) {
                    holder.progressBar.setDownloadState(false);
                }
            }
            break;
        case DOWNLOAD_EVENT_RESUME:
            DownloadEventData resumeData = (DownloadEventData) message.data;
            DownloadItem resumedItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(resumeData.downloadRecord.gameId, resumeData.downloadRecord.pkgName));
            if (resumedItem != null) {
                // Back to state 1, and the cached image for the item is evicted so it is rebuilt.
                resumedItem.downloadRecord.state = 1;
                imageCache.remove(CommonUtil.prefixWithNumber(
                        resumedItem.downloadRecord.gameId,
                        resumedItem.downloadRecord.pkgName));
                adapter.notifyDataSetChanged();
                GameViewHolder holder = getViewHolder(resumedItem);
                if (holder != null) {
                    holder.progressBar.setDownloadState(true);
                }
            }
            break;
        case DOWNLOAD_EVENT_CANCEL:
            DownloadRecord cancelledRecord = (DownloadRecord) message.data;
            String prefixWithNumber = CommonUtil.prefixWithNumber(
                    cancelledRecord.gameId, cancelledRecord.pkgName);
            DownloadItem cancelledItem = itemsByKey.get(prefixWithNumber);
            if (cancelledItem != null) {
                // The record is dropped first. An installed game keeps its row with the bar and
                // status hidden and its title restored, while a download-only item is removed from
                // both collections.
                cancelledItem.downloadRecord = null;
                GameViewHolder holder = getViewHolder(cancelledItem);
                if (cancelledItem.appInfo != null) {
                    if (holder != null) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.GONE);
                        holder.titleView.setText(cancelledItem.title);
                    }
                } else {
                    removeItem(prefixWithNumber, cancelledItem);
                    adapter.notifyDataSetChanged();
                }
            }
            // Runs even when no item matched, so the placeholder reflects the current list.
            updateEmptyView();
            break;
        case DOWNLOAD_EVENT_PROGRESS_UPDATE:
            if (!paused) {
                updateProgress((DownloadEventData) message.data);
            }
            break;
        // Marks the item's record state 3 and evicts its cached image before redrawing.
        case DOWNLOAD_EVENT_COMPLETE:
            DownloadRecord downloadedRecord = (DownloadRecord) message.data;
            DownloadItem downloadedItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(downloadedRecord.gameId, downloadedRecord.pkgName));
            if (downloadedItem != null) {
                downloadedItem.downloadRecord.state = 3;
                imageCache.remove(CommonUtil.prefixWithNumber(
                        downloadedItem.downloadRecord.gameId,
                        downloadedItem.downloadRecord.pkgName));
                adapter.notifyDataSetChanged();
            }
            break;
        case DOWNLOAD_EVENT_ERROR:
            DownloadRecord errorRecord = (DownloadRecord) message.data;
            DownloadItem errorItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(errorRecord.gameId, errorRecord.pkgName));
            if (errorItem != null) {
                errorItem.downloadRecord.state = 4;
                adapter.notifyDataSetChanged();
            }
            break;
        // Acts only on an existing item; getOrAddItem then just fills in a missing record before
        // the icon path is copied over.
        case DOWNLOAD_EVENT_ICON_DOWNLOADED:
            DownloadRecord downloadRecord = (DownloadRecord) message.data;
            DownloadItem notMissingItem = itemsByKey
                    .get(CommonUtil.prefixWithNumber(downloadRecord.gameId,
                            downloadRecord.pkgName));
            if (notMissingItem != null) {
                notMissingItem = getOrAddItem(downloadRecord, notMissingItem);
                imageCache.remove(CommonUtil.prefixWithNumber(
                        notMissingItem.downloadRecord.gameId,
                        notMissingItem.downloadRecord.pkgName));
                notMissingItem.downloadRecord.appIconDestPath = downloadRecord.appIconDestPath;
                adapter.notifyDataSetChanged();
            }
            break;
        case DELETE_DOWNLOAD_RECORD_COMPLETE:
            // The payload is a list of deleted records. Download-only items are removed, and
            // installed games stay with their record cleared; the grid is redrawn once after the
            // loop.
            List<DownloadRecord> downloadRecords = (List<DownloadRecord>) message.data;
            for (int j = 0; j < downloadRecords.size(); j++) {
                DownloadRecord record = downloadRecords.get(j);
                String pkRecord = CommonUtil.prefixWithNumber(record.gameId,
                        record.pkgName);
                DownloadItem item = itemsByKey.get(pkRecord);
                if (item != null) {
                    if (item.appInfo == null) {
                        removeItem(pkRecord, item);
                    } else {
                        item.downloadRecord = null;
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            break;
        case PACKAGE_INSTALLED:
            // The key comes from the installed game's rank and package name. A known item gains
            // the app info, and its record, if any, is set to state 3; an unknown game is put at
            // the top of the list.
            Pair2<InstalledApp, Integer> pair2 = (Pair2<InstalledApp, Integer>) message.data;
            InstalledApp installedApp = pair2.first;
            DownloadItem installedItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(installedApp.rank,
                            installedApp.packageInfo.packageName));
            if (installedItem != null) {
                installedItem.appInfo = installedApp;
                if (installedItem.downloadRecord != null) {
                    installedItem.downloadRecord.state = 3;
                }
                imageCache.remove(CommonUtil.prefixWithNumber(
                        installedApp.rank, installedApp.packageInfo.packageName));
            } else {
                DownloadItem newItem = new DownloadItem(installedApp, null);
                this.items.add(0, newItem);
                itemsByKey.put(CommonUtil.prefixWithNumber(installedApp.rank,
                        installedApp.packageInfo.packageName), newItem);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();

            break;
        case PACKAGE_UNINSTALLED:
            // Clears the app info, and removes the item from both collections only when no
            // download record remains, so a downloaded package stays listed after uninstall.
            InstalledApp uninstalledApp = (InstalledApp) message.data;
            String packageName = CommonUtil.prefixWithNumber(
                    uninstalledApp.rank, uninstalledApp.packageInfo.packageName);
            DownloadItem uninstalledItem = itemsByKey.get(packageName);
            if (uninstalledItem != null) {
                uninstalledItem.appInfo = null;
                if (uninstalledItem.downloadRecord == null) {
                    this.items.remove(uninstalledItem);
                    itemsByKey.remove(packageName);
                }
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
            break;
        case PACKAGE_START_SILENT_INSTALL:
            DownloadRecord downloadRecord2 = (DownloadRecord) message.data;
            DownloadItem notMissingItem2 = itemsByKey
                    .get(CommonUtil.prefixWithNumber(downloadRecord2.gameId,
                            downloadRecord2.pkgName));
            if (notMissingItem2 != null) {
                // Marks state 5 and shows a full bar in silent-install mode on the visible row.
                notMissingItem2.downloadRecord.state = 5;
                GameViewHolder holder = getViewHolder(notMissingItem2);
                if (holder != null) {
                    holder.progressBar.switchToDownloadMode();
                    holder.progressBar.setProgress(100, true);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setSilentInstalling(true);
                }
                adapter.notifyDataSetChanged();
            }
            break;
        case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
            DownloadRecord downloadRecord1 = (DownloadRecord) message.data;
            DownloadItem notMissingItem1 = itemsByKey
                    .get(CommonUtil.prefixWithNumber(downloadRecord1.gameId,
                            downloadRecord1.pkgName));
            if (notMissingItem1 != null) {
                // State 6 marks the start of data-package extraction; later extraction progress
                // arrives as PACKAGE_EXTRACTING_DATA_PACKAGE.
                notMissingItem1.downloadRecord.state = 6;
                imageCache.remove(CommonUtil.prefixWithNumber(
                        notMissingItem1.downloadRecord.gameId,
                        notMissingItem1.downloadRecord.pkgName));
                adapter.notifyDataSetChanged();
            }
            break;
        case PACKAGE_EXTRACTING_DATA_PACKAGE:
            // The second value of the pair is the extraction progress; it is stored in
            // progressState and drawn on a bar in unzip mode, and the record state is left alone.
            Pair2<DownloadRecord, Integer> pair = (Pair2<DownloadRecord, Integer>) message.data;
            DownloadRecord info = pair.first;
            DownloadItem unzippingItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(info.gameId, info.pkgName));
            if (unzippingItem != null) {
                unzippingItem.progressState = pair.second;
                GameViewHolder holder = getViewHolder(unzippingItem);
                if (holder != null) {
                    holder.statusView
                            .setBackgroundResource(R.drawable.ic_download_unzip);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.progressBar.switchToUnzipMode();
                    holder.progressBar.setProgress(pair.second, true);
                }
            }
            break;
        case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
            DownloadRecord clearedRecord = (DownloadRecord) message.data;
            DownloadItem clearedItem = itemsByKey.get(CommonUtil
                    .prefixWithNumber(clearedRecord.gameId, clearedRecord.pkgName));
            if (clearedItem != null && clearedItem.downloadRecord != null) {
                // Returns the record to state 3 once installing or extracting is over.
                clearedItem.downloadRecord.state = 3;
                imageCache.remove(CommonUtil.prefixWithNumber(
                        clearedItem.downloadRecord.gameId,
                        clearedItem.downloadRecord.pkgName));
                adapter.notifyDataSetChanged();
            }
            break;
        case HIDE_STRATEGIES_MARKED_ICON:
            try {
                // The pair carries a game id and a name that goes into the item key alongside it.
                // getJSONObject throws when the id is absent, so the catch is reached and nothing
                // is stored.
                Pair2<Integer, String> strategyPair = (Pair2<Integer, String>) message.data;

                Integer id = strategyPair.first;
                String name = strategyPair.second;
                JSONObject gameDetail = installedGamesJson.getJSONObject(id
                        + "");
                if (gameDetail != null) {
                    String pkName = CommonUtil.prefixWithNumber(id, name);
                    // The copied details gain a "pk" entry holding the item key, are stored under
                    // the id, and the whole object is written back before the badge is hidden.
                    gameDetail.put("pk", pkName);
                    cacheJson.put(id + "", gameDetail);
                    app.setStrategiesClicked(cacheJson);

                    DownloadItem markedItem = itemsByKey.get(pkName);
                    if (markedItem != null) {
                        GameViewHolder holder = getViewHolder(markedItem);
                        if (holder != null) {
                            holder.badgeView.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case INSTALLED_GAMES_LOADED:
        case GAMES_INFO_FOR_INSTALLED_GAMES_LOADED:
            // Either load message triggers the same full reload on the executor as refresh, but
            // without the loading dialog.
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    loadDownloadItems();
                }
            });
            break;
        }
    }

    /**
     * Stores the event's byte count and speed on the item, then redraws only the visible row's
     * bar. A zero file length or an item with no record throws inside the try and is only printed,
     * leaving the row as it was.
     */
    private void updateProgress(DownloadEventData data) {
        String key = CommonUtil.prefixWithNumber(data.downloadRecord.gameId,
                data.downloadRecord.pkgName);
        DownloadItem updatingItem = itemsByKey.get(key);
        if (updatingItem != null) {
            try {
                updatingItem.downloadRecord.downloadedBytes = data.downloadedBytes;
                updatingItem.progressPercent = data.speed;
                GameViewHolder holder = getViewHolder(updatingItem);
                if (holder != null) {
                    // Example: 45 of 90 bytes gives 50.
                    int progress = (int) (data.downloadedBytes * 100L / data.fileLength);
                    holder.progressBar.setProgress(progress, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the existing item, giving it the record only if it had none, or creates a
     * download-only item at the top of both collections.
     */
    private DownloadItem getOrAddItem(DownloadRecord newRecord,
            DownloadItem updateItem) {
        if (updateItem != null) {
            if (updateItem.downloadRecord == null) {
                updateItem.downloadRecord = newRecord;
            }
        } else {
            updateItem = new DownloadItem(null, newRecord);
            items.add(0, updateItem);
            itemsByKey.put(CommonUtil.prefixWithNumber(newRecord.gameId,
                    newRecord.pkgName), updateItem);
        }
        return updateItem;
    }

    /**
     * Returns the holder of the on-screen row for the item, or null when it is off-screen or
     * absent from items. Example: with first visible position 10 and the item at index 13, child 3
     * is used; an absent item gives index -1, which is below any visible position.
     */
    private GameViewHolder getViewHolder(DownloadItem item) {
        GameViewHolder holder;
        int position = items.indexOf(item);
        int firstVisiblePosition = gridView.getFirstVisiblePosition();
        if (position >= firstVisiblePosition
                && position <= gridView.getLastVisiblePosition()) {
            View view = gridView.getChildAt(position - firstVisiblePosition);
            // Row views are expected to carry a GameViewHolder as their tag.
            holder = (GameViewHolder) view.getTag();
        } else {
            holder = null;
        }
        return holder;
    }

    /**
     * Removes the item from the map and the list together, keeping them in step.
     */
    private void removeItem(String pkRecord, DownloadItem item) {
        itemsByKey.remove(pkRecord);
        this.items.remove(item);
    }
}
