/*
 * Checks that BrivoViaApi.getUpgradableApps takes a JSON array of installed packages and returns a
 * JSON object keyed by package name. The object holds only packages whose versionCode is below the
 * catalogue's. The harness server is started first, then three packages are sent. The test checks
 * the one entry returned, that its appUrl begins with the application's API host, and that the
 * check leaves isUpgradeCheckDue false. A second call with the package already at the catalogue
 * version must return an empty object.
 */
package cn.brivovia.gamemanagerhd.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * The gzip POST transport (HttpWrapper.postGzip, gzip reply read by hand) through
 * BrivoViaApi.getUpgradableApps against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrivoViaApiTest {

	/**
	 * Builds one installed-package entry with the four keys this test sends; "ch" is always empty
	 * here.
	 */
	private static JSONObject installed(String pkg, int versionCode, int gameId) throws Exception {
		return new JSONObject().put("pkg_name", pkg).put("version_code", versionCode).put("game_id", gameId).put("ch", "");
	}

	@Test
	public void upgradableAppsListsOnlyPackagesOlderThanTheCatalogue() throws Exception {
		AppHarness.server();
		Context ctx = RuntimeEnvironment.getApplication();
		JSONArray apps = new JSONArray()
				.put(installed("com.example.game01", 5, 1001)) // catalogue has versionCode 10
				.put(installed("com.example.game02", 11, 1002)) // up to date
				.put(installed("org.example.notagame", 1, 0));

		JSONObject upgrades = BrivoViaApi.getUpgradableApps(apps, true, ctx);

		// Only game01 is listed: its 5 is below the catalogue's 10, game02's 11 is not, and
		// org.example.notagame yields no entry.
		assertEquals(1, upgrades.length());
		JSONObject sky = upgrades.getJSONObject("com.example.game01");
		assertEquals(10, sky.getInt("versionCode"));
		assertEquals(1001, sky.getInt("gameId"));
		String host = BrivoViaClientApplication.getInstance().getApiHost();
		assertTrue(sky.getString("appUrl"), sky.getString("appUrl").startsWith(host + "/"));
		assertFalse(upgrades.has("com.example.game02"));
		// A check that has just run leaves no further check due.
		assertFalse(BrivoViaApi.isUpgradeCheckDue());

		// a newer install is no longer offered once the catalogue is reached
		apps = new JSONArray().put(installed("com.example.game01", 10, 1001));
		// At 10 against the catalogue's 10 nothing is offered, so the comparison is strictly
		// less-than.
		assertEquals(0, BrivoViaApi.getUpgradableApps(apps, true, ctx).length());
	}
}
