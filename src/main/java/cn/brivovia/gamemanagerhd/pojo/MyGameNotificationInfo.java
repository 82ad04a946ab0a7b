package cn.brivovia.gamemanagerhd.pojo;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;

/**
 * 推送通知: one message of the notice list (getnoticelist), scheduled by PushNoticeManager and kept
 * in notifications_tb by NotificationDao2 (code, type, title, content, show_time, url, status,
 * valid_start, valid_end, show_start, show_end). Type 9 is a booked-news item, type 10 an ad update
 * for the my-game page.
 */
public class MyGameNotificationInfo {

	public int id; // msgId, column code
	public int type; // typeId
	public String title;
	public String summary; // column content
	public String targetLocation; // action link, column url
	/**
	 * 0: waiting for displayTime, 1: shown, 2: dropped; column status.
	 */
	public int displayState;
	public long displayTime; // column show_time
	public long validStartTime; // ms
	public long validEndTime; // ms
	public String showStartTime; // "HH:mm:ss" within each day
	public String showEndTime;

	/**
	 * Read-side names of the stored columns, set by NotificationDao2 when a row is read: the link
	 * (url) as jumpUrl and actionParams, the ad image (content) as imageUrl, valid_end as expireDate,
	 * valid_start as time.
	 */
	public String jumpUrl;
	public String actionParams;
	public String imageUrl;
	public long expireDate;
	public long time;

	/**
	 * Only the stored columns are set here. jumpUrl, actionParams, imageUrl, expireDate and time
	 * keep their defaults of null or 0 until NotificationDao2 fills them.
	 */
	public MyGameNotificationInfo(int id, int type, String title, String summary, long displayTime,
			String targetLocation, int displayState, long validStartTime, long validEndTime,
			String showStartTime, String showEndTime) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.summary = summary;
		this.displayTime = displayTime;
		this.targetLocation = targetLocation;
		this.displayState = displayState;
		this.validStartTime = validStartTime;
		this.validEndTime = validEndTime;
		this.showStartTime = showStartTime;
		this.showEndTime = showEndTime;
	}

	/**
	 * A message whose valid period is already over is not worth keeping.
	 */
	public static boolean isInvalid(MyGameNotificationInfo info) {
		// A null info also counts as invalid. A validEndTime equal to the current time still
		// counts as valid, because the comparison is strict.
		return info == null || info.validEndTime < System.currentTimeMillis();
	}

	/**
	 * True for a game-daily news message while the user has booked news turned off.
	 */
	public static boolean isGameDailyOff(MyGameNotificationInfo info) {
		// Only messages whose link contains type=game_daily depend on the setting. A null link
		// never does.
		if (info.targetLocation == null || !info.targetLocation.contains("type=game_daily")) {
			return false;
		}
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The resource default applies until a value has been stored for pref_book_news.
		return !SettingHelper.getBoolean("pref_book_news",
				app.getResources().getBoolean(R.bool.setting_book_news_default));
	}
}
