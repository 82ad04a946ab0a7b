/*
 * Turns download and package messages from the application's message center into numbered states
 * and progress for one listener per package and game id. The constructor subscribes to nine
 * message types, and release() removes those subscriptions and all listeners, so each instance
 * must be released once its owner is done. Registering seeds a state at once: 5 for an installed
 * package, otherwise 1, followed by a background database read whose result comes back through
 * app.postTask. Listeners are held weakly, so the caller must keep its own strong reference or
 * events stop arriving. From messages, prepare and progress give 2, stop gives 3, complete gives
 * 4, install gives 5, and cancel, error and uninstall give 1.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.database.DownloadDao;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 用于将消息翻译为相应的状态数据，用于向多个关注某个游戏下载状态的地方派发事件.
 * 
 */
public class DownloadStateManager implements MessageReceiver {
    /**
     * Keys look like "com.example.game|42". An entry whose listener was garbage-collected stays in
     * the map but reads as empty, so a new registration overwrites it.
     */
    private HashMap<String, WeakReference<DownloadStateListener>> listeners = new HashMap<String, WeakReference<DownloadStateListener>>();

    /**
     * onStateChanged carries codes 1 to 5, with data as a DownloadRecord, a Pair2, an InstalledApp
     * or null. onProgress is sent with state 2, or 3 for a paused record loaded from the database.
     */
    public interface DownloadStateListener {
        void onStateChanged(int gameId, String pkgName, int state, Object data);

        void onProgress(int gameId, String pkgName, int state, long downloadedBytes, long fileLength);
    }

    /**
     * A second registration for the same key is ignored until the first one is unregistered or
     * collected; an
     * installed package reports state 5 at once and skips the database lookup.
     */
    public void registerListener(final int gameId, final String pkgName, DownloadStateListener listener) {
        String key = pkgName + "|" + gameId;
        // 注册的同时，立即设置一个状态值.
        if (findListenerByKey(key) == null) {
            listeners.put(key, new WeakReference<DownloadStateListener>(listener));
            // 判断是否安装
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            final InstalledApp installedApp = app.getGameByPackage(pkgName);
            if (installedApp != null) {
                listener.onStateChanged(gameId, pkgName, 5, null);
                return;
            }
            // The listener gets 1 here synchronously. The database result reaches it only through
            // postState and postProgress tasks, which may later replace that 1 with 2, 3 or 4.
            loadDownloadState(gameId, pkgName);
            listener.onStateChanged(gameId, pkgName, 1, null);
        }
    }

    /**
     * Runs on a TaskExecutor thread. A stored state of 1 is posted as 2 with progress, 2 as 3 with
     * progress, and 3 as 4; anything else is posted as 1. The record's own gameId and pkgName form
     * the dispatch key.
     */
    private void loadDownloadState(final int gameId, final String pkgName) {
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                // 若还在下载中，则尝试从数据库中读取它的下载状态.
                BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
                DownloadDao downloadDao = app.getDbManager().getDownloadDao();
                DownloadRecord record = downloadDao.getRecord(gameId, pkgName);
                // 若数据库中没有数据
                if (record == null) {
                    // No stored download: the posted 1 repeats the value the listener already got
                    // at registration.
                    postState(gameId, pkgName, 1, null);
                    return;
                }

                // 某个资源包下载信息
                mergeRecord(gameId, pkgName, downloadDao, record);

                int state;
                switch (record.state) {
                    case 1:
                        postState(record.gameId, record.pkgName, 2, record);
                        postProgress(record.gameId, record.pkgName, 2,
                                record.downloadedBytes, record.fileLength);
                        break;
                    case 2:
                        state = 3;
                        postProgress(record.gameId, record.pkgName, 3, record.downloadedBytes,
                                record.fileLength);
                        postState(record.gameId, record.pkgName, state, record);
                        break;
                    case 3:
                        state = 4;
                        postState(record.gameId, record.pkgName, state, record);
                        break;
                    default:
                        state = 1;
                        postState(record.gameId, record.pkgName, state, record);
                        break;
                }
            }

            // Adds the resource-package record into the main record. For example, main 80 of 100
            // bytes plus packet 10 of 50 gives 90 of 150. A finished main record (3) whose packet
            // is not finished is set back to 2, which loadDownloadState then reports as 3 with
            // progress.
            private void mergeRecord(final int gameId, final String pkgName, DownloadDao downloadDao,
                    DownloadRecord record) {
                DownloadRecord patchRecord = downloadDao.getPacketRecord(gameId, pkgName);
                if (patchRecord != null) {
                    record.downloadedBytes += patchRecord.downloadedBytes;
                    record.fileLength += patchRecord.fileLength;
                    if (record.state == 3 && patchRecord.state != 3) {
                        record.state = 2;
                    }
                    else if (record.state == 3
                            && patchRecord.state != 3) {
                        record.state = patchRecord.state;
                    }
                }
            }
        });
    }

    /**
     * Removes the entry only when the stored listener is this same instance, so a stale call
     * cannot drop a newer registration.
     */
    public void unregisterListener(int gameId, String pkgName, DownloadStateListener listener) {
        String key = pkgName + "|" + gameId;
        if (findListenerByKey(key) == listener) {
            listeners.remove(key);
        }
    }

    private DownloadStateListener findListener(int gameId, String pkgName) {
        String key = pkgName + "|" + gameId;
        return findListenerByKey(key);
    }

    /**
     * Returns null both for a missing key and for a listener that has been collected.
     */
    private DownloadStateListener findListenerByKey(String key) {
        WeakReference<DownloadStateListener> ref = listeners.get(key);
        return ref != null ? ref.get() : null;
    }

    /**
     * The listener is looked up only when the posted task runs, so a listener unregistered in the
     * meantime receives nothing.
     */
    private void postState(final int gameId, final String pkgName, final int state, final Object data) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        app.postTask(new Task() {
            @Override
            public void execute() {
                dispatchState(gameId, pkgName, state, data);
            }
        });
    }

    /**
     * Same deferred lookup as postState, which keeps progress off the executor thread.
     */
    private void postProgress(final int gameId, final String pkgName, final int state, final long downloadedBytes,
            final long fileLength) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        app.postTask(new Task() {
            @Override
            public void execute() {
                DownloadStateListener listener = findListener(gameId, pkgName);
                if (listener != null) {
                    listener.onProgress(gameId, pkgName, state, downloadedBytes, fileLength);
                }
            }
        });
    }

    /**
     * The payload type depends on the message type: DownloadRecord for most download events,
     * DownloadEventData for resume and progress, a Pair2 for install, and an InstalledApp for
     * uninstall.
     */
    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
            case DOWNLOAD_EVENT_PREPARE: {
                DownloadRecord record = (DownloadRecord) message.data;
                dispatchRecordStateData(record, 2, record);
                break;
            }
            case DOWNLOAD_EVENT_STOP: {
                DownloadRecord record = (DownloadRecord) message.data;
                dispatchRecordStateData(record, 3, record);
                break;
            }
            // A resume is reported as progress with state 2, not as a state change.
            case DOWNLOAD_EVENT_RESUME: {
                DownloadEventData data = (DownloadEventData) message.data;
                dispatchProgress(data);
                break;
            }
            // Cancel and error both reset to 1 with null data.
            case DOWNLOAD_EVENT_CANCEL: {
                DownloadRecord record = (DownloadRecord) message.data;
                dispatchRecordState(record, 1);
                break;
            }
            case DOWNLOAD_EVENT_COMPLETE: {
                DownloadRecord record = (DownloadRecord) message.data;
                dispatchRecordStateData(record, 4, record);
                break;
            }
            case DOWNLOAD_EVENT_ERROR: {
                DownloadRecord record = (DownloadRecord) message.data;
                dispatchRecordState(record, 1);
                break;
            }
            // The key is built from InstalledApp.rank and the package name, so only a listener
            // registered with that rank as its game id hears it.
            case PACKAGE_INSTALLED: {
                @SuppressWarnings("unchecked")
                Pair2<InstalledApp, DownloadRecord> pair2 = (Pair2<InstalledApp, DownloadRecord>) message.data;
                dispatchState(pair2.first.rank, pair2.first.packageInfo.packageName, 5, pair2);
                break;
            }
            case PACKAGE_UNINSTALLED: {
                InstalledApp app = (InstalledApp) message.data;
                dispatchState(app.rank, app.packageInfo.packageName, 1, app);
                break;
            }
            case DOWNLOAD_EVENT_PROGRESS_UPDATE: {
                DownloadEventData data = (DownloadEventData) message.data;
                dispatchProgress(data);
                break;
            }
            default:
                break;
        }
    }

    private void dispatchRecordState(DownloadRecord record, int state) {
        dispatchRecordStateData(record, state, null);
    }

    private void dispatchRecordStateData(DownloadRecord record, int state, Object data) {
        dispatchState(record.gameId, record.pkgName, state, data);
    }

    /**
     * Runs on whichever thread delivers the message, with no further posting.
     */
    private void dispatchState(int gameId, String pkgName, int state, Object data) {
        DownloadStateListener listener = findListener(gameId, pkgName);
        if (listener != null) {
            listener.onStateChanged(gameId, pkgName, state, data);
        }
    }

    /**
     * Progress messages are always reported with state 2, whatever the record's stored state.
     */
    private void dispatchProgress(DownloadEventData data) {
        int gameId = data.downloadRecord.gameId;
        String pkgName = data.downloadRecord.pkgName;
        DownloadStateListener listener = findListener(gameId, pkgName);
        if (listener != null) {
            listener.onProgress(gameId, pkgName, 2, data.downloadedBytes, data.fileLength);
        }
    }

    /**
     * Unsubscribes from the same nine types the constructor added.
     */
    public void release() {
        listeners.clear();
        MessagePump messageCenter = BrivoViaClientApplication.getInstance().getMessageCenter();
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_PREPARE, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_STOP, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_RESUME, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_CANCEL, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_COMPLETE, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_ERROR, this);
        messageCenter.removeListener(Message.Type.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        messageCenter.removeListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.removeListener(Message.Type.PACKAGE_UNINSTALLED, this);
    }

    /**
     * Each new instance subscribes on its own, so every instance needs a matching release().
     */
    public DownloadStateManager() {
        MessagePump messageCenter = BrivoViaClientApplication.getInstance().getMessageCenter();
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_PREPARE, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_STOP, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_RESUME, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_CANCEL, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_COMPLETE, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_ERROR, this);
        messageCenter.addListener(Message.Type.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        messageCenter.addListener(Message.Type.PACKAGE_INSTALLED, this);
        messageCenter.addListener(Message.Type.PACKAGE_UNINSTALLED, this);
    }
}
