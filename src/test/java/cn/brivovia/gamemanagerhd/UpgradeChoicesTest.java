package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.fragment.UpdateDialogFragment;
import cn.brivovia.gamemanagerhd.ui.DownloadProgressDialog;
import cn.brivovia.standin.ApiStandIn;

/**
 * The self-upgrade's rules: a refused offer is not made again for a week; a check by hand with nothing newer
 * says so; a forced upgrade downloads in the activity with its progress, installs only a package
 * signed like the running client, and refusing it leaves the client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UpgradeChoicesTest {

	@Test
	public void aRejectionIsKeptNoUpdateSaysSoAndAForcedOneMustBeSignedAlike() throws Exception {
		// The start-up offer is only made after a week of use, so that is set up before the
		// activity starts.
		UpgradeManagerTest.inUseForAWeek();
		final MainActivity main = AppHarness.start(null);
		ApiStandIn server = AppHarness.server();
		UpgradeManagerTest.waitForUpgradeBox(main).findViewById(R.id.btn_cancel).performClick();
		// The refusal is stamped with the current time, within the last minute.
		assertTrue(UpgradeManagerTest.prefs().getLong("pref_last_reject_upgrade_timestamp", 0) > System.currentTimeMillis() - 60000);
		// Within a week of that refusal no upgrade is due.
		assertFalse(UpgradeManager.isUpgradeDue(main));

		// Changes to this catalogue entry are what the server answers later checks with; the
		// finally block puts back versionCode 2, unforced, even if an assertion fails.
		JsonObject offer = server.catalogue().getAsJsonObject("upgradeClient");
		try {
			// Asked by hand with nothing newer on the server: it says so.
			offer.addProperty("versionCode", 1);
			// versionCode 1 equals the manifest's 1, so nothing is newer.
			MorePopupMenuTest.menuItem(main, R.id.updating).performClick();
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					UpdateDialogFragment f = (UpdateDialogFragment) main.getFragmentManager().findFragmentByTag("UpdateDialogFragment");
					return f != null && f.getView() != null;
				}
			}, 10000);
			View update = main.getFragmentManager().findFragmentByTag("UpdateDialogFragment").getView();
			assertEquals(main.getString(R.string.client_no_new_versions), UpgradeManagerTest.text(update, R.id.content));
			assertTrue(update.findViewById(R.id.btn_confirm).isShown());
			assertFalse(update.findViewById(R.id.btn_update).isShown());
			// The default of true makes this fail if the key is absent; the check by hand must
			// write false.
			assertFalse(UpgradeManagerTest.prefs().getBoolean("pref_has_new_version", true));
			update.findViewById(R.id.btn_confirm).performClick();

			// A forced upgrade downloads in the activity; an unsigned package is not installed.
			offer.addProperty("versionCode", 2);
			// force 1 makes it a forced offer; versionCode 2 makes it newer again.
			offer.addProperty("force", 1);
			// Without this, the refusal above would keep the week rule blocking the new offer.
			UpgradeManagerTest.prefs().edit().remove("pref_last_reject_upgrade_timestamp").commit();
			new UpgradeManager(main).checkUpgradeInBackground();
			View box = UpgradeManagerTest.waitForUpgradeBox(main);
			// A forced offer's cancel button reads 退出 rather than the plain offer's 取消.
			assertEquals("退出", UpgradeManagerTest.text(box, R.id.btn_cancel));
			box.findViewById(R.id.btn_confirm).performClick();
			final DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
			AppHarness.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return progress.getProgress() == 100;
				}
			}, 20000);
			// The sleep and idle give the install step time after progress reaches 100; no
			// installer is started and the client keeps running.
			Thread.sleep(500);
			MorePopupMenuTest.idle();
			assertTrue(progress.isShowing());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			assertFalse(main.isFinishing());

			// Refusing a forced upgrade leaves the client.
			new UpgradeManager(main).checkUpgradeInBackground();
			UpgradeManagerTest.waitForUpgradeBox(main).findViewById(R.id.btn_cancel).performClick();
			assertTrue(main.isFinishing());
		} finally {
			offer.addProperty("versionCode", 2);
			offer.addProperty("force", 0);
		}
	}
}
