/*
 * Sets the stored orientation setting before MainActivity is created, then reads the requested
 * orientation at three points: right after start, while the About dialog from the ⋮ menu is open,
 * and after that dialog's finish button closes it. waitForOrientation polls for each expected
 * value instead of reading it once.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The screen orientation follows the setting: "follow the system" starts the main screen
 * unlocked; a dialog locks it to the orientation it has while open, and closing it lets go again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class BaseOrientationActivityTest {

	@Test
	public void followsTheSettingAndDialogsLockIt() throws Exception {
		// The setting is written before AppHarness.start so the activity finds it when it is
		// created. commit() rather than apply() makes sure the write has finished before the next
		// line runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS).edit()
				.putInt("pref_screen_orientation", 2).commit();
		final MainActivity main = AppHarness.start(null);
		// The stored value 2 must yield SCREEN_ORIENTATION_BEHIND, the unlocked state.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_BEHIND, main.getRequestedOrientation());

		MorePopupMenuTest.menuItem(main, R.id.about).performClick();
		// SENSOR_LANDSCAPE matches the land qualifier in @Config, which is the orientation the
		// dialog has while it is open.
		waitForOrientation(main, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		main.getFragmentManager().findFragmentByTag("AboutDialogFragment").getView().findViewById(R.id.btn_finish)
				.performClick();
		// Releasing the lock restores the same value as right after start.
		waitForOrientation(main, ActivityInfo.SCREEN_ORIENTATION_BEHIND);
	}

	/**
	 * Waits up to 10000 ms through AppHarness.waitFor until the requested orientation equals the
	 * given one.
	 */
	private static void waitForOrientation(final MainActivity main, final int orientation) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getRequestedOrientation() == orientation;
			}
		}, 10000);
	}
}
