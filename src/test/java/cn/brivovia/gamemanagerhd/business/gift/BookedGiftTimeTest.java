/*
 * Follows a booked gift through a server-side change of its get time and then a cancellation,
 * reusing BookedGiftReminderTest's booking helper and alarm actions. deliverStarts is called once
 * after booking with its result discarded, so the later check looks at what the connectivity
 * change started. The test then moves the time on the server, broadcasts a connectivity change,
 * and waits for the show alarm to be rescheduled.
 */
package cn.brivovia.gamemanagerhd.business.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import cn.brivovia.gamemanagerhd.service.NetGameNotifications;

/**
 * When the network returns, a booked gift whose get time the server moved gets its reminder
 * moved (to half an hour before the new time); a cancelled booking reminds no more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class BookedGiftTimeTest {

	@Before
	public void giveDeviceAnImei() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
	}

	@Test
	public void aMovedGetTimeMovesTheReminderAndACancelledBookingRemindsNoMore() throws Exception {
		BookedGiftReminderTest.bookGift503();
		NetGameNotifications.deliverStarts();
		final long getTime = GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L).getGiftTime;
		assertEquals(getTime, NetGameNotifications.alarms(BookedGiftReminderTest.SHOW).get(0).triggerAtTime);

		// Moves gift 503's get time one hour (3600000 ms) later on the server only; the app learns
		// of it when it checks again.
		AppHarness.server().moveGiftTime(503, 3600000L);
		// The connectivity broadcast is what prompts the app to recheck booked gift times.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		BookedGiftReminderTest.idle();
		assertTrue(NetGameNotifications.deliverStarts().contains("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime"));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<ShadowAlarmManager.ScheduledAlarm> show = NetGameNotifications.alarms(BookedGiftReminderTest.SHOW);
				// The expected trigger is the new time minus 30 minutes: getTime + 3600000 -
				// 1800000, which is half an hour after the old time.
				return show.size() == 1 && show.get(0).triggerAtTime == getTime + 3600000L - 1800000L;
			}
		}, 30000);

		// Cancelling the booking drops its reminder: the alarm, if it still fires, shows nothing.
		int shown = NetGameNotifications.shown().size();
		// Deleting the booking must send syncNetGameGift again.
		GiftLocalDataHelper.getInstance().deleteBookedGift(GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L));
		assertTrue(NetGameNotifications.deliverStarts().contains("cn.brivovia.gamemanager.notifications.syncNetGameGift"));
		// Every show alarm still scheduled is fired. The shown count must stay the same, whether
		// the alarm was cancelled or fires with nothing to show.
		for (ShadowAlarmManager.ScheduledAlarm alarm : NetGameNotifications.alarms(BookedGiftReminderTest.SHOW)) {
			NetGameNotifications.fire(alarm);
		}
		assertEquals(shown, NetGameNotifications.shown().size());
	}
}
