/*
 * Runs the app under Robolectric, opened on a game's comment tab, and submits comments through the
 * comment dialog. It then checks what reached the server object, the CommentSubmitManager history
 * and the comment web page. The single test waits for the detail fragment, registers the page for
 * comment_added events through AppHarness.prompt, submits a rated comment and then a second one
 * too soon. The helpers open and fill the dialog, wait for a toast, count request paths and find
 * the tab's WebView. Each later check depends on the state left by the earlier submission, so the
 * steps must keep their order.
 */
package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.CommentSubmitManager;
import cn.brivovia.standin.ApiStandIn;

/**
 * From the detail dialog's comment button, a comment with stars goes to /score.html and
 * /comment.html, is kept in the local history the comment page reads, and reaches the page as a
 * comment_added event; a second comment within 20 minutes is held back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public class CommentTest {

	@Test
	public void commentWithStarsIsSentKeptAndTooEarlySecondHeldBack() throws Exception {
		// The alink's tab=comment selects the comment tab, which the tab-tag assertion below
		// checks.
		final MainActivity main = AppHarness.start("module=detail&src=game&gid=1001&tab=comment");
		final ApiStandIn server = AppHarness.server();
		// A one-element array lets the anonymous Callable hand the found fragment back out, since
		// locals it captures must be final.
		final Fragment[] detail = new Fragment[1];
		// Polls until the fragment exists, has a view and shows the game name, meaning the detail
		// data has loaded; 20000 is the timeout handed to waitFor.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				detail[0] = main.getFragmentManager().findFragmentByTag("GameDetailFragment");
				return detail[0] != null && detail[0].getView() != null
						&& AppHarness.findText(detail[0].getView(), "Sky Racer") != null;
			}
		}, 20000);
		TabHost tabs = (TabHost) detail[0].getView().findViewById(android.R.id.tabhost);
		assertEquals("comment", tabs.getCurrentTabTag());
		// The current tab view is searched depth-first, so this works whether the WebView is the
		// tab content itself or nested inside it.
		WebView page = findWebView(tabs.getCurrentView());
		assertTrue(page.getUrl().endsWith("/game/comment.html?gid=1001"));
		// Registers the page for comment_added before anything is submitted, so the event check
		// after the submission has a listener to deliver to.
		AppHarness.prompt(page, "BrivoViaClient registerEvent?{\"type\":\"comment_added\"}");

		// submit only presses the dialog's button and returns; the toast wait that follows is what
		// waits for the post to finish.
		submit(main, detail[0], 5f, "Great racing game");
		waitForToast("发表成功");
		// server.comments is keyed by the game id as a string; a one-element list proves exactly
		// one comment text arrived.
		assertEquals(Arrays.asList("Great racing game"), server.comments.get("1001"));
		assertTrue(server.requests.contains("/score.html"));
		// The manager keeps the last submitted text and rating per game id, and the page's
		// getUserComment request below reads them back.
		assertEquals("Great racing game", CommentSubmitManager.getInstance().queryUserSubmitComment(1001));
		assertEquals(5f, CommentSubmitManager.getInstance().queryUserSubmitRating(1001), 0f);
		// The last URL loaded into the WebView must be the javascript: call to JSBridge.onEvent
		// that carries the comment, which is how the event reaches the page.
		String event = shadowOf(page).getLastLoadedUrl();
		assertTrue(event, event.startsWith("javascript:JSBridge.onEvent(\"comment_added\"") && event.contains("Great racing game"));
		// prompt returns the bridge's reply string, which must contain the stored comment.
		String kept = AppHarness.prompt(page, "BrivoViaClient getUserComment?{\"gameInfo\":{\"gameId\":1001}}");
		assertTrue(kept, kept.contains("Great racing game"));

		// A second comment on the same game before 20 minutes have passed is not sent.
		int sent = count(server, "/comment.html");
		// Zero stars makes submit leave the rating bar untouched. The count taken just before lets
		// the check after it prove that no further /comment.html request went out.
		submit(main, detail[0], 0f, "One more comment");
		waitForToast("发表评论太频繁，不要太贪心哦");
		assertEquals(sent, count(server, "/comment.html"));
		assertEquals(1, server.comments.get("1001").size());

		// Once another game was commented on last, the first game's time comes from the history
		// table, and it is still held back; a game never commented on is not.
		final boolean[] done = new boolean[1];
		// Submits for game 1002 directly through the manager, bypassing the dialog. Success sets
		// the flag the wait below polls; an error leaves it false until the timeout.
		CommentSubmitManager.getInstance().asyncSubmitComment(1002, "1.1.0", "Nice RPG", new CommentSubmitManager.SubmitCallback() {
			public void onSubmitSuccess(int gameId) {
				done[0] = true;
			}

			public void onSubmitError(int gameId) {
			}
		});
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		}, 20000);
		// checkSubmitComment returns false while the last comment is too recent; game 1003 has no
		// history, so it is allowed.
		assertFalse(CommentSubmitManager.getInstance().checkSubmitComment(1001));
		assertTrue(CommentSubmitManager.getInstance().checkSubmitComment(1003));
	}

	/** Opens the comment dialog from the detail dialog, fills it in and presses submit. */
	private static void submit(final MainActivity main, Fragment detail, float stars, String text) throws IOException {
		// The comment dialog appears asynchronously after the click, hence the wait until its
		// fragment is resumed and has a view.
		detail.getView().findViewById(R.id.btn_comment).performClick();
		final Fragment[] edit = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				edit[0] = main.getFragmentManager().findFragmentByTag("EditCommentFragment");
				return edit[0] != null && edit[0].isResumed() && edit[0].getView() != null;
			}
		}, 10000);
		View form = edit[0].getView();
		// A non-positive star count skips the rating bar, so the comment is sent as text alone.
		if (stars > 0) {
			((RatingBar) form.findViewById(R.id.ratingBar)).setRating(stars);
		}
		((EditText) form.findViewById(R.id.editText)).setText(text);
		// The screenshot of the dialog window's decor view is taken before submitting, so it
		// captures the filled-in form.
		AppHarness.screenshot(((DialogFragment) edit[0]).getDialog().getWindow().getDecorView(), "comment-form");
		form.findViewById(R.id.btn_submit).performClick();
	}

	// Polls ShadowToast until the latest toast has exactly this text; if a toast with the same
	// text were already the latest, the wait would pass at once.
	private static void waitForToast(final String text) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
	}

	// Counts exact matches of path in the recorded request list, so two /comment.html posts give 2
	// and "/comment.html?x" gives 0.
	private static int count(ApiStandIn server, String path) {
		int n = 0;
		for (String p : server.requests) {
			if (p.equals(path)) {
				n++;
			}
		}
		return n;
	}

	// Depth-first search in child order; returns the first WebView found, or null when the subtree
	// has none.
	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
