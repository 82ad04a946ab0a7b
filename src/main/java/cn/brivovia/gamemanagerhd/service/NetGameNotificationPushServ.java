/*
 * Handles action intents one at a time on an IntentService worker thread, dispatching them to the
 * gift and interested-game handlers. Most actions go to BookedGiftMsgHandler, with row ids or
 * change data taken from the intent extras. The start-check action schedules a repeating alarm
 * whose PendingIntent targets this same service with the check action, so the service is invoked
 * again every ten minutes. The static methods build and post a status-bar notification whose tap
 * sends a broadcast to NotifyReceiver.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.gift.BookedGiftMsgHandler;
import cn.brivovia.gamemanagerhd.business.gift.InterestedGameMsgHandler;
import cn.brivovia.gamemanagerhd.pojo.NetGameNotificationInfo;
import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;
import cn.brivovia.gamemanagerhd.util.Logger;

public class NetGameNotificationPushServ extends IntentService {

    /**
     * 10 × 60 × 1000 = 600,000 ms, the repeat interval for the game-event check alarm.
     */
    private final int checkIntervalMillis = 10 * 60 * 1000;
    public final String logTag = "NetGameNotificationPushServ";
    /**
     * Holds only the most recent PendingIntent built by scheduleAlarm.
     */
    private PendingIntent alarmIntent;
    private Context appContext;

    public NetGameNotificationPushServ() {
        super("NetGameNotificationPushServ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.appContext = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored, since every branch is chosen by action.
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();
        BookedGiftMsgHandler bgMsgHandler = BookedGiftMsgHandler.getInstance(this.appContext);
        // Every branch, including the interested-game ones that never use this handler, is skipped
        // when getInstance returns null.
        if (bgMsgHandler != null) {
            Logger.verbose(logTag, "onHandleIntent action --> " + action);
            if ("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime".equals(action)) {
                bgMsgHandler.checkBookedGiftGetTimeStatus();
            } else if ("cn.brivovia.gamemanager.notifications.readyGetGiftNotification".equals(action)) {
                // A missing row id arrives as 0.
                int id = intent.getIntExtra("extra_row_id", 0);
                bgMsgHandler.fetchNotificationMsg(id);
            } else if ("cn.brivovia.gamemanager.notifications.showNetGameNotification".equals(intent.getAction())) {
                int id = intent.getIntExtra("extra_row_id", 0);
                bgMsgHandler.showNetGameNotification(id);
            } else if ("cn.brivovia.gamemanager.notifications.syncNetGameGift".equals(action)) {
                // Either extra may be absent, in which case null is passed on.
                BookedGiftMsgHandler.NotificationType notificationType = (BookedGiftMsgHandler.NotificationType) intent.getSerializableExtra("extra_notification_type");
                long[] notifyIds = intent.getLongArrayExtra("extra_array_ids");
                bgMsgHandler.responseOnGiftDataChanged(notificationType, notifyIds);
            } else if ("cn.brivovia.gamemanager.notifications.restoreNetGameNotification".equals(action)) {
                bgMsgHandler.resetAlarms(this.appContext);
            } else if ("cn.brivovia.gamemanager.notifications.startCheckGameEvents".equals(action)) {
                Logger.verbose(logTag, "start to check game events");
                // Scheduling first cancels any alarm for the same action, so repeated start
                // requests do not stack alarms.
                scheduleAlarm(appContext, "cn.brivovia.gamemanager.notifications.intersetedGameGift", checkIntervalMillis);
            } else if ("cn.brivovia.gamemanager.notifications.intersetedGameGift".equals(action)) {
                Logger.verbose(logTag, "it is time to check game events");
                InterestedGameMsgHandler.getInstance().checkGameEventsFromServer();
            }
        }
    }

    public void scheduleAlarm(Context context, String action, long intervalms) {
        // Cancels any alarm holding a matching PendingIntent, then sets a repeating wakeup alarm
        // that restarts this service with the given action every intervalms milliseconds.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long firstTime = SystemClock.elapsedRealtime();

        alarmIntent = buildPendingIntent(context, action);

        am.cancel(alarmIntent);
        am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, intervalms, alarmIntent);
    }

    public PendingIntent buildPendingIntent(Context context, String action) {
        // PendingIntents are matched by component, action and data, so each action gets its own
        // alarm intent while the request code and data URI stay fixed. FLAG_UPDATE_CURRENT reuses
        // a matching intent and replaces its extras.
        Intent intent = new Intent(context, NetGameNotificationPushServ.class);
        intent.setAction(action);
        intent.setData(Uri.parse("content://cn.brivovia.gamemanager/1"));
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void pushNotification(NetGameNotificationInfo info) {
        // Uses the application context, so callers need no Context of their own.
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        Context context = application.getApplicationContext();
        showNotification(context, info);
    }

    public static void showNotification(Context context, NetGameNotificationInfo info) {
        // Info with a null or empty title produces no notification.
        if (info.title == null || info.title.length() == 0) {
            return;
        }

        Intent appIntent = new Intent(context, NotifyReceiver.class);
        appIntent.putExtra("core", "a*cc*97*3ba*109*ver");
        appIntent.setAction("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar");
        // Adds recordId and targetId and truncates the sum to int, so recordId 5 and targetId 1000
        // give 1005. That number is both the broadcast request code and the notification id, so
        // later info with the same sum replaces this notification and its intent.
        int nId = (int) (info.recordId + info.targetId);
        appIntent.putExtra("notifications_id", nId);
        // These extras are delivered to NotifyReceiver in the broadcast fired when the
        // notification is tapped.
        appIntent.putExtra("notifications_type", 3);
        appIntent.putExtra("notifications_targert_location", info.url);
        appIntent.putExtra("notifications_title", info.title);
        fillStatExtra(info, appIntent);
        PendingIntent pAppIntent = PendingIntent.getBroadcast(context, nId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = buildNotification(context, info.title, info.content, pAppIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nId, notification);
    }

    private static void fillStatExtra(NetGameNotificationInfo info, Intent intent) {
        // Builds a backtick-separated stat code. alarmType 1 with targetId 42 gives
        // "noti_click`gz_kc`42`", while an alarmType outside 0–3 adds no tag and gives
        // "noti_click42`".
        StringBuffer sb = new StringBuffer("noti_click");
        switch (info.alarmType) {
            case 0:
                sb.append("`yd_lbfh`");
                break;
            case 1:
                sb.append("`gz_kc`");
                break;
            case 2:
                sb.append("`gz_lbfh`");
                break;
            case 3:
                sb.append("`gz_azb`");
                break;
            default:
                break;
        }
        sb.append(info.targetId + "`");
        intent.putExtra("notify_stat_code", sb.toString());
    }

    private static Notification buildNotification(Context context, String title, String msg, PendingIntent intent) {
        CustomNotification.NotificationInfo info = new CustomNotification.NotificationInfo();
        // The app icon serves as both the icon id and the large bitmap, and the title doubles as
        // the ticker text.
        info.iconId = R.drawable.icon;
        info.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        info.tickerText = title;
        info.showWhen = true;
        info.autoCancle = true;
        info.title = title;
        info.msg = msg;
        return new CustomNotification().buildWithIntent(info, null, intent);
    }

}
