/*
 * Seeds a package database and five installed packages, starts the app, then checks which packages
 * reach the application's game list and what the server's answers leave in the
 * pref_game_info_id_file preferences. A second pass installs one more game and clears the sync
 * time so the InstalledGameUpdater runs again. It then checks that the new id is merged in without
 * changing the stored full-refresh time. The waits poll preferences and the game list with
 * timeouts rather than expecting results when start returns.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.database.DatabaseProvider;
import cn.brivovia.gamemanagerhd.database.PkgDao;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;

/**
 * The installed games are told from other apps by the bundled package list and the filtered
 * names, then by the server's checkappisgame, getgameidforpkg and getgameinfos answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class InstalledGamesTest {

	@Test
	public void recognisesTheInstalledGamesWithTheServersAnswers() throws Exception {
		final BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
		// a package list kept from an earlier start that does not know game05 yet
		DatabaseProvider earlier = new DatabaseProvider(app);
		// Only game01 goes in here, so the later hasPkg checks show that game05 was added from the
		// server's answers and that com.other.notes was kept out.
		new PkgDao(earlier).insertPkg("com.example.game01");
		earlier.close();
		app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).edit().putInt("pref_key_cur_pkgs_db", 1).commit();
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		AppHarness.installGame("com.example.game05", "game5", 1);
		AppHarness.installGame("com.other.notes", "Notes", 3);
		// The wait below expects exactly two games, game01 and game05. This package,
		// com.other.notes and the system-flagged game06 must therefore all be left out.
		AppHarness.installGame("com.tencent.mm", "WeChat", 3);
		PackageInfo system = AppHarness.installGame("com.example.game06", "preinstalled", 1);
		// FLAG_SYSTEM is set on the PackageInfo after installGame returns, so the package is
		// installed again for the package manager to see the flag.
		system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app.getPackageManager()).installPackage(system);

		AppHarness.start(null);
		final SharedPreferences ids = app.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The id cache and the two-game list are awaited together, for up to 30 seconds.
				return ids.contains("pref_game_info") && app.getGameList().size() == 2;
			}
		}, 30000);
		// The copy keeps the checks below independent of later changes to the application's own
		// map.
		Map<String, InstalledApp> games = new HashMap<String, InstalledApp>(app.getGameMap());
		assertEquals(1001, games.get("com.example.game01").rank);
		// The field path holds the server's display name, Sky Racer, not the package label
		// skyracer.
		assertEquals("Sky Racer", games.get("com.example.game01").path);
		assertEquals(1005, games.get("com.example.game05").rank);
		assertTrue(app.getPkgDao(false).hasPkg("com.example.game05"));
		assertFalse(app.getPkgDao(false).hasPkg("com.other.notes"));
		// pref_game_id_info is a JSON object keyed by package name, and each entry holds a
		// game_id. pref_game_info is keyed by the game id as a string, for example "1005".
		JSONObject cache = new JSONObject(ids.getString("pref_game_id_info", "{}"));
		assertEquals(1005, cache.getJSONObject("com.example.game05").getInt("game_id"));
		assertTrue(new JSONObject(ids.getString("pref_game_info", "{}")).has("1005"));
		// Each of the three endpoints must have been requested at least once; their order and
		// count are not checked.
		assertTrue(AppHarness.server().requests.containsAll(java.util.Arrays.asList("/tclient/checkappisgame.html",
				"/tclient/getgameidforpkg.html", "/getgameinfos.html")));
		boolean pushStarted = false;
		// Every broadcast sent so far is scanned, and one push start-service intent is enough.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			pushStarted |= "cn.brivovia.gamemanagerhd.notifications.push.start.service".equals(sent.getAction());
		}
		assertTrue(pushStarted);

		// Within min_effective_time of the last ids, a sync due again asks only for a game the cache
		// lacks and merges it in, leaving the full refresh's time as it was.
		final long fullRefresh = cache.getLong("existing_gids_last_update_time");
		// game07 is installed only after the first sync, so the cache does not have it yet.
		AppHarness.installGame("com.example.game07", "game7", 1);
		// Zeroing the last pkginfo update time makes the sync due again at once.
		ids.edit().putLong("pref_pkginfo_last_update_time", 0).commit();
		// The sync is started directly instead of through a second app start.
		app.getInstalledGameUpdater().execute();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return new JSONObject(ids.getString("pref_game_id_info", "{}")).has("com.example.game07");
			}
		}, 30000);
		cache = new JSONObject(ids.getString("pref_game_id_info", "{}"));
		assertEquals(1007, cache.getJSONObject("com.example.game07").getInt("game_id"));
		assertEquals(1001, cache.getJSONObject("com.example.game01").getInt("game_id"));
		// An unchanged full-refresh time shows that this run merged the one missing game rather
		// than refreshing everything.
		assertEquals(fullRefresh, cache.getLong("existing_gids_last_update_time"));
		// Three games now: game01, game05 and game07.
		assertEquals(3, app.getGameList().size());
	}
}
