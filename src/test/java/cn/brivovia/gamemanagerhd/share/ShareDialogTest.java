/*
 * Exercises the share dialog from two entry points in the running app: the My Games item menu and
 * the game detail's share button. openMenu finds the shown grid and clicks Sky Racer's item, and
 * openShareDialog clicks a button, idles the main looper and returns the newest dialog. The test
 * makes three rounds. In the first, the WeChat cell shows a failure toast and closes the dialog.
 * In the second, the detail's share removes the detail fragment and "More" fires a chooser whose
 * send intent carries the subject, the text and an icon stream. In the third, the Weibo cell shows
 * a toast while the dialog stays.
 */
package cn.brivovia.gamemanagerhd.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * My Games' share item and the game detail's share button open the grid of the platforms in
 * R.array.platform_list; "More" hands the game's text and icon to Android's send chooser, and a
 * social platform the SDK can't reach says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public class ShareDialogTest {

	// Expected share text: a fixed Chinese sentence naming the game, followed by game 1001's page
	// link on the local test server.
	private static final String TEXT = "我正在玩Sky Racer，快来下载吧：http://127.0.0.1:18080/game.html?gid=1001";

	@Test
	public void sharesAGameFromMyGamesAndTheDetail() throws Exception {
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		// The link opens the app straight on the download tab, where My Games' grid is shown.
		final MainActivity main = AppHarness.start("module=apppage&src=tab&name=download");
		final View root = main.getWindow().getDecorView();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Sky Racer") != null;
			}
		}, 30000);

		// My Games' share item: the platforms, with the last row's dividers hidden; WeChat can't be reached.
		ShareDialog dialog = openShareDialog(openMenu(root).findViewById(R.id.textView_share));
		GridView grid = (GridView) dialog.findViewById(R.id.share_gridView);
		String[] titles = main.getResources().getStringArray(R.array.platform_list);
		// All 8 cells are laid out at once; the loop below calls getChildAt(i) for each title, so
		// platform_list must not hold more than 8.
		assertEquals(8, grid.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			View item = grid.getChildAt(i);
			assertEquals(titles[i], ((TextView) item.findViewById(R.id.name)).getText().toString());
			// With 8 cells in rows of four, indexes 4 to 7 are the last row and have hor_line
			// hidden, while 0 to 3 keep it visible.
			assertEquals(i >= 4, item.findViewById(R.id.hor_line).getVisibility() != View.VISIBLE);
		}
		AppHarness.screenshot(dialog.getWindow().getDecorView(), "f7-share-dialog");
		// Cell 0 is the WeChat one, as the toast shows; idling the main looper lets the click's
		// toast and dismissal happen before the checks.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法连接微信，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		// The detail's share button closes the detail; "More" sends the text and icon to the chooser.
		openMenu(root).findViewById(R.id.textView_detail).performClick();
		// The one-element array lets the anonymous Callable pass the found fragment out, since
		// locals it captures must be final.
		final Fragment[] detail = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				detail[0] = main.getFragmentManager().findFragmentByTag("GameDetailFragment");
				return detail[0] != null && detail[0].getView() != null && AppHarness.findText(detail[0].getView(), "Sky Racer") != null;
			}
		}, 20000);
		dialog = openShareDialog(detail[0].getView().findViewById(R.id.btn_share));
		// Opening the share dialog from the detail removes the detail fragment, so the lookup by
		// its tag gives null.
		assertNull(main.getFragmentManager().findFragmentByTag("GameDetailFragment"));
		// The icon's width is read from the dialog itself, to compare with the bitmap decoded from
		// the sent stream.
		int iconWidth = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.game_icon)).getDrawable()).getBitmap().getWidth();
		grid = (GridView) dialog.findViewById(R.id.share_gridView);
		// Index 7 is the last cell, More, which starts Android's chooser rather than a platform
		// SDK.
		grid.performItemClick(grid.getChildAt(7), 7, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Sky Racer", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI must resolve through the app's content resolver and decode to an image as
		// wide as the dialog's icon.
		Bitmap sent = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(stream));
		assertEquals(iconWidth, sent.getWidth());

		// A platform that signs in first can't reach its sign-in service: it says so, no sign-in page.
		dialog = openShareDialog(openMenu(root).findViewById(R.id.textView_share));
		grid = (GridView) dialog.findViewById(R.id.share_gridView);
		// Cell 4 is Sina Weibo; unlike the WeChat case the dialog stays open and is still the
		// latest dialog, so no sign-in dialog replaced it.
		grid.performItemClick(grid.getChildAt(4), 4, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("无法连接新浪微博，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	// Clicks, runs pending main-thread work, and fails unless the newest dialog is a ShareDialog
	// that is showing.
	private static ShareDialog openShareDialog(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
		return (ShareDialog) dialog;
	}

	/** Opens Sky Racer's item menu in My Games. */
	private static View openMenu(View root) {
		// Clicks the child showing Sky Racer with its adapter position, the first visible position
		// plus the child index (3 and 2 give 5), then returns the popup's content view.
		AbsListView grid = shownGrid(root);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			if (AppHarness.findText(child, "Sky Racer") != null) {
				grid.performItemClick(child, grid.getFirstVisiblePosition() + i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			}
		}
		// Reached only when no laid-out child shows Sky Racer.
		throw new AssertionError("no Sky Racer");
	}

	// Depth-first search for the first GridView that is shown, skipping grids on hidden tabs; null
	// when there is none.
	private static AbsListView shownGrid(View v) {
		if (v instanceof GridView && v.isShown()) {
			return (AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView found = shownGrid(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
