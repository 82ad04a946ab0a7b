/*
 * Counts the INSTALL_SHORTCUT broadcasts Robolectric records to see which desktop shortcuts the
 * app asks for. Those broadcasts pile up over the whole test, so each check is a running total. A
 * start with the settings dialog open asks for one app shortcut and one 我的游戏 shortcut.
 * startDeferredInit is then run twice, the second time after the stored build series number
 * changes, and the settings button adds another 我的游戏 shortcut. Last, a launcher package exposing
 * LauncherFavorites is installed so ShortcutHelper can find shortcuts already on the desktop and
 * skip asking.
 */
package cn.brivovia.gamemanagerhd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.GameLauncherActivity;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.UserGuideActivity;

/**
 * The app's desktop shortcut is asked for once per install (and again for a new build), the
 * "我的游戏" shortcut comes from Settings, and neither is asked for when the launcher has it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ShortcutTest {

	/** The launcher's favorites table: the shortcuts on the desktop, by title and intent. */
	public static class LauncherFavorites extends ContentProvider {
		/**
		 * Static so the test can add rows after the provider is built; nothing here clears it, so
		 * rows stay for the rest of the process.
		 */
		static final List<String[]> ROWS = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each query gets a fresh cursor with just the title and intent columns.
			MatrixCursor cursor = new MatrixCursor(new String[] {"title", "intent"});
			for (String[] row : ROWS) {
				// Only the first selection argument is matched, against the title; selection text
				// and projection are ignored, and args must not be null.
				if (row[0].equals(args[0])) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is written; the provider only answers queries.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void asksForTheShortcutsOnceAndFromSettings() throws Exception {
		final BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		// The start request opens the settings dialog, which the settings button step relies on.
		final MainActivity main = AppHarness.start("module=dialog&name=setting");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both shortcuts are asked for on first start, within 30 s.
				return shortcuts("Game Center HD").size() == 1 && shortcuts("我的游戏").size() == 1;
			}
		}, 30000);
		Intent appShortcut = shortcuts("Game Center HD").get(0);
		Intent opens = appShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The app shortcut must open UserGuideActivity as a MAIN and LAUNCHER intent.
		assertEquals(UserGuideActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(Intent.ACTION_MAIN.equals(opens.getAction()) && opens.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertNotNull(appShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

		// the next start asks for no second one; a new build asks again
		app.startDeferredInit();
		// Two seconds gives a repeated request time to appear; the count must still be 1.
		idle(2);
		assertEquals(1, shortcuts("Game Center HD").size());
		// A different build series number in the same preferences file makes the next start count
		// as a new build.
		app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).edit().putString("prefs_key_build_series_number", "20130101").commit();
		app.startDeferredInit();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two means the first request plus the new build's one.
				return shortcuts("Game Center HD").size() == 2;
			}
		}, 10000);

		// Settings: "create the My Games shortcut"
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The button exists only once the settings dialog fragment and its dialog are up.
				return settingsButton(main) != null;
			}
		}, 10000);
		settingsButton(main).performClick();
		idle(1);
		// Two is the one from first start plus the one from this click.
		assertEquals(2, shortcuts("我的游戏").size());
		Intent myGames = shortcuts("我的游戏").get(1);
		Intent launcher = myGames.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(GameLauncherActivity.class.getName(), launcher.getComponent().getClassName());
		// Both bits of the mask must be set on the launched intent.
		assertEquals(0x30000000, launcher.getFlags() & 0x30000000);
		assertTrue(myGames.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
		// Success is also told by this exact toast text.
		assertEquals("桌面我的游戏创建成功", ShadowToast.getTextOfLatestToast());

		// With a launcher whose favorites hold this app's shortcuts, none is asked for; a shortcut
		// of the same name for another app does not count.
		ProviderInfo favorites = new ProviderInfo();
		// The launcher3 favorites authority and read permission are what ShortcutHelper is to
		// query here.
		favorites.authority = "com.android.launcher3.settings";
		favorites.readPermission = "com.android.launcher.permission.READ_SETTINGS";
		// Builds the provider under this ProviderInfo so content resolver queries on the authority
		// reach LauncherFavorites.
		Robolectric.buildContentProvider(LauncherFavorites.class).create(favorites);
		PackageInfo home = AppHarness.installGame("com.android.launcher3", "Launcher", 1);
		// The provider is tied to the home package and attached to it, so the package manager
		// reports the launcher and its favorites provider.
		favorites.packageName = home.packageName;
		home.providers = new ProviderInfo[] {favorites};
		shadowOf(app.getPackageManager()).installPackage(home);
		// Title and component both name this app, so the app shortcut counts as already on the
		// desktop.
		LauncherFavorites.ROWS.add(new String[] {"Game Center HD", "#Intent;component=cn.brivovia.gamemanagerhd/.UserGuideActivity;end"});
		// Same title as this app's shortcut but another package's component, so it must not count.
		LauncherFavorites.ROWS.add(new String[] {"我的游戏", "#Intent;component=com.other.games/.Games;end"});
		ShortcutHelper.createAppShortcut(app);
		// Still 2: createAppShortcut sent no new request.
		assertEquals(2, shortcuts("Game Center HD").size());
		assertTrue(ShortcutHelper.removeMyGameShortcut(app));
		assertTrue(ShortcutHelper.ensureMyGameShortcut(app));
		// Three, because the other app's row was not taken as this app's shortcut.
		assertEquals(3, shortcuts("我的游戏").size());
		assertTrue(ShortcutHelper.removeMyGameShortcut(app));
		LauncherFavorites.ROWS.add(new String[] {"我的游戏", "#Intent;component=cn.brivovia.gamemanagerhd/.GameLauncherActivity;end"});
		// Now this app's own row is present, so ensure reports false and sends nothing.
		assertFalse(ShortcutHelper.ensureMyGameShortcut(app));
		assertEquals(3, shortcuts("我的游戏").size());
	}

	/** Settings' "create the My Games shortcut" button, once the dialog is up. */
	private static View settingsButton(MainActivity main) {
		// Looked up by tag; null until the dialog fragment is added.
		android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("SettingDialogFragment");
		return dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.create_mygame_shortcut);
	}

	private static List<Intent> shortcuts(String name) {
		List<Intent> out = new ArrayList<Intent>();
		// Every broadcast the application has sent so far, in order, so list positions follow the
		// order of requests.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())
					&& name.equals(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
				out.add(sent);
			}
		}
		return out;
	}

	/** Lets the app's background work run for a while. */
	private static void idle(int seconds) {
		// waitFor just polls until the wall clock passes end; its timeout leaves 5 s beyond the
		// wait itself.
		final long end = System.currentTimeMillis() + seconds * 1000L;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, seconds * 1000L + 5000);
	}
}
