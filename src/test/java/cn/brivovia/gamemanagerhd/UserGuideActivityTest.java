/*
 * One test launches UserGuideActivity twice in the same process. The first launch has no request
 * extras: it must start nothing on its own during five idle seconds, then start MainActivity and
 * finish when its button is clicked. The second carries a request and a parameter array: it must
 * start nothing after 500 ms, then start MainActivity with both extras. Finally the test posts a
 * late init-complete message and, once its own listener has seen it, checks that nothing else
 * starts.
 */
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
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;

/**
 * The launcher entry shows the first-run guide once, whose start button opens MainActivity;
 * later starts show only the splash, which moves on by itself and hands the request on, once
 * even when the init ends after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class UserGuideActivityTest {

	@Test
	public void firstStartShowsTheGuideAndLaterStartsOnlyTheSplash() throws Exception {
		AppHarness.warmUpNativeGraphics();
		// Its return value is ignored; it is called here alongside the other harness setup before
		// any activity is built.
		AppHarness.server();
		AppHarness.startBackgroundService();

		// launch(null) builds a plain launcher intent without request extras.
		UserGuideActivity first = Robolectric.buildActivity(UserGuideActivity.class, launch(null)).setup().get();
		View start = first.findViewById(R.id.btn_start);
		assertTrue(start != null && start.isShown());
		assertFalse(first.findViewById(R.id.splash).isShown());
		AppHarness.screenshot(first, "guide");
		// The guide waits for its button, however long the init takes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// getNextStartedActivity takes the next recorded start out of the list, so null means
		// nothing was started during the idle time.
		assertNull(shadowOf(first).getNextStartedActivity());
		start.performClick();
		Intent main = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(first.isFinishing());

		// A later start: the splash alone, held at least 800 ms, then MainActivity with the request.
		final String[] param = { "", "module=detail&src=game&gid=1001" };
		final UserGuideActivity later = Robolectric.buildActivity(UserGuideActivity.class, launch(param)).setup().get();
		assertTrue(later.findViewById(R.id.splash).isShown());
		assertNull(later.findViewById(R.id.btn_start));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// At 500 ms of looper time, still inside the splash's minimum, no start may be recorded
		// yet.
		assertNull(shadowOf(later).getNextStartedActivity());
		Intent next = AppHarness.waitForStartedActivity(later);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("request_handle_notification", next.getStringExtra("request"));
		// The array must come through whole, compared element by element.
		assertArrayEquals(param, next.getStringArrayExtra("request_param"));

		// Init that ends after the 2000 ms fallback starts no second MainActivity.
		final boolean[] told = new boolean[1];
		MessageReceiver after = new MessageReceiver() {
			@Override
			public void onReceiveMessage(Message msg) {
				told[0] = true;
			}
		};
		MessagePump.getInstance().addListener(Message.Type.APPLICATION_ASYNC_INIT_COMPLETE, after);
		MessagePump.getInstance().post(Message.Type.APPLICATION_ASYNC_INIT_COMPLETE, Integer.valueOf(3));
		// Waiting until the test's own listener has fired ensures the message has gone out before
		// the checks that follow.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return told[0];
			}
		}, 20000);
		// A further second of looper time lets any start that the message posted run before the
		// final check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The pump is a shared instance, so the listener is removed before the test ends.
		MessagePump.getInstance().removeListener(Message.Type.APPLICATION_ASYNC_INIT_COMPLETE, after);
		assertNull(shadowOf(later).getNextStartedActivity());
	}

	/**
	 * The extras set here are what the second launch's asserts expect to find again on
	 * MainActivity's intent.
	 */
	private static Intent launch(String[] requestParam) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), UserGuideActivity.class);
		if (requestParam != null) {
			launch.putExtra("request", "request_handle_notification");
			launch.putExtra("request_param", requestParam);
		}
		return launch;
	}
}
