package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.service.DownloadDevice;

/**
 * A finished download of a game with a data package is installed on its own (auto install):
 * DownloadInstallManager unpacks the data package onto the SD card, then MainActivity opens the
 * system installer for the APK; with "delete the package after install" off the APK is kept.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class DownloadInstallTest {

	@Test
	public void unpacksTheDataPackageThenOpensTheInstaller() throws Exception {
		// The download below runs with a Wi-Fi connection type set.
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		// With this off, the APK and its record must outlive the install, which the last asserts
		// check.
		DownloadDevice.prefs().edit().putBoolean("auto_delete_apk_file", false).commit();
		final MainActivity main = AppHarness.start(null);
		Button button = DownloadDevice.gameButton(main, "Farm Valley", "下载");
		button.performClick();
		// The record should reach state 3 and the button should read "安装" once the file is
		// complete.
		DownloadRecord record = DownloadDevice.waitForRecord(1005, "com.example.game05", 3, button, "安装");

		final Intent[] installer = new Intent[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes what it returns, so each poll skips one started
				// intent until the ACTION_VIEW one shows up.
				installer[0] = shadowOf(main).getNextStartedActivity();
				return installer[0] != null && Intent.ACTION_VIEW.equals(installer[0].getAction());
			}
		}, 20000);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals("file://" + record.appDestPath, installer[0].getDataString());
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.game05/main.obb");
		assertTrue(obb.isFile());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS)
				.getBoolean("pref_extracted_data_package_com.example.game05", false));
		// This proves the data package was fetched from the server and not found locally.
		assertTrue(AppHarness.server().requests.contains("/files/data/com.example.game05.zip"));

		// installed; with "delete the package after install" off the APK and its record stay
		DownloadDevice.installDownloaded(record);
		DownloadDevice.gameButton(main, "Farm Valley", "打开");
		assertTrue(new File(record.appDestPath).isFile());
		// The record stays in state 3 after the install.
		assertEquals(3, DownloadDevice.recordState(1005, "com.example.game05"));
	}
}
