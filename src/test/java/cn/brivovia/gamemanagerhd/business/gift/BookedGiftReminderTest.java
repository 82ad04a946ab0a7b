/*
 * Books a gift through the UI and checks the reminder alarms this leaves. It then fires those
 * alarms by hand through NetGameNotifications, following the reminder from its text fetch, to the
 * shown notification, to the detail the notification opens. bookGift503 and idle are package-level
 * helpers that BookedGiftTimeTest reuses. SHOW and FETCH are the alarm actions both tests look up.
 * Each test first gives the telephony manager a device id.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.service.NetGameNotifications;

/**
 * Reserving a gift sets the alarms for its reminder; before its time the reminder's text is
 * fetched, at its time the notification shows, and tapping it opens the gift's detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class BookedGiftReminderTest {

	/**
	 * Actions used to pick the app's alarms out of NetGameNotifications.alarms: SHOW displays the
	 * reminder, FETCH loads its text beforehand.
	 */
	static final String SHOW = "cn.brivovia.gamemanager.notifications.showNetGameNotification";
	static final String FETCH = "cn.brivovia.gamemanager.notifications.readyGetGiftNotification";

	@Before
	public void giveDeviceAnImei() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Set before anything starts, so the app finds a device id when it asks TelephonyManager.
		shadowOf(tm).setDeviceId("860000000000001");
	}

	/** Runs the main looper a second, for the callbacks the app posts to it. */
	static void idle() {
		// The condition ignores app state and only turns true once a second of wall time has
		// passed, so waitFor returns after about a second whatever the app does.
		final long end = System.currentTimeMillis() + 1000;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, 3000);
	}

	/** Books gift 503 in its detail dialog, as a person does, and closes the dialogs. */
	static MainActivity bookGift503() throws Exception {
		// Starts MainActivity with an alink that opens gift 503 of game 1013 in its detail dialog.
		final MainActivity main = AppHarness.start("module=detail&src=gift&gid=1013&sceneid=503");
		final DialogFragment[] detail = new DialogFragment[1];
		// Waits until the detail fragment has a view with an enabled get button. The fragment is
		// kept in detail[0] because the anonymous Callable can only write to an array element.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment f = main.getFragmentManager().findFragmentByTag("GiftDetailFragment");
				detail[0] = (DialogFragment) f;
				return f != null && f.getView() != null && f.getView().findViewById(R.id.btn_get).isEnabled();
			}
		}, 30000);
		// The tap books the gift. Success means both a local record for 503 and a MessageBox
		// dialog showing.
		detail[0].getView().findViewById(R.id.btn_get).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L) != null
						&& main.getFragmentManager().findFragmentByTag("MessageBox") != null;
			}
		}, 30000);
		((DialogFragment) main.getFragmentManager().findFragmentByTag("MessageBox")).dismiss();
		// Both dialogs are dismissed so that later fragment lookups start from the bare activity.
		detail[0].dismiss();
		return main;
	}

	@Test
	public void aReservedGiftRemindsAtItsTimeAndTheTapOpensIt() throws Exception {
		final MainActivity main = bookGift503();
		// Booking must have sent the syncNetGameGift action, as deliverStarts reports it.
		assertTrue(NetGameNotifications.deliverStarts().contains("cn.brivovia.gamemanager.notifications.syncNetGameGift"));
		long getTime = GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L).getGiftTime;
		List<ShadowAlarmManager.ScheduledAlarm> show = NetGameNotifications.alarms(SHOW);
		assertEquals(1, show.size());
		// The show alarm fires exactly at the stored get time.
		assertEquals(getTime, show.get(0).triggerAtTime);
		List<ShadowAlarmManager.ScheduledAlarm> fetch = NetGameNotifications.alarms(FETCH);
		assertEquals(1, fetch.size());
		// The fetch alarm must fall within the ten minutes before the get time. For get time T, a
		// trigger at T - 300000 passes, while T itself or T - 600001 fail.
		assertTrue(fetch.get(0).triggerAtTime < getTime && fetch.get(0).triggerAtTime >= getTime - 600000L);

		// Up to ten minutes before, the reminder's text comes from the server; at its time it shows.
		final int before = AppHarness.server().requests.size();
		// Only requests logged after the saved index count, so the booking's own traffic cannot
		// satisfy the wait for listByKaIds.
		NetGameNotifications.fire(fetch.get(0));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return AppHarness.server().requests.subList(before, AppHarness.server().requests.size()).contains("/api/op.ka.msg.listByKaIds");
			}
		}, 30000);
		// Gives the fetched text time to be stored before the show alarm fires.
		idle();
		NetGameNotifications.fire(NetGameNotifications.alarms(SHOW).get(0));
		Notification reminder = null;
		// If several notifications carry the gift's title, the last one wins.
		for (Notification n : NetGameNotifications.shown()) {
			if ("Zombie Siege beta pack".equals(NetGameNotifications.title(n))) {
				reminder = n;
			}
		}
		assertTrue(reminder != null);
		assertEquals("Ammo x100", NetGameNotifications.text(reminder));

		// The tap reaches NotifyReceiver, which brings MainActivity forward with the gift's alink.
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(reminder.contentIntent).getSavedIntent());
		// Lets the receiver handle the tap broadcast before the started activity is read.
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// Hands the intent to the running MainActivity through onNewIntent, the path a reused
		// activity takes.
		new Instrumentation().callActivityOnNewIntent(main, started);
		// Passes once a visible detail fragment shows the game's name.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment f = main.getFragmentManager().findFragmentByTag("GiftDetailFragment");
				return f != null && f.isVisible() && AppHarness.findText(f.getView(), "Zombie Siege") != null;
			}
		}, 30000);
	}
}
