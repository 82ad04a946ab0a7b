/*
 * Builds the action buttons shown on download notifications. Each public method picks a title, a
 * button layout style and an intent action. buildAction then wraps these with a PendingIntent that
 * starts a service in this app, carrying the download record as its "data" extra. Resume and retry
 * send the same action and differ only in title and style.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;

import java.util.UUID;

public class NotificationButtons {

    /**
     * Primary style, used to continue a stopped task.
     */
    public static CustomNotification.Action resumeAction(Context context, DownloadRecord record) {
        return buildPrimaryAction(context, "继续",
                "cn.brivovia.gamemanagerhd.notificationbar.resume_download_task",
                record);
    }

    /**
     * Warning style, used to install the downloaded app.
     */
    public static CustomNotification.Action installAction(Context context, DownloadRecord record) {
        return buildWarningAction(context, "安装",
                "cn.brivovia.gamemanagerhd.notificationbar.install_download_app",
                record);
    }

    public static CustomNotification.Action pauseAction(Context context, DownloadRecord record) {
        return buildDefaultAction(context, "暂停",
                "cn.brivovia.gamemanagerhd.notificationbar.stop_download_task",
                record);
    }

    public static CustomNotification.Action retryAction(Context context, DownloadRecord record) {
        return buildDefaultAction(context, "重试",
                "cn.brivovia.gamemanagerhd.notificationbar.resume_download_task",
                record);
    }


    private static CustomNotification.Action buildDefaultAction(Context context, String title,
                                                                String action, DownloadRecord record) {
        return buildAction(context, title,
                R.layout.view_notify_button_default,
                action, record);
    }

    private static CustomNotification.Action buildWarningAction(Context context, String title,
                                                                String action, DownloadRecord record) {
        return buildAction(context, title,
                R.layout.view_notify_button_warning,
                action, record);
    }

    private static CustomNotification.Action buildPrimaryAction(Context context, String title,
                                                                String action, DownloadRecord record) {
        return buildAction(context, title,
                R.layout.view_notify_button_primary,
                action, record);
    }

    /**
     * The style helpers above differ only in the layout they pass here.
     */
    private static CustomNotification.Action buildAction(Context context,
                                                         String title,
                                                         int layout,
                                                         String action, DownloadRecord record) {
        CustomNotification.Action notificationAction = new CustomNotification.Action();
        notificationAction.intent = createPendingIntent(context, action, record);
        notificationAction.title = title;
        notificationAction.layoutId = layout;
        // All three layouts use this same view id for the button.
        notificationAction.viewId = R.id.btn_;
        return notificationAction;
    }

    public static PendingIntent createPendingIntent(Context context, String action, Parcelable data) {
        // setPackage limits the intent to this app, so only a service in this app can receive the
        // action.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra("data", data);
        // A random request code keeps each PendingIntent apart. With a fixed code, intents with
        // the same action would match, and FLAG_UPDATE_CURRENT would replace the earlier record
        // extra with the newer one.
        return PendingIntent.getService(context, UUID.randomUUID().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
