package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.standin.ApiStandIn;

/**
 * BackgroundService is started and bound by the Application; a download goes on to its end
 * after the main screen has closed; and the service's Messenger relays its events to the bound
 * client (here 29, the first switch to mobile data, which shows NetStateChangedDialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class BackgroundServiceTest {

	@Test
	public void startedBoundAndDownloadingAfterTheUiHasGone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		// Both prefs are switched off so that neither an install step nor an extra alert gets in
		// the way of the states checked below.
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).putBoolean("none_wifi_alert", false).commit();
		MainActivity main = AppHarness.start(null);

		boolean started = false;
		// Other services may be in the started list too, so any entry whose component is
		// BackgroundService counts.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			started |= intent.getComponent() != null && BackgroundService.class.getName().equals(intent.getComponent().getClassName());
		}
		assertTrue(started);
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(BackgroundServiceConnection.getInstance(app)));
		assertTrue(BackgroundService.isRunning());
		assertTrue(BackgroundService.isClientConnected());

		// A download that is half way when the main screen closes still finishes.
		final ApiStandIn server = AppHarness.server();
		// The gate holds the package transfer open, keeping the download half way while the main
		// screen is destroyed. It is opened in finally so a failing assertion never leaves the
		// server thread blocked.
		CountDownLatch gate = new CountDownLatch(1);
		server.packageGate = gate;
		try {
			Button button = DownloadDevice.gameButton(main, "Sky Racer", "下载");
			button.performClick();
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Pending service starts are delivered on each poll, so the click's start
					// reaches the service.
					AppHarness.deliverServiceStarts();
					return server.requests.contains("/files/apk/com.example.game01.apk");
				}
			}, 20000);
			// The person leaves: the system pauses, stops and destroys the main screen.
			Instrumentation system = new Instrumentation();
			system.callActivityOnPause(main);
			system.callActivityOnStop(main);
			system.callActivityOnDestroy(main);
			// This shows the destroy went through before the gate opens.
			assertFalse(MainActivity.appRunning);
		} finally {
			// The gate is cleared before the countdown so later requests are not held.
			server.packageGate = null;
			gate.countDown();
		}
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DownloadDevice.recordState(1001, "com.example.game01") == DownloadRecord.STATE_COMPLETE
						&& DownloadDevice.notification("Sky Racer下载完成") != null;
			}
		}, 30000);

		// The first switch to mobile data: the service tells its client, which asks the user.
		DownloadDevice.changeNetwork(ConnectivityManager.TYPE_MOBILE);
		final Dialog[] dialog = new Dialog[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog[0] = ShadowDialog.getLatestDialog();
				return dialog[0] instanceof NetStateChangedDialog && dialog[0].isShowing();
			}
		}, 10000);
		AppHarness.screenshot(dialog[0].getWindow().getDecorView(), "netstate-dialog");
		dialog[0].findViewById(R.id.btn_wifi_reconnect).performClick();
		assertFalse(dialog[0].isShowing());
		// The reconnect button is expected to close the dialog and open the system's wireless
		// settings.
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
	}
}
