/*
 * Exercises the start-up upgrade offer from end to end. inUseForAWeek makes the client look a week
 * old by backdating both the installed APK file's modification time and the stored first-start
 * timestamp. After AppHarness.start, waitForUpgradeBox polls for the resumed MessageBox fragment
 * with the upgrade title. Confirming it must start UpgradeService with the client APK URL. The
 * test then runs that service itself and polls for the installer intent and the finished-download
 * notification. UpgradeChoicesTest reuses the static helpers in the same order: inUseForAWeek
 * before AppHarness.start, then waitForUpgradeBox.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.service.UpgradeService;

/**
 * The client's self-upgrade. The start-up check offers a newer version (catalogue
 * upgradeClient, versionCode 2 over the manifest's 1) once the client has been in use a week;
 * confirming downloads it in UpgradeService and opens the installer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UpgradeManagerTest {

	/**
	 * One week in milliseconds: 7 × 86,400,000 = 604,800,000.
	 */
	private static final long WEEK = 7 * 86400000L;

	@Test
	public void theOfferAtStartDownloadsTheClientAndOpensTheInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Must run before AppHarness.start, so the start-up check already finds the client a week
		// old.
		inUseForAWeek();
		MainActivity main = AppHarness.start(null);
		View box = waitForUpgradeBox(main);
		assertEquals("A newer client is available.", text(box, R.id.tv_content));
		assertEquals("取消", text(box, R.id.btn_cancel));
		AppHarness.screenshot(((DialogFragment) main.getFragmentManager().findFragmentByTag("MessageBox")).getDialog()
				.getWindow().getDecorView(), "upgrade-offer");

		// Robolectric only records a started service and does not run it, so the loop below finds
		// the recorded intent by its component class. If several match, the last one is kept;
		// intents without a component are skipped.
		box.findViewById(R.id.btn_confirm).performClick();
		Intent start = null;
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if (started.getComponent() != null && UpgradeService.class.getName().equals(started.getComponent().getClassName())) {
				start = started;
			}
		}
		assertTrue(start.getStringExtra("appUrl").endsWith("/files/apk/client.apk"));

		// Runs the recorded intent by hand (flags 0, start id 1), which performs the download and
		// opens the installer.
		Robolectric.buildService(UpgradeService.class, start).create().startCommand(0, 1);
		final Intent[] installer = new Intent[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity consumes each started activity in turn, so non-VIEW
				// starts are passed over until the installer's VIEW intent appears or the 20 s
				// wait runs out.
				installer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return installer[0] != null && Intent.ACTION_VIEW.equals(installer[0].getAction());
			}
		}, 20000);
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(installer[0].getData().getPath());
		assertEquals("_upgrade.apk", apk.getName());
		// A non-empty file shows that the download actually wrote bytes, not just created the
		// target.
		assertTrue(apk.length() > 0);
		// The finished download stays in the notification bar and opens the installer too.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getNotification(0);
		// The notification's content intent is the same kind of VIEW intent, so tapping it also
		// opens the installer.
		assertEquals(Intent.ACTION_VIEW, shadowOf(done.contentIntent).getSavedIntent().getAction());
	}

	/** The client was installed and first started a little over a week ago. */
	static void inUseForAWeek() {
		Application app = RuntimeEnvironment.getApplication();
		// One minute past a full week keeps a week-long threshold clear of the boundary: with now
		// = 1,000,000,000,000, then = 999,395,140,000.
		long then = System.currentTimeMillis() - WEEK - 60000;
		// A real, empty file is needed so that setLastModified has something to stamp; the
		// package's sourceDir is then pointed at it, so reading the APK's time yields the
		// backdated install time.
		File apk = new File(app.getCacheDir(), "base.apk");
		try {
			apk.createNewFile();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		apk.setLastModified(then);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
		// commit() writes synchronously, so the activity started next reads the new value.
		prefs().edit().putLong("tmp_first_start_ts", then).commit();
	}

	static SharedPreferences prefs() {
		// This is the file the client itself writes to: UpgradeChoicesTest reads the reject
		// timestamp back from it after a click.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
	}

	/** Waits for the upgrade MessageBoxDialog to show, and returns its view. */
	static View waitForUpgradeBox(final MainActivity main) {
		// A one-element array lets the anonymous Callable hand the found view out.
		final View[] box = new View[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				android.app.Fragment f = main.getFragmentManager().findFragmentByTag("MessageBox");
				// Only a resumed fragment counts, so its view is attached and on screen.
				box[0] = f != null && f.isResumed() ? f.getView() : null;
				// The title check keeps any other fragment under the same "MessageBox" tag from
				// being taken for the upgrade box.
				return box[0] != null && "版本更新".equals(text(box[0], R.id.tv_title));
			}
		}, 15000);
		return box[0];
	}

	static String text(View root, int id) {
		// The id must name a TextView inside root, or the cast fails.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
