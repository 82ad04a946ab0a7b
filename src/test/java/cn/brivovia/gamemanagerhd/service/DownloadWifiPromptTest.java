/*
 * Puts the device on mobile data and relies on the app's default "Wi-Fi only" setting, since the
 * test does not change it. The download click must then show a prompt fragment whose text contains
 * 非WiFi (non-Wi-Fi), with no DownloadRecord written yet. Only the prompt's confirm button starts
 * the download, which then completes as it does on Wi-Fi.
 */
package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * On a mobile network with "Wi-Fi only" on, a download asks first; confirming it downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class DownloadWifiPromptTest {

	@Test
	public void asksFirstOnMobileDataWithWifiOnly() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_MOBILE);
		MainActivity main = AppHarness.start(null);
		Button button = DownloadDevice.gameButton(main, "Dragon Quest Lite", "下载");
		button.performClick();
		Fragment prompt = DownloadDevice.prompt(main);
		assertTrue(((TextView) prompt.getView().findViewById(R.id.tv_content)).getText().toString().contains("非WiFi"));
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The null lookup proves the prompt comes before any record is written for game 1002.
		assertNull(app.getDbManager().findDownloadRecord(1002, "com.example.game02"));

		prompt.getView().findViewById(R.id.btn_confirm).performClick();
		// After confirming, the flow goes straight on to a state-3 record with the install label.
		DownloadDevice.waitForRecord(1002, "com.example.game02", 3, button, "安装");
	}
}
