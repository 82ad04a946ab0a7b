/*
 * Runs one complete download on a simulated Wi-Fi device by clicking a game's download button in
 * the real UI and waiting for the result. The DownloadDevice and AppHarness helpers do the polling
 * and lookups. The test then checks four things together: the server request for the package, the
 * package file on disk, the completion notification's view, and the button's new install label.
 */
package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;

/**
 * A game's download button writes a DownloadRecord, BackgroundService and DownloadController
 * fetch the package from the stand-in with a notification, and the button then offers to install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class DownloadGameTest {

	@Test
	public void downloadsTheGameFromItsButton() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		// Written with commit, which is synchronous, before AppHarness.start, so the app sees
		// auto-install off from its first read.
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).commit();
		MainActivity main = AppHarness.start(null);
		Button button = DownloadDevice.gameButton(main, "Sky Racer", "下载");
		button.performClick();

		// Blocks until game 1001's record for com.example.game01 reaches state 3 while the button
		// reads 安装 (install), and returns that record.
		DownloadRecord record = DownloadDevice.waitForRecord(1001, "com.example.game01", 3, button, "安装");
		assertTrue(AppHarness.server().requests.contains("/files/apk/com.example.game01.apk"));
		// The file's size on disk must equal the recorded length, so the whole package was
		// written; the next line rules out both being zero.
		assertEquals(new File(record.appDestPath).length(), record.fileLength);
		assertTrue(record.fileLength > 0);
		// The finished notification is found by the game name joined with 下载完成 (download
		// complete), then its view is inflated to read its texts.
		View done = DownloadDevice.notificationView(DownloadDevice.notification("Sky Racer下载完成"));
		assertNotNull(DownloadDevice.shownText(done, "下载完成"));
		assertNotNull(DownloadDevice.shownText(done, "安装"));
		AppHarness.screenshot(main, "c1-downloaded");
	}
}
