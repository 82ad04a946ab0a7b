package cn.brivovia.gamemanagerhd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.standin.ApiStandIn;

/**
 * The alink module=dialog&name=report opens the report form; sending it with a reason reaches
 * the report endpoint and says thanks, without a reason it asks for one, and a refused report says
 * it failed. A screen made again while it shows comes back without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ReportDialogTest {

	private static final String REPORT = "/tpl/android/tclient/evolution/other/report.html";

	@Test
	public void reportFormSendsAndShowsTheResult() throws Exception {
		final MainActivity main = AppHarness.start("module=dialog&name=report&gameid=1001&gamename=Sky%20Racer&gameversion=1.0.0");
		ApiStandIn server = AppHarness.server();
		View form = waitForForm(main);
		AppHarness.screenshot(((DialogFragment) main.getFragmentManager().findFragmentByTag("ReportMessageBox"))
				.getDialog().getWindow().getDecorView(), "report-form");

		// Without a reason nothing is sent.
		AppHarness.findText(form, "提交").performClick();
		// Idling the main looper lets the click's toast get posted before the latest toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请选择举报内容!", ShadowToast.getTextOfLatestToast());
		assertTrue(!server.requests.contains(REPORT));

		((CheckBox) form.findViewById(R.id.checkbox01)).setChecked(true);
		AppHarness.findText(form, "提交").performClick();
		waitForToast("感谢你的参与!");
		String sent = lastReport(server);
		// Checking checkbox01 must produce this exact URL-encoded UTF-8 text, including its
		// trailing semicolon, in the content parameter.
		assertTrue(sent, sent.contains("gameid=1001") && sent.contains("content=" + URLEncoder.encode("无法下载;", "utf-8")));
		// A successful send removes the fragment itself, not just its window.
		assertNull(main.getFragmentManager().findFragmentByTag("ReportMessageBox"));

		// Cancel closes the form without sending.
		ActionDispatcher.getInstance().startPageWithTitle(main,
				"module=dialog&name=report&gameid=1001&gamename=Sky%20Racer&gameversion=1.0.0", "");
		form = waitForForm(main);
		// The count is saved first so the test can show that cancelling adds no request of any
		// kind.
		int reports = server.requests.size();
		AppHarness.findText(form, "取消").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.getFragmentManager().findFragmentByTag("ReportMessageBox"));
		assertEquals(reports, server.requests.size());

		// A report the server refuses (a game it doesn't know) says so.
		ActionDispatcher.getInstance().startPageWithTitle(main,
				"module=dialog&name=report&gameid=9999&gamename=Nothing&gameversion=1.0", "");
		form = waitForForm(main);
		((CheckBox) form.findViewById(R.id.checkbox03)).setChecked(true);
		AppHarness.findText(form, "提交").performClick();
		waitForToast("举报失败");
		assertTrue(lastReport(server).contains("gameid=9999"));

		// A screen that is made again while the form shows comes back without the form.
		ActionDispatcher.getInstance().startPageWithTitle(main,
				"module=dialog&name=report&gameid=1001&gamename=Sky%20Racer&gameversion=1.0.0", "");
		waitForForm(main);
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The lookup goes through getInstance rather than main because recreate builds a new
		// activity object.
		DialogFragment restored = (DialogFragment) MainActivity.getInstance().getFragmentManager()
				.findFragmentByTag("ReportMessageBox");
		// Both outcomes pass: the fragment is not restored at all, or it is restored without a
		// dialog.
		assertTrue(restored == null || restored.getDialog() == null);
	}

	private static View waitForForm(final MainActivity main) {
		// The one-element array lets the anonymous Callable hand the found fragment back out,
		// since captured locals must be final.
		final Fragment[] dialog = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				dialog[0] = main.getFragmentManager().findFragmentByTag("ReportMessageBox");
				// Finding the tag is not enough: the fragment must also be resumed and have a
				// view, so callers can look up its children.
				return dialog[0] != null && dialog[0].isResumed() && dialog[0].getView() != null;
			}
		}, 20000);
		return dialog[0].getView();
	}

	private static void waitForToast(final String text) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is compared, so each step expects text that differs from
				// the previous toast; a repeat would match at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 20000);
	}

	private static String lastReport(ApiStandIn server) {
		String last = null;
		// The loop keeps the last matching URI, so each call reflects the newest report.
		for (String uri : server.requestUris) {
			if (uri.startsWith(REPORT + "?")) {
				last = uri;
			}
		}
		// With no match, valueOf yields the string "null", so the contains assertions fail with
		// that as their message instead of throwing.
		return String.valueOf(last);
	}
}
