/*
 * Forwards download commands and notifications to a background service as typed messages through
 * one shared BackgroundServiceConnection. The per-task methods attach the DownloadRecord as the
 * payload, while the all-tasks and list-change methods send the message type alone. Each method
 * returns the boolean from sendRemoteMessage unchanged.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.service.BackgroundServiceConnection;

public class DownloadServiceHelper {

    /**
     * Fetched once, when the class is first initialized, from the application's context, so
     * BrivoViaClientApplication.getInstance() must already return the running application before
     * any method here is called.
     */
    private static BackgroundServiceConnection serviceConnection = BackgroundServiceConnection
            .getInstance(BrivoViaClientApplication.getInstance().getApplicationContext());

    // 停止下载任务
    public static boolean stopDownloadTask(DownloadRecord downloadRecord) {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_STOP_DOWNLOAD_TASK, downloadRecord);
    }

    // 继续下载任务
    public static boolean resumeDownloadTask(DownloadRecord downloadRecord) {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_RESUME_DOWNLOAD_TASK, downloadRecord);
    }

    // 取消下载任务
    public static boolean cancelDownloadTask(DownloadRecord downloadRecord) {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_CANCEL_DOWNLOAD_TASK, downloadRecord);
    }

    public static boolean resumeAllMobileTasks() {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_MOBILE_RESUME_ALL_DOWNLOAD_TASK);
    }

    public static boolean pauseAllMobileTasks() {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_MOBILE_PAUSE_ALL_DOWNLOAD_TASK);
    }

    /**
     * Uses the same message channel as the task commands, here to report a finished logo download
     * for the given record.
     */
    public static boolean notifyAppLogoDownloadComplete(DownloadRecord downloadRecord) {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_APP_LOGO_DOWNLOAD_COMPLETE, downloadRecord);
    }

    public static boolean notifyGameAppListChanged() {
        return serviceConnection.sendRemoteMessage(BackgroundServiceConnection.Type.SEND_MSG_GAME_APP_LIST_CHANGE);
    }
}
