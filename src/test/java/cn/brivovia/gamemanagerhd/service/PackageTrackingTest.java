/*
 * One test turns on silent install and checks that the download of Ninja Run starts the system
 * installer with a file URI to the APK. It then seeds the upgradable list with two packages and
 * finishes the install through DownloadDevice. The button, the game lookup, the deleted APK, the
 * "安装成功" notification, the removed record, the game-info preference and the upgradable list are
 * all checked, after the task pool has drained. A hand-sent package-added broadcast for a newer
 * version must post PACKAGE_INSTALLED with the game's id, and uninstalling must undo the listing.
 */
package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

/**
 * "Silent install" without root falls back to the system installer; the package added
 * marks the download installed, notifies "安装成功", deletes the APK (the default setting), drops
 * it from the upgradable list and lists the game as installed; an update from elsewhere is told
 * too; the package removed takes it off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class PackageTrackingTest {

	private static final String PKG = "com.example.game06";

	@Test
	public void tracksTheInstallAndTheUninstall() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		// commit writes synchronously, so the setting is stored before the app starts.
		DownloadDevice.prefs().edit().putBoolean("silent_install", true).commit();
		final MainActivity main = AppHarness.start(null);
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		final Button button = DownloadDevice.gameButton(main, "Ninja Run", "下载");
		button.performClick();
		final DownloadRecord record = DownloadDevice.waitForRecord(1006, PKG, 3, button, "安装");

		final Intent[] installer = new Intent[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll takes one recorded start; any that isn't ACTION_VIEW is discarded.
				installer[0] = shadowOf(main).getNextStartedActivity();
				return installer[0] != null && Intent.ACTION_VIEW.equals(installer[0].getAction());
			}
		}, 20000);
		// The installer is pointed at the downloaded APK's path.
		assertEquals("file://" + record.appDestPath, installer[0].getDataString());

		// The second package is the control: the install must remove only PKG from this list.
		DownloadDevice.prefs().edit().putLong("pref_upgradable_apps_last_check_time", System.currentTimeMillis())
				.putString("pref_upgradable_apps", "{\"" + PKG + "\":{},\"com.example.game07\":{}}").commit();
		// The cast gives access to the active count and the queue, which the waits below use to
		// tell when background work has drained.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.getExecutor();
		DownloadDevice.installDownloaded(record);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getText returns a CharSequence, hence contentEquals.
				return "打开".contentEquals(button.getText()) && app.getGameByPackage(PKG) != null
						&& !new File(record.appDestPath).exists()
						&& DownloadDevice.notification("Ninja Run 安装成功") != null
						// the game-id refreshes an install starts are done, so none can write
						// the game back after the uninstall below
						&& pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		}, 20000);
		assertNull(app.getDbManager().findDownloadRecord(1006, PKG));
		// gameInfo returns the stored JSON text, so this is a substring check.
		assertTrue(gameInfo().contains(PKG));
		String upgradable = DownloadDevice.prefs().getString("pref_upgradable_apps", "");
		assertFalse(upgradable.contains(PKG));
		assertTrue(upgradable.contains("com.example.game07"));

		// An update from elsewhere, with no download record, is told too, under the game's id.
		final InstalledApp[] updated = new InstalledApp[1];
		MessageReceiver installed = new MessageReceiver() {
			@Override
			public void onReceiveMessage(Message msg) {
				// The message data is a Pair2 whose first member is the InstalledApp.
				updated[0] = (InstalledApp) ((Pair2<?, ?>) msg.data).first;
			}
		};
		MessagePump.getInstance().addListener(Message.Type.PACKAGE_INSTALLED, installed);
		// The version is one higher, so the wait below can tell this update from the earlier
		// install.
		AppHarness.installGame(PKG, "Ninja Run", record.versionCode + 1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", PKG, null)));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return updated[0] != null && updated[0].packageInfo.versionCode == record.versionCode + 1
						&& pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		}, 20000);
		MessagePump.getInstance().removeListener(Message.Type.PACKAGE_INSTALLED, installed);
		assertEquals(1006, updated[0].rank);

		// After the removal, the button must go back to "下载" and the game must leave both the
		// lookup and the game-info preference.
		DownloadDevice.uninstall(PKG);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "下载".contentEquals(button.getText()) && app.getGameByPackage(PKG) == null
						&& !gameInfo().contains(PKG);
			}
		}, 20000);
	}

	private static String gameInfo() {
		// Multi-process mode rereads the file; the "{}" default makes the contains check false
		// when nothing is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS)
				.getString("pref_game_id_info", "{}");
	}
}
