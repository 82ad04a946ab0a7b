/*
 * Follows game 1020 from its gift detail dialog, checks that My Games → followed shows its news,
 * then sends the start broadcast and fires the alarms through NetGameNotifications to turn server
 * events into notifications, and finally unfollows from the dialog again. Every step shares the
 * InterestedGameManager instance and the one activity, so following must come first and
 * unfollowing last. The before-method gives the device an IMEI, and answerAlert and titles serve
 * the checks in between.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.service.NetGameNotifications;

/**
 * Following a game from the gift detail dialog puts it under My Games → followed, with its
 * latest news; the periodic check then turns the server's events for it into notifications; and
 * the dialog unfollows it again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class FollowGameTest {

	/**
	 * Runs before each test, so the device has an IMEI before the activity starts.
	 */
	@Before
	public void giveDeviceAnImei() {
		GiftTests.giveDeviceAnImei();
	}

	/**
	 * Clicks the given button of the newest alert, then waits through GiftTests.idle so the
	 * click's work can run before the next check.
	 */
	private static void answerAlert(int button) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
		GiftTests.idle(300);
	}

	/**
	 * Gathers the titles of the shown notifications, so a check can find one title without
	 * depending on their order.
	 */
	private static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Notification n : NetGameNotifications.shown()) {
			titles.add(NetGameNotifications.title(n));
		}
		return titles;
	}

	@Test
	public void aFollowedGameIsListedAndItsEventsBecomeNotifications() throws Exception {
		final MainActivity main = AppHarness.start("module=detail&src=gift&gid=1020&sceneid=502");
		final DialogFragment detail = GiftDetailTest.waitForButton(main, "领取");
		// The game's name is awaited on its own after the button appears, before following.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(detail.getView(), "Legend Online") != null;
			}
		}, 30000);
		detail.getView().findViewById(R.id.btn_follow).performClick();
		// The follow is already recorded at the click, before the alert that comes after it is
		// answered.
		assertTrue(InterestedGameManager.getInstance().isFollowingId(1020));
		answerAlert(DialogInterface.BUTTON_POSITIVE);
		detail.dismiss();

		ActionDispatcher.getInstance().startPage(main, "module=apppage&src=tab&name=download");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The tab is looked up on each poll because the download page builds it only after
				// startPage.
				View tab = main.findViewById(R.id.tab_my_followed);
				return tab != null && tab.isShown();
			}
		}, 30000);
		main.findViewById(R.id.tab_my_followed).performClick();
		final View root = main.getWindow().getDecorView();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// "Beta schedule" is a news line of the followed game; seeing it shows that the
				// followed list has loaded its news.
				return AppHarness.findText(root, "Beta schedule") != null;
			}
		}, 30000);
		assertTrue(AppHarness.findText(root, "Legend Online") != null);
		AppHarness.screenshot(main, "followed");

		// The app's start broadcast arms the 10-minute check; its alarm asks the server about the
		// followed games and shows what it answers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.brivovia.gamemanagerhd.notifications.push.start.service"));
		GiftTests.idle(300);
		assertTrue(NetGameNotifications.deliverStarts().contains("cn.brivovia.gamemanager.notifications.startCheckGameEvents"));
		// Exactly one gift-check alarm is expected, so arming it twice would fail here.
		assertEquals(1, NetGameNotifications.alarms("cn.brivovia.gamemanager.notifications.intersetedGameGift").size());
		// Fires the alarm's intent straight away instead of waiting ten minutes.
		NetGameNotifications.fire(NetGameNotifications.alarms("cn.brivovia.gamemanager.notifications.intersetedGameGift").get(0));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// At least two notifications, since the check can show more than the one looked
				// for below.
				return NetGameNotifications.shown().size() >= 2;
			}
		}, 30000);
		assertTrue(titles().contains("Legend Online: Legend Online new-player pack"));

		// The game's coming beta is kept and its reminder alarm set; at its time it shows.
		assertTrue(NetGameNotifications.deliverStarts().contains("cn.brivovia.gamemanager.notifications.restoreNetGameNotification"));
		// The kept beta must set exactly one reminder, and its time must still be ahead.
		List<ShadowAlarmManager.ScheduledAlarm> reminders = NetGameNotifications.alarms("cn.brivovia.gamemanager.notifications.showNetGameNotification");
		assertEquals(1, reminders.size());
		assertTrue(reminders.get(0).triggerAtTime > System.currentTimeMillis());
		// Firing the reminder at once shows the beta notification without waiting for its time.
		NetGameNotifications.fire(reminders.get(0));
		assertTrue(titles().contains("Legend Online: Open beta"));

		// Unfollowing from the dialog asks first, then takes the game off the list.
		ActionDispatcher.getInstance().startPage(main, "module=detail&src=gift&gid=1020&sceneid=502");
		DialogFragment again = GiftDetailTest.waitForButton(main, "领取");
		// The same follow button now unfollows; unlike following, the change is made only after
		// the alert is confirmed.
		again.getView().findViewById(R.id.btn_follow).performClick();
		answerAlert(DialogInterface.BUTTON_POSITIVE);
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1020));
		// The followed list updates on its own, and the game's news line disappears from it.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Beta schedule") == null;
			}
		}, 30000);
	}
}
