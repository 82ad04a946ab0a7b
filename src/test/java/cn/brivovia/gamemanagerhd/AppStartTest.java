package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The program's start: the stand-in server, then the launcher activity through its splash into
 * MainActivity, which shows the home tab with games from the server. Run alone it is the README's
 * start command; -Dalink=... hands an alink on as a notification would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class AppStartTest {

	@Test
	public void startsIntoTheHomeTabWithGamesFromTheServer() throws Exception {
		// Without -Dalink the property is null, giving a plain launcher start.
		final MainActivity main = AppHarness.start(System.getProperty("alink"));
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(main.getWindow().getDecorView(), "Sky Racer") != null;
			}
		}, 30000);
		// A non-empty file shows that the window was drawn and the PNG written.
		assertTrue(AppHarness.screenshot(main, "screen").length() > 0);
	}
}
