/*
 * Opens the ⋮ menu through menuItem before each of three items and checks what each one opens.
 * About shows a version text, Feedback loads a URL in WebBrowserFragment, and "check for update"
 * makes exactly one more /upgrade.html request before its dialog appears. menuItem is also called
 * from BaseOrientationActivityTest. idle() here does not drain the looper itself; it lets
 * AppHarness.waitFor make a few polling rounds.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.fragment.AboutDialogFragment;
import cn.brivovia.gamemanagerhd.fragment.UpdateDialogFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.standin.ApiStandIn;

/**
 * The ⋮ menu's About (version and build), Feedback (the feedback page in WebBrowserFragment)
 * and "check for update", which asks /upgrade.html and shows what it offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class MorePopupMenuTest {

	@Test
	public void aboutFeedbackAndCheckForUpdate() throws Exception {
		final MainActivity main = AppHarness.start(null);
		// requests records the paths the server was asked for, which is used below to count
		// /upgrade.html calls.
		final ApiStandIn server = AppHarness.server();

		menuItem(main, R.id.about).performClick();
		idle();
		AboutDialogFragment about = (AboutDialogFragment) main.getFragmentManager().findFragmentByTag("AboutDialogFragment");
		TextView version = (TextView) about.getView().findViewById(R.id.tv_versionname);
		// Version name and build as the About dialog shows them.
		assertEquals("v1.0 Build 20140101", version.getText().toString());
		AppHarness.screenshot(about.getDialog().getWindow().getDecorView(), "about");
		about.getView().findViewById(R.id.btn_finish).performClick();
		idle();

		menuItem(main, R.id.feedback).performClick();
		idle();
		// Feedback is pushed into main_content rather than shown as a dialog.
		final Fragment top = main.getFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(top instanceof WebBrowserFragment);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The loaded URL is read from the WebView's shadow. Only the prefix is checked, so
				// the value of build is free.
				String url = shadowOf(findWebView(top.getView())).getLastLoadedUrl();
				return url != null && url.startsWith("http://127.0.0.1:18080/feedback.html?from=client&build=");
			}
		}, 10000);

		// Earlier /upgrade.html requests are counted first, so the check below needs exactly one
		// more.
		final int checks = Collections.frequency(server.requests, "/upgrade.html");
		menuItem(main, R.id.updating).performClick();
		final UpdateDialogFragment[] update = new UpdateDialogFragment[1];
		// Both the tagged fragment and its view are polled, because the dialog is not there right
		// after the click.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				update[0] = (UpdateDialogFragment) main.getFragmentManager().findFragmentByTag("UpdateDialogFragment");
				return update[0] != null && update[0].getView() != null;
			}
		}, 10000);
		assertEquals(checks + 1, Collections.frequency(server.requests, "/upgrade.html"));
		TextView desc = (TextView) update[0].getView().findViewById(R.id.content);
		// The expected text keeps the server's trailing \r\n.
		assertEquals("A newer client is available.\r\n", desc.getText().toString());
		// When an update is offered, the update button is shown and the confirm button is hidden.
		assertTrue(update[0].getView().findViewById(R.id.btn_update).isShown());
		assertFalse(update[0].getView().findViewById(R.id.btn_confirm).isShown());
		AppHarness.screenshot(update[0].getDialog().getWindow().getDecorView(), "update-offer");
	}

	/** Opens the ⋮ menu and returns one of its items. */
	static View menuItem(MainActivity main, int id) {
		// Each call clicks ⋮ again, so the returned item belongs to a freshly shown popup.
		main.findViewById(R.id.btn_more).performClick();
		idle();
		Application app = RuntimeEnvironment.getApplication();
		// The latest popup window is taken to be the menu opened just above.
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	static WebView findWebView(View root) {
		// A depth-first search that returns the first WebView found, or null if there is none.
		if (root instanceof WebView) {
			return (WebView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle() {
		AppHarness.waitFor(new Callable<Boolean>() {
			// The counter lives in a new anonymous callable, so each idle() call starts again from
			// zero.
			private int rounds;

			@Override
			public Boolean call() {
				// rounds++ > 3 is false for the values 0 to 3 and true on the fifth call. So idle
				// lasts five waitFor polls, and 5000 ms is only a cap.
				return rounds++ > 3;
			}
		}, 5000);
	}
}
