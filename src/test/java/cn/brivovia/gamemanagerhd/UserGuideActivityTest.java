package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The launcher entry shows the first-run guide once, whose start button opens MainActivity;
 * later starts show only the splash, which moves on by itself and hands the request on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UserGuideActivityTest {

	@Test
	public void firstStartShowsTheGuideAndLaterStartsOnlyTheSplash() throws Exception {
		// These are set up by hand, since this test builds UserGuideActivity itself instead of
		// using AppHarness.start.
		AppHarness.warmUpNativeGraphics();
		AppHarness.server();
		AppHarness.startBackgroundService();

		UserGuideActivity first = Robolectric.buildActivity(UserGuideActivity.class, launch(null)).setup().get();
		View start = first.findViewById(R.id.btn_start);
		assertTrue(start != null && start.isShown());
		assertFalse(first.findViewById(R.id.splash).isShown());
		AppHarness.screenshot(first, "guide");
		// The guide waits for its button, however long the init takes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After five seconds of main-looper time nothing has been started, so only the button
		// leaves the guide.
		assertNull(shadowOf(first).getNextStartedActivity());
		start.performClick();
		Intent main = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(first.isFinishing());

		// A later start: the splash alone, held at least 800 ms, then MainActivity with the request.
		final String[] param = { "", "module=detail&src=game&gid=1001" };
		final UserGuideActivity later = Robolectric.buildActivity(UserGuideActivity.class, launch(param)).setup().get();
		assertTrue(later.findViewById(R.id.splash).isShown());
		// On later starts the guide's button is not in the layout at all, rather than hidden.
		assertNull(later.findViewById(R.id.btn_start));
		// 500 ms is below the 800 ms hold, so nothing may have started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNull(shadowOf(later).getNextStartedActivity());
		Intent next = AppHarness.waitForStartedActivity(later);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("request_handle_notification", next.getStringExtra("request"));
		assertArrayEquals(param, next.getStringArrayExtra("request_param"));
	}

	private static Intent launch(String[] requestParam) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), UserGuideActivity.class);
		// null makes a plain launcher start with no request extras.
		if (requestParam != null) {
			launch.putExtra("request", "request_handle_notification");
			launch.putExtra("request_param", requestParam);
		}
		return launch;
	}
}
