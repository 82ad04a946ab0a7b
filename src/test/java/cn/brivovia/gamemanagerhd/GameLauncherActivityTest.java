package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The "My Games" launcher, opened by the desktop shortcut's intent, shows the installed games
 * over the blurred wallpaper, marks a game never launched since its install, and a tap starts one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = GameLauncherActivityTest.DeviceWallpaper.class)
public class GameLauncherActivityTest {

	/** The "My Games" shortcut's intent, as ShortcutHelper writes it for the launcher. */
	public static final String SHORTCUT = "#Intent;action=android.intent.action.VIEW;launchFlags=0x30000000;"
			+ "component=cn.brivovia.gamemanagerhd/.GameLauncherActivity;end";

	/**
	 * The device's wallpaper. Robolectric 4.18.1's own WallpaperManager shadow cannot be loaded on
	 * SDK 35 (it names android.app.wallpaper.WallpaperDescription), so this one stands for it.
	 */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper {
		@Implementation
		protected Drawable getDrawable() {
			// The bitmap is 1280×800, the configured screen size.
			Bitmap wallpaper = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(wallpaper);
			canvas.drawColor(0xff3366aa);
			Paint stripe = new Paint();
			stripe.setColor(0xffffcc00);
			// Stripes 60 px wide every 160 px give the blur edges to smear. A flat colour would
			// look the same blurred or not.
			for (int x = 0; x < 1280; x += 160) {
				canvas.drawRect(x, 0, x + 60, 800, stripe);
			}
			return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
		}

		/**
		 * Left empty on purpose: nothing is cached here to forget.
		 */
		@Implementation
		protected void forgetLoadedWallpaper() {
		}
	}

	/** Opens the launcher from the shortcut and lets its fade-ins finish. */
	public static GameLauncherActivity openLauncher() throws Exception {
		// Parsed from the shortcut string, so the launcher gets exactly the intent the desktop
		// would send.
		GameLauncherActivity launcher = Robolectric.buildActivity(GameLauncherActivity.class, Intent.parseUri(SHORTCUT, 0)).setup().get();
		// The first idle lets the fade-ins start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the background's transition counts from its first drawing
		launcher.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
		// The second idle runs after the first drawing, so the background transition finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return launcher;
	}

	@Test
	public void showsTheInstalledGamesOverTheWallpaperAndLaunchesOne() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// No games yet: the "+" stub asks for the home tab through NotifyReceiver.
		GameLauncherActivity empty = openLauncher();
		ViewGroup root = (ViewGroup) empty.findViewById(R.id.root);
		// The "+" stub is the root's last child.
		View stub = root.getChildAt(root.getChildCount() - 1);
		assertTrue(stub instanceof ImageView && stub.isShown());
		stub.performClick();
		// The newest broadcast is the one the stub's click sent.
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("cn.brivovia.gamemanagerhd.notifications.push_notification_mygame", home.getAction());
		// The first request parameter is null. The second names the home tab.
		assertArrayEquals(new String[] {null, "module=apppage&src=tab&name=home"}, home.getStringArrayExtra("request_param"));
		empty.finish();

		// Lower-case labels stand until the server's names ("Sky Racer", "Dragon Quest Lite")
		// replace them.
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		AppHarness.installGame("com.example.game02", "dragon", 11);
		// This is not a game, so it must stay out of the grid.
		AppHarness.installGame("com.other.notes", "Notes", 3);
		AppHarness.start(null);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// This waits until the server's game infos are stored, so the later names come
				// from them.
				return app.getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS).contains("pref_game_info");
			}
		}, 30000);
		// a game installed now is "new" until it is launched; until the server names it, its label shows
		AppHarness.installGame("com.example.game03", "blocks", 12);
		// Sent by hand so the app's package-added handling runs and records game03.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game03")));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The launch_ key appears once the app has recorded the new install.
				return app.getSharedPreferences("pref_game_launcher", Context.MODE_MULTI_PROCESS).contains("launch_com.example.game03");
			}
		}, 10000);

		GameLauncherActivity launcher = openLauncher();
		final GridView grid = (GridView) launcher.findViewById(R.id.gridView);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Three games show: game01, game02 and game03. Notes is left out.
				return grid.getChildCount() == 3;
			}
		}, 10000);
		View blocks = item(grid, "blocks");
		assertTrue(blocks.findViewById(R.id.badge).isShown());
		View skyRacer = item(grid, "Sky Racer");
		// item throws when no match exists, so the != null check passes whenever it returns.
		assertTrue(!skyRacer.findViewById(R.id.badge).isShown() && item(grid, "Dragon Quest Lite") != null);
		AppHarness.screenshot(launcher, "a4-launcher");

		// The position is the child's index, and the id is unused.
		grid.performItemClick(skyRacer, grid.indexOfChild(skyRacer), 0);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.example.game01", started.getComponent().getPackageName());
		assertTrue(launcher.isFinishing());
		// A launch count above 0 is what clears the "new" badge.
		assertTrue(app.getSharedPreferences("pref_game_launcher", Context.MODE_MULTI_PROCESS).getInt("launch_com.example.game01", 0) > 0);
	}

	private static View item(GridView grid, String title) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (AppHarness.findText(grid.getChildAt(i), title) != null) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no game " + title);
	}
}
