/*
 * Writes the blurred wallpaper through WallpaperBlurHelper and confirms the file under
 * uicache/mygame_bg.png has content. It then broadcasts ACTION_WALLPAPER_CHANGED and requires the
 * file to be gone once the main looper has run.
 */
package cn.brivovia.gamemanagerhd.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.GameLauncherActivityTest;
import cn.brivovia.gamemanagerhd.ui.WallpaperBlurHelper;

/**
 * A new wallpaper (the system's WALLPAPER_CHANGED) clears the blurred copy the "My Games"
 * launcher keeps, so the next one is made from the new wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = GameLauncherActivityTest.DeviceWallpaper.class)
public class WallpaperChangeReceiverTest {

	@Test
	public void aNewWallpaperClearsTheBlurredCopy() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHarness.warmUpNativeGraphics();
		WallpaperBlurHelper.cacheBlurredWallpaper(app);
		// The path is built here from the external storage root, so the test fails if the helper
		// writes anywhere else.
		File blurred = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName()
				+ "/files/uicache/mygame_bg.png");
		// length() is 0 for a missing file as well, so this checks both that the file exists and
		// that it is not empty.
		assertTrue(blurred.length() > 0);

		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		// sendBroadcast only queues delivery; draining the main looper runs the receiver before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(blurred.exists());
	}
}
