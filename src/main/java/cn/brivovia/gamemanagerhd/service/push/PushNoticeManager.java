/*
 * Turns pushed or stored messages into status-bar notifications, each shown now, at a later alarm
 * time, or dropped. saveNotifications parses a JSON array, and processStoredNotifications reloads
 * saved records; both go through dispatchNotification. That method has scheduleTime choose a
 * display state, then either sets an alarm or calls showNotification, and writes the result to the
 * database. Display goes through canDisplay, which applies the user switch and the optional 15-day
 * delay, and through getNotifyId, which picks one of a few fixed notification slots.
 */
package cn.brivovia.gamemanagerhd.service.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.UpgradeManager;
import cn.brivovia.gamemanagerhd.business.myGameAd.MyGameAdManager;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.service.NotificationsBroadcast;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.UserInfoBackupManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNoticeManager {
	
	/**
	 * Width of the random window after the daily show start time: 600,000 ms, or 60,000 ms when
	 * debug is on.
	 */
	private int displayIntervalMillis = 1000 * 60 * 10; // 时间点后10分钟内随机产生显示时间点。1000 * 60 * 10

	private DaoManager store;

	/**
	 * 1000*60*60*24*15 = 1,296,000,000 ms, which still fits in an int.
	 */
	private final int reachDateIntervalMillis = 1000 * 60 * 60 * 24 * 15; // 预装功能调用的检测间隔 15天
	private final String showTimeKey = "preloaded_interval_show_time";
	/**
	 * 是否接受游戏推荐通知栏
	 */

	private boolean receiveNotifications = true;

	/**
	 * Created lazily in getInstance, so the constructor's fields exist once per process.
	 */
	private static PushNoticeManager instance;

	private BrivoViaClientApplication app;

	//保存通知开始id 
	private int[] notifyIds = new int[]{1008611, 1008612, 1008613};

	//最近一次有显示的通知消息ID 
	private int lastNotifyId = -1;

	private NotificationManager notificationManager;

	/**
	 * Maps message id to the slot it was first shown in, so showing the same message again
	 * replaces its earlier notification.
	 */
	private Map<Integer, Integer> notifyIdMap = new HashMap<Integer, Integer>();

	
	private boolean debug = false;

	private void log(String log) {
		if (debug) {
			Log.d("PushNoticeManager", log);
		}
	}

	private PushNoticeManager() {
		app = BrivoViaClientApplication.getInstance();
		store = app.getDbManager();
		notificationManager = (NotificationManager) app.getSystemService(BrivoViaClientApplication.NOTIFICATION_SERVICE);
		if (debug) {
			displayIntervalMillis = 1000 * 60 * 1; // 1分钟
		}
	}

	public static PushNoticeManager getInstance() {
		synchronized (PushNoticeManager.class) {
			if (null == instance) {
				instance = new PushNoticeManager();
			}
		}
		return instance;
	}
	
	public void triggerAdsCheck() {
		MyGameAdManager.getInstance().checkTriggerHandleAdsIfNeed();
	}

	/**
	 * Same as showNotification, except the record is loaded from the database first; an unknown id
	 * does nothing.
	 */
	public void showNotificationById(int messageId) {
		MyGameNotificationInfo notificationInfo = store.findTask(messageId);
		if (notificationInfo!=null) {
			// Type 1 always opens the update page, whatever target came with it. Type 2 is shown
			// only while UpgradeManager reports an upgrade due, and any error there suppresses it.
			switch (notificationInfo.type) {
			case 1:
				if (!"module=apppage&src=tab&name=download&target=update".equals(notificationInfo.targetLocation)) {
					notificationInfo.targetLocation = "module=apppage&src=tab&name=download&target=update";
				}
				break;
			case 2:
				try {
					//先判断是否符合条件
					boolean isUpgradeDue = UpgradeManager.isUpgradeDue(app);
					if (!isUpgradeDue) {
						//没升级的必要
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				break;
			}
			displayNotification(notificationInfo);
		}
	}

	public void showNotification(MyGameNotificationInfo notificationInfo) {
		if (notificationInfo!=null) {
			switch (notificationInfo.type) {
			case 1:
				if (!"module=apppage&src=tab&name=download&target=update".equals(notificationInfo.targetLocation)) {
					notificationInfo.targetLocation = "module=apppage&src=tab&name=download&target=update";
				}
				break;
			case 2:
				try {
					//先判断是否符合条件
					boolean isUpgradeDue = UpgradeManager.isUpgradeDue(app);
					if (!isUpgradeDue) {
						//没升级的必要
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				break;
			}
			displayNotification(notificationInfo);
		}
	}

	/*
	 * 保存通知
	 */
	public void saveNotifications(JSONArray array) {
		// Set by any type 10 entry, so the ad refresh runs once after the whole batch, not once
		// per entry.
		boolean triggerFlag = false;
		for (int i = 0, n = array.length(); i < n; i++) {
			//构造对象
			MyGameNotificationInfo m = parseNotification(array, i);
			// Entries that failed to parse come back null and are skipped without stopping the
			// loop.
			if (m != null) {
				if (m.type==10) { // 广告更新
					triggerFlag = true;
				}
				//处理通知
				dispatchNotification(m);
			}
		}
		// 只在有新广告信息的时候触发
		if (triggerFlag) {
			MyGameAdManager.getInstance().triggerHandleAds();
		}
	}

	/*
	 * 处理已经保存了的通知
	 */
	public void processStoredNotifications() {
		// Each returned record is scheduled again from the current time, so stored items can be
		// shown, re-armed or discarded.
		List<MyGameNotificationInfo> notificationInfos = store.findTasks(0, null);
		if (notificationInfos != null && notificationInfos.size() > 0) {
			for (MyGameNotificationInfo m : notificationInfos) {
				dispatchNotification(m);
			}
		}
	}

	/**
	 * 显示通知，在判断时间可以显示之后
	 */
	private void displayNotification(MyGameNotificationInfo m) {
		if (!canDisplay(m))
			return;

		// The same offset makes requestCode differ for each message id; together with the matching
		// MIME type below, this keeps each message's PendingIntent separate, so
		// FLAG_UPDATE_CURRENT does not overwrite another message's extras.
		int requestCode = 1008611 + m.id;

		Intent intent = new Intent(app, NotifyReceiver.class);
		intent.putExtra("core", "a*cc*97*3ba*109*ver");
		intent.setAction("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar");
		intent.putExtra("notifications_targert_location", m.targetLocation);
		intent.putExtra("notifications_type", m.type);
		intent.putExtra("notifications_id", m.id);
		intent.putExtra("notifications_title", m.title);
		intent.setType("NotificationsIn" + requestCode);

		PendingIntent contentIntent = PendingIntent.getBroadcast(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		String tickerText = m.title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(R.drawable.icon, tickerText, when);
		RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.custom_push_notification);
		rv.setTextViewText(R.id.tvNotifTitle, tickerText);
		rv.setTextViewText(R.id.tvNotifText, m.summary);
		rv.setTextViewText(R.id.tvNotifTime, CommonUtil.formatTimeAmPm(new Date()));
		notification.contentView = rv;

		notification.contentIntent = contentIntent;
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		int notifyId = getNotifyId(m);
		notificationManager.notify(notifyId, notification);

		DemoStatistics.recordWithArgs("msg_display`" + m.id + "`" + m.type + "`");

		log("notification display : " + m.id + "--" + m.type + "`");
	}

	/*
	 * 判断通知是否可以显示
	 */
	private boolean canDisplay(MyGameNotificationInfo m) {

		// Read fresh on every call, so changes to the setting take effect without restarting. Type
		// 9 ignores the switch, and type 10 is never shown.
		receiveNotifications = SettingHelper.getBoolean("pref_receive_notifications", app.getResources().getBoolean(R.bool.setting_receiver_push_notify_default));

		if (m != null) {
			if (m.type==10) { // 广告更新不显示
				return false;
			} else if (!receiveNotifications && m.type!=9) { // 我的游戏通知不受开关限制
				return false;
			}
		} else {
			return false;
		}

		if (app.getResources().getBoolean(R.bool.preloaded_delay_notification_show)) {
			// 配置项preloaded_delay_notification_show开启时，需间隔15天后才显示
			if (!hasReachedInterval()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The first call stores the current time and returns false. Later calls return true only once
	 * more than 15 days have passed since that stored time. A missing, non-numeric or zero value
	 * resets the clock.
	 */
	private boolean hasReachedInterval() {
		UserInfoBackupManager manager = UserInfoBackupManager.getInstance();
		String timeStr = manager.get(showTimeKey);
		long showTime = 0;
		if (TextUtils.isEmpty(timeStr) || !TextUtils.isDigitsOnly(timeStr)) {
			manager.put(showTimeKey, String.valueOf(System.currentTimeMillis()));

			log("hasReachDateForPreloadedInvoke no reach date");
			return false;
		} else {
			showTime = Long.valueOf(timeStr);
			log(timeStr);
		}

		if (showTime == 0) {
			manager.put(showTimeKey, String.valueOf(System.currentTimeMillis()));
			log("hasReachDateForPreloadedInvoke no reach date");
			return false;
		} else {
			long current = System.currentTimeMillis();
			if ((current - showTime) > reachDateIntervalMillis) {
				log("hasReachDateForPreloadedInvoke has reach date");
				return true;
			} else {
				return false;
			}
		}
	}

	private int getNotifyId(MyGameNotificationInfo m) {
		int notifyId = 0;
		// Type 1 always uses the last slot. Other messages rotate between the first two: message A
		// gets notifyIds[0], B gets notifyIds[1], and C gets notifyIds[0] again, which replaces A
		// on the bar.
		if (m.type==1) {
			// 游戏大厅更新通知的ID使用最后一条id
			notifyId = notifyIds[notifyIds.length - 1];
		} else {
			// 有散列的情况下使用散列值
			if (notifyIdMap.containsKey(m.id)) {
				lastNotifyId = notifyId = notifyIdMap.get(m.id);
			} else {
				if (lastNotifyId != -1) {
					// The loop stops one short of the end, so the last slot is never picked here;
					// when it matches the second-to-last slot, it wraps back to index 0.
					for (int i = 0, n = notifyIds.length - 1; i < n; i++) {
						if (lastNotifyId == notifyIds[i]) {
							if (i == notifyIds.length - 2) {
								notifyId = lastNotifyId = notifyIds[0];
							} else {
								notifyId = lastNotifyId = notifyIds[i + 1];
							}
							break;
						}
					}
				} else {
					notifyId = lastNotifyId = notifyIds[0];
				}
				notifyId = lastNotifyId;
				notifyIdMap.put(m.id, notifyId);
			}
		}
		return notifyId;
	}

	/*
	 * 处理通知显示时间，传入的参数是当前Date，首先通过显示开始时间得到推送通知的一般显示时间，
	 * 再加上一个随机的时间段，得到最终推送通知的显示时间点
	 */
	private void scheduleTime(MyGameNotificationInfo m, Date date) {
		long currentTime = date.getTime();
		//如果当前时间不在推送时间段内，直接返回
		if (currentTime < m.validStartTime || currentTime > m.validEndTime) {
			m.displayState = 2;
			m.displayTime = -1;
			return;
		}

		//如果显示时间为空，直接显示
		if (m.showStartTime.equals("") || m.showEndTime.equals("")) {
			log("notification time is empty : " + m.id + " and show it immediately");
			m.displayState = 1;
			m.displayTime = 0;
			return;
		}

		Pair<Long, Long> displayPair = parseTimeRange(date, m.showStartTime, m.showEndTime);
		if (displayPair == null) {
			log("notification time is invalid : " + m.id + " and show it immediately");
			m.displayState = 1;
			m.displayTime = 0;
			return;
		}
		long displayStartTime = displayPair.first;
		long displayEndTime = displayPair.second;

		//如果当前时间恰好在最适宜显示时间内，则直接显示
		if ((currentTime >= displayStartTime) && (currentTime <= (displayStartTime + displayIntervalMillis))) {
			//随机出一个时间来显示，尽量错开默认显示时间
			long randomDisplayTime = displayStartTime + randomOffset(displayIntervalMillis);
			//如果随机的时间已经过了，当前就是最适合显示的时间
			if (currentTime > randomDisplayTime) {
				if (debug)
					log("到了最佳显示时间，立刻显示，id：" + m.id);
				m.displayState = 1;
				m.displayTime = 0;
			} else {
				log("还没到随机的显示时间：" + formatTime(randomDisplayTime) + ",id：" + m.id);
				m.displayState = 0;
				m.displayTime = randomDisplayTime;
			}
		} else if (currentTime > (displayStartTime + displayIntervalMillis) && (currentTime < displayEndTime)) { //已经过了最适宜显示时间，但是也没过期，当前就显示吧
			if (debug)
				log("当前时间大于通知显示时间后的十分钟，并且小于显示结束时间，该立即显示，id：" + m.id);
			m.displayState = 1;
		} else if (currentTime > displayEndTime) { //当前时间大于显示结束时间
			// Past today's window, the same start time tomorrow is tried. If start plus 10 minutes
			// would go past validEndTime, the random range shrinks to the time left, so the chosen
			// time stays before validEndTime.
			long nextDayStartTime = displayStartTime + 1000L * 60 * 60 * 24;
			if (nextDayStartTime < m.validEndTime) { //第二天还在推送时间段内，则第二天挑一个时间显示
				long randomDisplayTime = nextDayStartTime + randomOffset((nextDayStartTime + displayIntervalMillis) > m.validEndTime ? (int) (m.validEndTime - nextDayStartTime) : displayIntervalMillis);
				if (debug)
					log("第二天显示时间：" + formatTime(randomDisplayTime) + ", id：" + m.id);
				m.displayState = 0;
				m.displayTime = randomDisplayTime;
			} else { //第二天已经大于推送时间段，此次通知可以抛开
				m.displayState = 2;
				m.displayTime = -1;
			}
		} else if (currentTime < displayStartTime) {
			long randomDisplayTime = displayStartTime + randomOffset((displayIntervalMillis + (long) displayIntervalMillis) > m.validEndTime ? (int) (m.validEndTime - displayStartTime) : displayIntervalMillis);
			if (debug)
				log("还没到今天的显示时间，随机生成时间点：" + formatTime(randomDisplayTime) + ", id：" + m.id);
			m.displayState = 0;
			m.displayTime = randomDisplayTime;
		} else {
			m.displayState = 2;
			m.displayTime = -1;
		}

	}

	/*
	 * 解析当天的通知时间段
	 */
	private Pair<Long, Long> parseTimeRange(Date myDate, String dateString, String timeString) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

		Pair<Long, Long> displayDate = null;
		try {
			String day = sdf.format(myDate);
			long startTime = sdf2.parse(day + " " + dateString).getTime();
			long endTime = sdf2.parse(day + " " + timeString).getTime();
			displayDate = new Pair<Long, Long>(startTime, endTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return displayDate;
	}

	private MyGameNotificationInfo parseNotification(JSONArray array, int i) {

		MyGameNotificationInfo m = null;
		try {
			JSONObject obj = array.getJSONObject(i);
			int id = obj.getInt("msgId");
			int type = obj.getInt("typeId");
			// The receipt is recorded before title and the other fields are read, so it is logged
			// even when a later field is missing and parsing returns null.
			DemoStatistics.recordWithArgs("msg_receive", id, type);
			String title = obj.getString("title");
			String content = obj.getString("summary");
			String params = obj.getString("targetLocation");
			long startDate = 0, endDate = 0;
			String displayStartTime = "", displayEndTime = "";

			// Both valid times must be present for any schedule to be read; then both show times
			// are required too. Otherwise validStartTime stays 0, and dispatchNotification
			// discards the entry.
			if (obj.has("validStartTime") && obj.has("validEndTime")) {
				startDate = obj.getLong("validStartTime");
				endDate = obj.getLong("validEndTime");
				displayStartTime = obj.getString("showStartTime");
				displayEndTime = obj.getString("showEndTime");
			}

			m = new MyGameNotificationInfo(id, type, title, content, 0, params, 0, startDate, endDate, displayStartTime, displayEndTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return m;
	}

	private void dispatchNotification(MyGameNotificationInfo m) {
		// A validStartTime of 0 means no valid range was supplied. Such entries are neither shown
		// nor stored.
		if (m.validStartTime == 0) {
			log("notificationsInfo的valid_start字段值非法：" + m.id + " --> " + m.validStartTime);
			return;
		}

		//若是开关被关闭不用存储，以后再打开开关时不能再出现这条游戏推荐。
		if (MyGameNotificationInfo.isGameDailyOff(m)) {
			log("game_daily switch is off");
			return;
		}

		// Scheduling runs before the database write, so the stored record holds the state and time
		// chosen here.
		scheduleTime(m, new Date());
		switch (m.displayState) {
		case 0:
			scheduleAlarm(app, m.id, m.displayTime);
			break;
		case 1:
			PushNoticeManager.getInstance().showNotification(m);
			break;
		}

		if (store.hasMessage(m.id)) {
			//更新数据库
			if (m.displayState == 1) {
				store.setMessageStatus(m.id, 1);
			} else {
				store.updateTask(m);
			}
		} else {
			store.saveMessage(m); //第一次储存
		}

	}

	private int randomOffset(int bound) {
		Random random = new Random();
		// nextInt already returns 0 to bound-1, so the offset always lands inside the window. It
		// needs a positive bound.
		return Math.abs(random.nextInt(bound));
	}

	/*
	 * 把时间和id传入AlarmManager
	 */
	private void scheduleAlarm(Context context, int id, long time) {

		Intent intent = new Intent(context, NotificationsBroadcast.class);
		intent.setAction("cn.brivovia.gamemanagerhd.notifications.showNotification");
		intent.setClass(context, NotificationsBroadcast.class);
		// The type and the request code both come from the message id, so scheduling the same
		// message again gives an equal PendingIntent, and AlarmManager replaces its earlier alarm.
		intent.setType("NotificationsIn" + id);
		intent.putExtra("notifictionsCode", id);
		intent.putExtra("notifictionsTime", time);
		intent.putExtra("request", "notifictions_jump_to_page");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	/**
	 * Used only to build debug log text.
	 */
	private String formatTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		return sdf.format(time);
	}
}
