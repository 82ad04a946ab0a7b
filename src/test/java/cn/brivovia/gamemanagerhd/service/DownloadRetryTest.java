/*
 * Forces a download to fail by making the server refuse one package, then retries it. The test
 * waits for three things to hold at once: the failure notification, a paused record and a reset
 * button. It then restores the package and presses the notification's retry button until the
 * record completes. The server's missingPackages set is the only lever, changed once before the
 * click and once after the failure.
 */
package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.standin.ApiStandIn;

/**
 * A download the server fails shows "下载失败" with a retry button and is kept paused; the
 * retry downloads it once the server has it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class DownloadRetryTest {

	@Test
	public void failedDownloadIsRetriedFromTheNotification() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).commit();
		MainActivity main = AppHarness.start(null);
		ApiStandIn server = AppHarness.server();
		// Added before the click, so the first request for this package already fails.
		server.missingPackages.add("com.example.game04.apk");
		final Button button = DownloadDevice.gameButton(main, "Star Defender", "下载");
		button.performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Pending service starts are delivered on every poll so the download work keeps
				// moving between checks; state 2 is the kept, paused record.
				AppHarness.deliverServiceStarts();
				return DownloadDevice.notification("Star Defender下载失败") != null
						&& DownloadDevice.recordState(1004, "com.example.game04") == 2 && "下载".contentEquals(button.getText());
			}
		}, 20000);

		// Removed before the retry click; left in place, the retry would fail the same way.
		server.missingPackages.remove("com.example.game04.apk");
		DownloadDevice.clickNotificationButton(DownloadDevice.notification("Star Defender下载失败"), "重试");
		// State 3 is the same completed state DownloadGameTest waits for.
		assertEquals(3, DownloadDevice.waitForRecord(1004, "com.example.game04", 3, button, "安装").state);
	}
}
