/*
 * Keeps notification records for booked gifts in step with gift data and schedules their alarms.
 * Gift changes enter through responseOnGiftDataChanged, which inserts, deletes or retimes rows in
 * the notification table and then calls resetAlarms. resetAlarms takes the next row from the DAO
 * and arms AlarmManager alarms that start NetGameNotificationPushServ: one fetches message text
 * shortly before the get time and one shows the notification at it. showNetGameNotification and
 * fetchNotificationMsg serve those alarms. The two listener classes apply server answers and
 * re-arm. All of this shares the two DAOs and the context held by the singleton.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.GameItemManager;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.database.MyGiftDao;
import cn.brivovia.gamemanagerhd.database.NotificationDao;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;
import cn.brivovia.gamemanagerhd.pojo.NetGameNotificationInfo;
import cn.brivovia.gamemanagerhd.service.NetGameNotificationPushServ;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 预约礼包处理类（处理网游礼包的单例）
 */
public class BookedGiftMsgHandler {


    /**
     * Kind of change reported for a batch of gift ids. BookGiftNotify also sends it as an intent
     * extra.
     */
    public static enum NotificationType {
        ADD, REMOVE, UPDATE
    }

    /**
     * is instance of this handler
     */
    private static BookedGiftMsgHandler sInstance = null;

    /**
     * 10分钟的时间
     */
    private static long TEN_MIN = 1000 * 60 * 10;

    /**
     * 30分钟时间
     */
    private static long HALF_HOUR_TIME = 1000 * 60 * 30;

    /**
     * 跳转页面
     */
    private static String URL_FOR_GIFT_DETAIL = "module=detail&src=gift&gid=%s&sceneid=%s";

    /**
     * Replaced on each checkBookedGiftGetTimeStatus call, so only the latest check's listener is
     * held here.
     */
    private CheckGiftListener mChkBookedGiftListener;

    private FetchNotificationListener mFetchGiftListener;
    /**
     * The database operation helper for table, 'notification'
     */
    private NotificationDao mNetGameNotificationDAO;

    private MyGiftDao mMyGiftDao;

    /**
     * app context
     */
    private Context mContext;

    /**
     * get the instance of BookedGiftMsgHandler
     *
     * @param context
     * @return instance
     */
    public static BookedGiftMsgHandler getInstance(Context context) {
        // Double-checked creation. Only the context from the first call is stored; later calls
        // ignore their context argument.
        if (null == sInstance) {
            synchronized (BookedGiftMsgHandler.class) {
                if (null == sInstance) {
                    sInstance = new BookedGiftMsgHandler(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * constructor
     */
    private BookedGiftMsgHandler(Context context) {

        // Both DAOs come from the application's DaoManager rather than from the context argument.
        DaoManager manager = BrivoViaClientApplication.getInstance().getDbManager();
        mNetGameNotificationDAO = manager.getNotificationDao();

        mMyGiftDao = manager.getMyGiftDao();

        // This context is used for alarms, string lookups and notifications for the whole life of
        // the singleton.
        this.mContext = context;
    }

    /**
     * <p> response when the data changed.
     *
     * @param type type of the operation, such as add, remove or update. otherwise, never.
     * @param ids  gifts' IDs
     */
    public void responseOnGiftDataChanged(NotificationType type, long[] ids) {
        // Each id is handled on its own. A null ids array throws NullPointerException. An empty
        // one only re-arms alarms.
        for (long id : ids) {
            switch (type) {
                case ADD:
                    NetGameNotificationInfo notification1 = getNotificationsInfoById(id);
                    if (null != notification1) {
                        mNetGameNotificationDAO.insert2(notification1);
                    }
                    break;
                case REMOVE:
                    // The second argument, 0, is the same value that getNotificationsInfoById
                    // stores as alarmType for these records.
                    mNetGameNotificationDAO.deleteByTarget(id, 0);
                    break;
                case UPDATE:
                    // For ADD and UPDATE, ids with no MyGiftDao record are skipped silently.
                    NetGameNotificationInfo notification2 = getNotificationsInfoById(id);
                    if (null != notification2) {
                        //  update Notification
                        mNetGameNotificationDAO.updateGiftTime(notification2.targetId, notification2.getGiftTime, notification2.alarmType);
                    }
                    break;
                default:
            }
        }
        // Alarms are re-armed once, after the whole batch, so the next record reflects every
        // change.
        resetAlarms(mContext);
    }

    /**
     * Builds an unsaved record from the MyGiftDao row, or returns null if the gift is unknown. For
     * gameId 12 and giftId 345 the url becomes "module=detail&src=gift&gid=12&sceneid=345".
     */
    private NetGameNotificationInfo getNotificationsInfoById(long id) {
        MyGiftInfo info = mMyGiftDao.findByGiftId(id);
        if (null == info) {
            return null;
        } else {
            NetGameNotificationInfo notification1 = new NetGameNotificationInfo();
            notification1.title = info.title;
            notification1.alarmType = 0;
            notification1.getGiftTime = info.getGiftTime;
            notification1.targetId = info.giftId;
            notification1.gameId = info.gameId;
            notification1.url = String.format(URL_FOR_GIFT_DETAIL, info.gameId, info.giftId);
            return notification1;
        }
    }

    // ===================================================================
    // Alarm manager
    // ===================================================================

    /**
     * <p> reset all alarms.</p>
     *
     * @param context
     */
    public void resetAlarms(Context context) {
        // With no next record, the show alarm is cancelled instead of armed.
        NetGameNotificationInfo info = mNetGameNotificationDAO.popNext();
        if (null != info) {
            long getTime = info.getGiftTime;

            setAlarmToShowNetGameNotification(context, getTime, info.recordId);

            // The fetch alarm is armed only when more than 600,000 ms remain. For example, with
            // the get time 60 minutes ahead and a random offset of 4 minutes, it fires 56 minutes
            // from now. Because the offset is under ten minutes, this guard keeps the fetch time
            // after now.
            if (getTime - System.currentTimeMillis() > TEN_MIN) {
                setAlarmToPushGiftInfo(context, getRandomTime(getTime), info.recordId);
            }
        } else {
            cancelNetGameAlarm(context);
        }
    }

    /**
     * Math.random() is in [0,1), so the offset is 0 to 599,999 ms. The result lies in (time -
     * 600,000, time].
     */
    private long getRandomTime(long time) {
        long hours = (long) (Math.random() * TEN_MIN);
        return time - hours;
    }

    /**
     * <p> set alarm to show notifications</p>
     *
     * @param rid record id
     */
    public void showNetGameNotification(int rid) {
        // An unknown record id does nothing: no notification, no deletion and no alarm change.
        NetGameNotificationInfo info = mNetGameNotificationDAO.findById(rid);
        if (null != info) {
            // The title is filled in before showing. The statistic is recorded after the row is
            // deleted, using the in-memory info.
            autoSetNotificationInfoBeforeNotify(info);
            notifyNetGameObject(info, rid);
            addPushServiceStat(info);
        }
    }

    private void autoSetNotificationInfoBeforeNotify(NetGameNotificationInfo info) {
        // Only booked-gift records (alarmType 0) whose title is null or empty are filled from the
        // booked MyGiftDao row.
        if (info.alarmType == 0 && (info.title == null || info.title.length() <= 0)) {
            MyGiftInfo giftInfo = mMyGiftDao.findBookByGiftId(info.targetId);
            if (giftInfo.title != null) {
                // Takes the first bracketed ASCII word, brackets included. For "[Alpha] pack" it
                // yields "[Alpha]". With no match, the title stays empty.
                Pattern titlePattern = Pattern.compile("\\[\\w+\\]");
                Matcher matcher = titlePattern.matcher(giftInfo.title);
                if (matcher.find()) {
                    String gName = matcher.group();
                    info.title = String.format(mContext.getString(R.string.net_game_gift_booked_notification_title), gName);
                }
            }
        }
    }

    private void addPushServiceStat(NetGameNotificationInfo info) {

        String uri = null;
        // Only alarmType 0 and 1 produce a statistic; any other type records nothing.
        switch (info.alarmType) {
            case 0:// 网游预约礼包展示
                uri = "noti_display`yd_lbfh`" + info.targetId + "`";
                break;
            case 1:// 网游开测礼包展示
                uri = "noti_display`gz_kc`" + info.targetId + "`";
                break;
        }
        if (uri != null) {
            DemoStatistics.record(uri);
        }

    }

    /**
     * <p>delete the notification object and reset alarms.</p>
     *
     * @param rowId the record id which will be deleted.
     */
    private void notifyNetGameObject(NetGameNotificationInfo info, int rowId) {
        // The row is deleted before resetAlarms so that the next alarm is picked from the
        // remaining records.
        NetGameNotificationPushServ.showNotification(mContext, info);
        mNetGameNotificationDAO.deleteById(rowId);
        // reset alarm
        resetAlarms(mContext);
    }

    /**
     * <p> set alarm to push notification</p>
     *
     * @param context
     * @param time
     * @param rid
     */
    private void setAlarmToPushGiftInfo(Context context, long time, int rid) {
        // Both alarms for a record use rid as the request code but differ in action, so they are
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the same pair is
        // armed again.
        Intent intent = new Intent(context, NetGameNotificationPushServ.class);
        intent.setAction("cn.brivovia.gamemanager.notifications.readyGetGiftNotification");
        intent.putExtra("extra_row_id", rid);

        setToAlarmManager(context, intent, rid, time);
    }

    /**
     * <p> set alarm to notify notifications.</p>
     *
     * @param context
     * @param time
     * @param rid
     */
    private void setAlarmToShowNetGameNotification(Context context, long time, int rid) {
        Intent intent = new Intent(context, NetGameNotificationPushServ.class);
        intent.setAction("cn.brivovia.gamemanager.notifications.showNetGameNotification");
        intent.putExtra("extra_row_id", rid);

        setToAlarmManager(context, intent, rid, time);
    }

    private void setToAlarmManager(Context context, Intent intent, int rid, long time) {
        PendingIntent sender = PendingIntent.getService(context, rid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting the same PendingIntent
        // again replaces its earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

    /**
     * <p> cancel net game alarm</p>
     *
     * @param context
     */
    private void cancelNetGameAlarm(Context context) {
        Intent intent = new Intent(context, NetGameNotificationPushServ.class);
        intent.setAction("cn.brivovia.gamemanager.notifications.showNetGameNotification");
        intent.putExtra("request", "notifictions_jump_to_page");

        // AlarmManager.cancel removes alarms whose PendingIntent matches this one. Matching
        // compares action, component and request code (0 here) but not extras.
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    // ===================================================================
    // Detect Booked gifts
    // ===================================================================

    /**
     * <p>检测预约礼包的状态</p>
     */
    public void checkBookedGiftGetTimeStatus() {

        // Returns early when there are no booked gifts, so no request is made and no alarms are
        // touched.
        List<MyGiftInfo> bGifts = GiftLocalDataHelper.getInstance().getBookedMyGiftInfos();
        if (null == bGifts || bGifts.size() == 0) return;

        List<String> kaIds = new ArrayList<String>();
        List<String> times = new ArrayList<String>();
        for (MyGiftInfo info : bGifts) {
            // Only gifts with a nonzero expired value are sent. ids and times stay parallel, index
            // by index.
            if (info.expired != 0) {
                kaIds.add(String.valueOf(info.giftId));
                times.add(String.valueOf(info.getGiftTime));
            }
        }

        String[] ids = kaIds.toArray(new String[kaIds.size()]);
        String[] strs = times.toArray(new String[times.size()]);

        // The listener receives the full booked list, not only the filtered gifts.
        mChkBookedGiftListener = new CheckGiftListener(bGifts);
        GiftHttpDataHelper.checkBookedGameGifts(ids, strs, mChkBookedGiftListener);
    }

    class CheckGiftListener implements GameItemManager.GameItemListener {

        final List<MyGiftInfo> gifts;

        CheckGiftListener(List<MyGiftInfo> gifts) {
            this.gifts = gifts;
        }

        @Override
        public void onDataUpdate(DataKey dk) {
        }

        @Override
        public void onRequestComplete(DataKey dk) {

            String[] autoKeys = BusinessConst.keysOf("op.ka.msg.listByKaIds");
            // The response map is keyed by gift id as a string. An empty or missing map returns
            // before alarms are reset.
            Map<String, GameItem> gameItems = GameItemManager.getInstance().getGameItemMap(dk, null, autoKeys);
            if (gameItems == null || gameItems.size() == 0) return;

            for (MyGiftInfo g : gifts) {

                String idS = String.valueOf(g.giftId);
                GameItem gameItem = gameItems.get(idS);
                if (gameItem != null) {
                    // 暂时只针对时间变更
                    if (gameItem.getBooleanValue("timeChanged")) {
                        // 领取时间是提前30分钟的时间
                        long giftTime = gameItem.getLongValue("getStarttime") - HALF_HOUR_TIME;
                        // The stored time is 30 minutes before the server start. For example, a
                        // getStarttime of 1,000,000,000 gives 998,200,000.
                        mNetGameNotificationDAO.updateGiftTime(g.giftId, giftTime, 0);
                    }

                    // Recorded for every gift found in the response, whether or not its time
                    // changed.
                    DemoStatistics.record("noti_receive`yd_lbfh`" + idS + "`");// 网游预约礼包通知接收

                }
            }// end for.

            // Re-armed once, after all time updates, since any of them may change the next record.
            resetAlarms(mContext);

        }

        /**
         * Errors leave records and alarms as they are.
         */
        @Override
        public void onRequestError(DataKey dk) {
        }
    }


    // ===================================================================
    // Fetch Notification function
    // ===================================================================

    /**
     * <p>直接从网络获取礼包通知</p>
     *
     * @param rid record id by notification.
     */
    public void fetchNotificationMsg(int rid) {
        NetGameNotificationInfo info = mNetGameNotificationDAO.findById(rid);
        if (null != info) {

            String giftId = String.valueOf(info.targetId);
            // Adds back the 30 minutes subtracted when the time was stored. A stored 998,200,000
            // is sent as 1,000,000,000.
            String startTime = String.valueOf(info.getGiftTime + HALF_HOUR_TIME);

            mFetchGiftListener = new FetchNotificationListener(info);
            GiftHttpDataHelper.checkBookedGameGifts(new String[]{giftId}, new String[]{startTime}, mFetchGiftListener);
        }

    }

    class FetchNotificationListener implements GameItemManager.GameItemListener {

        NetGameNotificationInfo notification;

        FetchNotificationListener(NetGameNotificationInfo info) {
            this.notification = info;
        }

        @Override
        public void onDataUpdate(DataKey dk) {
        }

        @Override
        public void onRequestComplete(DataKey dk) {

            String[] autoKeys = BusinessConst.keysOf("op.ka.msg.listByKaIds");
            Map<String, GameItem> gameItems = GameItemManager.getInstance().getGameItemMap(dk, null, autoKeys);
            if (gameItems == null || gameItems.size() == 0) return;

            // Only this notification's own gift id is looked up. If the response lacks it, nothing
            // changes.
            GameItem item = gameItems.get(String.valueOf(notification.targetId));
            if (null != item) {
                String msgTitle = item.getStringValue("msg:title");
                String msgBody = item.getStringValue("msg:body");

                // 有内容则更新，无内容则删除，而且需要重新设置闹钟
                if (msgTitle != null && msgTitle.length() > 0 && msgBody != null && msgBody.length() > 0) {
                    // Updating text keeps the time, so alarms are not re-armed. Deleting may
                    // remove the armed record, so that branch calls resetAlarms.
                    notification.title = msgTitle;
                    notification.content = msgBody;
                    // update
                    mNetGameNotificationDAO.updateById(notification);
                } else {
                    mNetGameNotificationDAO.deleteById(notification.recordId);
                    resetAlarms(mContext);
                }
            }

        }

        // 请求出错
        @Override
        public void onRequestError(DataKey dk) {
        }
    }

}
