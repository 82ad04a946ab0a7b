/*
 * Mounts external storage with free space and a connected Wi-Fi network, installs four packages,
 * opens My Games on the upgrade target and follows the count on the Upgrade tab as versions are
 * ignored and upgrades start. It checks the ignore table and the download records through the
 * app's database manager, then calls countUpgradableApps directly with a JSON object mapping each
 * package to its offered versionCode.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Spanned;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * The installed games the server has newer versions of are listed under Upgrade with the
 * count on the tab; a version can be ignored, one game or all of them upgraded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UpgradeTest {

	@Test
	public void listsIgnoresAndUpgradesNewerVersions() throws Exception {
		// The external storage state, its StatFs figures and the active network are all set
		// through Robolectric shadows before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the server has 10, 12 and 13 of the first three; the fourth is up to date
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		AppHarness.installGame("com.example.game03", "blocks", 5);
		AppHarness.installGame("com.example.game04", "defender", 1);
		AppHarness.installGame("com.example.game02", "dragon", 11);
		// The tab's label carries the upgrade count, which waitForTab matches exactly.
		final MainActivity main = AppHarness.start("module=apppage&src=tab&name=download&target=update");
		final View root = main.getWindow().getDecorView();
		final RadioButton tab = (RadioButton) main.findViewById(R.id.tab_my_upgrade);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Sky Racer") != null;
			}
		}, 30000);
		// Three of the four installed games have newer versions, so the label must read "升级(3)".
		tab.performClick();
		waitForTab(tab, "升级(3)");
		// row climbs from the game's name to its row, so each text is looked for within that
		// game's own row.
		assertTrue(AppHarness.findText(row(root, "Sky Racer"), "升级  1.0.0") != null);
		assertTrue(AppHarness.findText(row(root, "Block Builder"), "当前版本：  0.5") != null);
		assertNull(AppHarness.findText(root, "Dragon Quest Lite"));
		AppHarness.screenshot(main, "c8-upgrades");

		// "ignore this version": the row's details open, and its link keeps 10 in ignore_upgrade
		View skyRacer = row(root, "Sky Racer");
		// Clicking the detail title expands the row's tv_detail text, which must then be shown.
		skyRacer.findViewById(R.id.tv_detail_title).performClick();
		TextView detail = (TextView) skyRacer.findViewById(R.id.tv_detail);
		assertTrue(detail.isShown());
		// The ignore link is an IgnoreSpan inside the detail text; its onClick is called directly,
		// since a span is not a view that can take a click.
		IgnoreSpan[] links = ((Spanned) detail.getText()).getSpans(0, detail.getText().length(), IgnoreSpan.class);
		links[0].onClick(detail);
		// The count drops to 2, and the ignore table records versionCode 10 for
		// com.example.game01.
		waitForTab(tab, "升级(2)");
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		assertEquals(Integer.valueOf(10), app.getDbManager().getIgnoredUpgrades().get("com.example.game01"));

		// upgrade one, then all that are left: each starts the package's download
		row(root, "Block Builder").findViewById(R.id.btn_upgrade).performClick();
		waitForTab(tab, "升级(1)");
		View upgradeAll = main.findViewById(R.id.btn_gift_manager);
		assertTrue(upgradeAll.isShown());
		upgradeAll.performClick();
		// The label has no count once every upgrade has started.
		waitForTab(tab, "升级");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// deliverServiceStarts runs on every poll, and the wait ends once download records
				// for 1003 and 1004 exist and the APK request for game04 has been seen.
				AppHarness.deliverServiceStarts();
				return app.getDbManager().findDownloadRecord(1003, "com.example.game03") != null
						&& app.getDbManager().findDownloadRecord(1004, "com.example.game04") != null
						&& AppHarness.server().requests.contains("/files/apk/com.example.game04.apk");
			}
		}, 30000);
		// The ignored game01 must have no download record.
		assertNull(app.getDbManager().findDownloadRecord(1001, "com.example.game01"));

		// the count leaves out an ignored version, but not a newer one of the same game
		JSONObject offered = new JSONObject().put("com.example.game03", new JSONObject().put("versionCode", 12))
				.put("com.example.game01", new JSONObject().put("versionCode", 10));
		// With game01 offered at 10, the ignored version, only game03 counts, giving 1.
		assertEquals(1, app.getInstalledGameUpdater().countUpgradableApps(offered));
		offered.getJSONObject("com.example.game01").put("versionCode", 11);
		// Offering 11, newer than the ignored 10, counts game01 again, giving 2.
		assertEquals(2, app.getInstalledGameUpdater().countUpgradableApps(offered));
	}

	/**
	 * contentEquals compares the expected string with the tab's CharSequence text character by
	 * character.
	 */
	private static void waitForTab(final TextView tab, final String text) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.contentEquals(tab.getText());
			}
		}, 20000);
	}

	/** The upgrade row showing the game's name. */
	private static View row(View root, String name) {
		// Climbs from the text view to the first ancestor that contains tv_detail_title; returns
		// null when the name is not found or no ancestor has it.
		View v = AppHarness.findText(root, name);
		while (v != null && v.findViewById(R.id.tv_detail_title) == null) {
			v = (View) v.getParent();
		}
		return v;
	}
}
