package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.myGameAd.MyGameAdLocalDataHelper;
import cn.brivovia.standin.ApiStandIn;

/**
 * Server push notices. After the first day the start-up refresh starts NotificationsPushService,
 * whose hourly alarm posts the installed games to /tclient/getnoticelist.html; the notices are
 * stored, the game notice (type 1) is shown, pointing at the my-games update page, and the ad
 * update (type 10) is kept until its ad is saved, and never shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class PushNoticeTest {

	/**
	 * The hourly push alarm's action, also used by PushNoticeRulesTest.
	 */
	static final String PUSH = "cn.brivovia.gamemanagerhd.notifications.push";

	@Test
	public void theHourlyAlarmFetchesStoresAndShowsTheNotices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without backdating the first start, the service is still in its first-day wait and never
		// starts.
		inUseForTwoDays();
		AppHarness.installGame("com.example.game01", "Sky Racer", 1);
		AppHarness.start(null);
		final ApiStandIn server = AppHarness.server();

		// The refresh announces the start; NotificationsBroadcast starts the service.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return PushNotices.deliverStarts() > 0;
			}
		}, 20000);
		ShadowAlarmManager.ScheduledAlarm hourly = PushNotices.alarm(PUSH);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, hourly.type);
		// 3600000 ms is one hour, on an elapsed-realtime wakeup alarm.
		assertEquals(3600000L, hourly.interval);

		PushNotices.fire(hourly);
		final BrivoViaClientApplication client = BrivoViaClientApplication.getInstance();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// both kept, in msgId order; the ad notice only until the ad it names is saved
				return client.getDbManager().hasMessage(9001) && (client.getDbManager().hasMessage(9010)
						|| !MyGameAdLocalDataHelper.getMyGameAds(5).isEmpty());
			}
		}, 20000);
		String query = server.bodies.get("/tclient/getnoticelist.html").get(0);
		// The game list goes as a JSON string inside the body, hence escaped quotes: \\\" in
		// source is \" in the body.
		assertTrue(query, query.contains("{\\\"pkgName\\\":\\\"com.example.game01\\\",\\\"versionCode\\\":1"));
		// Only the game notice is posted; the two other notice ids stay empty.
		assertNull(PushNotices.shown(1008611));
		assertNull(PushNotices.shown(1008612));

		// 1008613 is the game notice's id; its tap opens the my-games update page.
		Notification notice = PushNotices.shown(1008613);
		assertEquals("Weekend event", notice.tickerText);
		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals("module=apppage&src=tab&name=download&target=update", tap.getStringExtra("notifications_targert_location"));
		assertNotNull(tap.getComponent());
	}

	/** The client was first started two days ago, past the push service's first-day wait. */
	static void inUseForTwoDays() {
		// 2 * 86400000 ms puts the first start 48 hours back.
		RuntimeEnvironment.getApplication().getSharedPreferences("Pref_NotificationsPushService", 0).edit()
				.putLong("pre_key_client_start_up_fisrt_time", System.currentTimeMillis() - 2 * 86400000L).commit();
	}
}
