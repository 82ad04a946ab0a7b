package cn.brivovia.gamemanagerhd.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.UserGuideActivity;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.service.push.PushNoticeManager;

/**
 * A tap on a push notice reaches NotifyReceiver, which hands the notice's alink on as the
 * request of UserGuideActivity while the start-up init is still running, and of MainActivity
 * once it has finished (the detail page opens). A broadcast without the right "core" is ignored,
 * and so is a download notification's tap while the main screen is in front.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = { AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class })
public class NotifyReceiverTest {

	@Test
	public void aNoticeTapOpensItsPageThroughTheRightActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The alink opens the detail page of game 1001, whose name the detail fragment is later
		// waited for.
		PushNoticeManager.getInstance().showNotification(new MyGameNotificationInfo(9030, 3, "Sky Racer news",
				"New track.", 0, "module=detail&src=game&gid=1001", 1, 1, Long.MAX_VALUE, "", ""));
		// Only this notice is expected to be active at this point.
		Notification notice = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0]
				.getNotification();

		// Before the init has finished the tap goes through the splash.
		Intent early = tap(notice);
		assertEquals(UserGuideActivity.class.getName(), early.getComponent().getClassName());
		assertEquals("request_handle_notification", early.getStringExtra("request"));
		assertArrayEquals(new String[] { "Sky Racer news", "module=detail&src=game&gid=1001" },
				early.getStringArrayExtra("request_param"));

		// Not ours: ignored.
		app.sendBroadcast(new Intent(app, NotifyReceiver.class).putExtra("core", "x")
				.setAction("cn.brivovia.gamemanagerhd.notifications.push_notification_on_bar"));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity also removes the entry, so each check sees only what the latest
		// tap started.
		assertNull(shadowOf(app).getNextStartedActivity());

		final MainActivity main = AppHarness.start(null);
		Intent late = tap(notice);
		assertEquals(MainActivity.class.getName(), late.getComponent().getClassName());
		assertEquals("request_handle_notification", late.getStringExtra("request"));
		// onNewIntent is protected, so it is called by reflection. The captured Intent is not
		// delivered to the running activity by itself.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, late));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment detail = main.getFragmentManager().findFragmentByTag("GameDetailFragment");
				return detail != null && detail.getView() != null
						&& AppHarness.findText(detail.getView(), "Sky Racer") != null;
			}
		}, 20000);

		// A download notification's tap while the main screen is in front changes nothing.
		BrivoViaClientApplication.getInstance().getNotifyIntent().send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Taps the notification: its PendingIntent's broadcast; returns the activity that started. */
	private static Intent tap(Notification notification) throws Exception {
		// contentIntent is the notification's tap target, and sending it fires the broadcast to
		// NotifyReceiver.
		notification.contentIntent.send();
		// The receiver runs on the main looper, so the looper is idled before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
