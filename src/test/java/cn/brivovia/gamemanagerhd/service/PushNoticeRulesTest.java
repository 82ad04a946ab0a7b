/*
 * Adds two notices to the server's catalogue and drives the push service by hand: deliver its
 * start, fire the hourly alarm, wait for the database. A type-3 notice with a late window must
 * first be held and later posted under 1008611 by its own showNotification alarm. Once
 * notifications are switched off in preferences, a type-9 notice still posts under 1008612 while
 * the others stay absent. The added notices are removed in finally.
 */
package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * The push notices' rules: a notice whose window is later today waits for its own alarm; with notices switched
 * off only the my-games notice (type 9) is shown; the ad update (type 10) never is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class PushNoticeRulesTest {

	@Test
	public void windowsTheSwitchAndTypes9And10() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Backdates the first start so the push service is past its first-day wait and the
		// start-up refresh starts it.
		PushNoticeTest.inUseForTwoDays();
		AppHarness.installGame("com.example.game01", "Sky Racer", 1);
		AppHarness.start(null);
		JsonArray notices = AppHarness.server().catalogue().getAsJsonArray("notices");
		// The window sits one second long at the very end of the day, so it still lies ahead when
		// the first push runs.
		JsonObject evening = notice(9020, 3, "Tonight");
		evening.addProperty("showStartTime", "23:59:58");
		evening.addProperty("showEndTime", "23:59:59");
		JsonObject mine = notice(9009, 9, "Your game");
		try {
			notices.add(evening);
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// True once at least one start of the push service has been delivered, which
					// creates the service and its hourly alarm.
					return PushNotices.deliverStarts() > 0;
				}
			}, 20000);
			PushNotices.fire(PushNotices.alarm(PushNoticeTest.PUSH));
			waitForStored(9020);
			// 1008613 comes from a notice already in the catalogue; 1008611, which later carries
			// Tonight, is absent while its window is still ahead.
			assertNotNull(PushNotices.shown(1008613));
			assertNull(PushNotices.shown(1008611));

			// The evening notice waits for its alarm, within ten minutes of its window's start.
			ShadowAlarmManager.ScheduledAlarm later = PushNotices.alarm("cn.brivovia.gamemanagerhd.notifications.showNotification");
			assertEquals(AlarmManager.RTC_WAKEUP, later.type);
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, 23);
			start.set(Calendar.MINUTE, 59);
			start.set(Calendar.SECOND, 58);
			start.set(Calendar.MILLISECOND, 0);
			// The window starts today at 23:59:58.000; the trigger must not come before that and
			// must fall within 600000 ms, which is ten minutes.
			assertTrue(later.triggerAtTime >= start.getTimeInMillis() && later.triggerAtTime < start.getTimeInMillis() + 600000);
			PushNotices.fire(later);
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return PushNotices.shown(1008611) != null;
				}
			}, 10000);
			assertEquals("Tonight", PushNotices.shown(1008611).tickerText);

			// Switched off: only the my-games notice shows; the ad update never does.
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			// cancelAll before the switch clears earlier posts, so the null checks at the end
			// speak only of what is posted after notifications are turned off.
			app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).edit()
					.putBoolean("pref_receive_notifications", false).commit();
			notices.add(mine);
			PushNotices.fire(PushNotices.alarm(PushNoticeTest.PUSH));
			waitForStored(9009);
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return PushNotices.shown(1008612) != null;
				}
			}, 10000);
			assertEquals("Your game", PushNotices.shown(1008612).tickerText);
			// The notice shown before the switch does not come back, and neither does the evening
			// one.
			assertNull(PushNotices.shown(1008613));
			assertNull(PushNotices.shown(1008611));
		} finally {
			// Runs even if an assertion fails, so later reads of the catalogue see it without
			// these two notices.
			notices.remove(evening);
			notices.remove(mine);
		}
	}

	/**
	 * Sets only the fields these checks need: the summary is the title plus a full stop, and the
	 * target is game 1001's detail.
	 */
	private static JsonObject notice(int id, int type, String title) {
		JsonObject n = new JsonObject();
		n.addProperty("msgId", id);
		n.addProperty("typeId", type);
		n.addProperty("title", title);
		n.addProperty("summary", title + ".");
		n.addProperty("targetLocation", "module=detail&src=game&gid=1001");
		return n;
	}

	/**
	 * Polls the app database for up to 20000 ms until msgId is stored; notification checks come
	 * only after this.
	 */
	private static void waitForStored(final int msgId) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return BrivoViaClientApplication.getInstance().getDbManager().hasMessage(msgId);
			}
		}, 20000);
	}
}
