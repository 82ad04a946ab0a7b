package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.standin.ApiStandIn;

/**
 * A download over a slow link is paused and resumed from the game's button and from the
 * notification's buttons, and by the network going to mobile data ("Wi-Fi only") and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class DownloadControlTest {

	private static final String PKG = "com.example.game03";

	@Test
	public void pausesAndResumesFromButtonNotificationAndNetwork() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).commit();
		MainActivity main = AppHarness.start(null);
		ApiStandIn server = AppHarness.server();
		CountDownLatch gate = new CountDownLatch(1);
		server.packageGate = gate;
		try {
			Button button = DownloadDevice.gameButton(main, "Block Builder", "下载");
			button.performClick();
			waitFor(button, "暂停", 1, "Block Builder 等待下载");

			// pause from the notification, resume from the game's button
			DownloadDevice.clickNotificationButton(notification("Block Builder 等待下载"), "暂停");
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			button.performClick();
			waitFor(button, "暂停", -1, "Block Builder 等待下载");

			// pause from the game's button, resume from the notification
			button.performClick();
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			DownloadDevice.clickNotificationButton(notification("Block Builder 已暂停"), "继续");
			waitFor(button, "暂停", -1, "Block Builder 等待下载");

			// mobile data with "Wi-Fi only" pauses everything, Wi-Fi resumes it
			DownloadDevice.changeNetwork(ConnectivityManager.TYPE_MOBILE);
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			DownloadDevice.changeNetwork(ConnectivityManager.TYPE_WIFI);
			waitFor(button, "暂停", -1, null);
			AppHarness.screenshot(main, "c2-resumed");
		} finally {
			server.packageGate = null;
			gate.countDown();
		}
		Button button = DownloadDevice.gameButton(main, "Block Builder", "安装");
		assertEquals(3, DownloadDevice.waitForRecord(1003, PKG, 3, button, "安装").state);
	}

	/** The notification showing the ticker, once it is posted. */
	private static Notification notification(final String ticker) {
		final Notification[] n = new Notification[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				n[0] = DownloadDevice.notification(ticker);
				return n[0] != null;
			}
		}, 10000);
		assertNotNull(n[0]);
		return n[0];
	}

	/**
	 * Runs the app until the game's button shows the label, its record the state (any with -1)
	 * and, when given, a notification with the ticker is posted.
	 */
	private static void waitFor(final Button button, final String label, final int state, final String ticker) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AppHarness.deliverServiceStarts();
				int s = DownloadDevice.recordState(1003, PKG);
				return label.contentEquals(button.getText()) && (state < 0 || s == state)
						&& (ticker == null || DownloadDevice.notification(ticker) != null);
			}
		}, 20000);
	}
}
