/*
 * Opens the app on a game's detail dialog through the alink and walks through its parts in one
 * test: the summary text and download button, the screenshot gallery and its full-screen view, the
 * detail and comment tabs' local pages, and the follow toggle. That last part includes the
 * confirmation before unfollowing and the refusal once ten other games are followed. The follow
 * state lives in the InterestedGameManager singleton, which the test both reads and fills
 * directly, so the steps depend on running in this order.
 */
package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.gift.InterestedGameManager;
import cn.brivovia.gamemanagerhd.ui.ToggleLabeledImageButton;
import cn.brivovia.gamemanagerhd.ui.ecogallery.EcoGalleryAdapterView;

/**
 * The alink module=detail opens the game detail dialog with the game's summary, the download
 * button, the follow toggle, the three tabs and the screenshot gallery; unfollowing asks first, and
 * a follow beyond the ten-game limit is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public class GameDetailTest {

	@Test
	public void detailDialogShowsSummaryTabsGalleryAndFollows() throws Exception {
		// No tab parameter is given; the tab checks further down switch tabs by tag themselves.
		final MainActivity main = AppHarness.start("module=detail&src=game&gid=1001");
		final Fragment[] detail = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				detail[0] = main.getFragmentManager().findFragmentByTag("GameDetailFragment");
				return detail[0] != null && detail[0].getView() != null
						&& AppHarness.findText(detail[0].getView(), "Sky Racer") != null;
			}
		}, 20000);
		// The captured final view is read later inside the gallery's Callable and by every lookup
		// that follows.
		final View view = detail[0].getView();
		assertNotNull(AppHarness.findText(view, "分类：Racing"));
		Button download = (Button) view.findViewById(R.id.btn_download);
		assertTrue(download.isEnabled());
		assertEquals("下载", download.getText().toString());

		// Screenshots: the capture tab shows the game's two, and a tap opens them full-screen.
		final EcoGalleryAdapterView<?> gallery = (EcoGalleryAdapterView<?>) view.findViewById(R.id.gallery);
		// Waits on both the adapter count and a laid-out first child, because the tap below needs
		// real bounds to aim at the child's centre.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// until the first screenshot has its picture, and so its size
				return gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2 && gallery.getChildCount() > 0
						&& gallery.getChildAt(0).getWidth() > 0;
			}
		}, 20000);
		AppHarness.screenshot(((DialogFragment) detail[0]).getDialog().getWindow().getDecorView(), "game-detail");
		View first = gallery.getChildAt(0);
		// A down and an up 50 ms apart at the same point form a tap; for example, a child at left
		// 0 with width 200 gets x = 100.
		long now = SystemClock.uptimeMillis();
		float x = first.getLeft() + first.getWidth() / 2f;
		float y = first.getTop() + first.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper runs the posted click handling, so the gallery dialog fragment is
		// added before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentByTag("GalleryFragment") instanceof GalleryDialogFragment);

		// The detail and comment tabs load the local pages for this game.
		TabHost tabs = (TabHost) view.findViewById(android.R.id.tabhost);
		// Each tab's WebView URL must end with the page and the gid; the detail page's file must
		// also exist at html/game/detail.html under the app's files directory.
		tabs.setCurrentTabByTag("detail");
		assertTrue(((WebView) findWebView(tabs.getCurrentView())).getUrl().endsWith("/game/detail.html?gid=1001"));
		assertTrue(new File(main.getFilesDir(), "html/game/detail.html").isFile());
		tabs.setCurrentTabByTag("comment");
		assertTrue(((WebView) findWebView(tabs.getCurrentView())).getUrl().endsWith("/game/comment.html?gid=1001"));

		// Follow: the toggle follows the game and says so.
		ToggleLabeledImageButton follow = (ToggleLabeledImageButton) view.findViewById(R.id.btn_follow);
		// The toggle's click changes the singleton's state without any wait in between, so the
		// assertion right after performClick reads the new state.
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1001));
		follow.performClick();
		assertTrue(InterestedGameManager.getInstance().isFollowingId(1001));
		// The latest dialog confirms the follow. It is dismissed before the next click, so the
		// next latest dialog is the unfollow question.
		AlertDialog said = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(AppHarness.findText(said.getWindow().getDecorView(), "关注成功"));
		assertNotNull(AppHarness.findText(follow, "已关注"));

		// Unfollowing asks first; "确定" unfollows.
		said.dismiss();
		follow.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(AppHarness.findText(ask.getWindow().getDecorView(), "取消关注"));
		// The positive button confirms the unfollow; idling the looper lets its handler run before
		// the state is checked.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1001));
		assertNotNull(AppHarness.findText(follow, "关注"));

		// With ten games followed already, the follow is refused and the toggle goes back.
		for (int id = 2001; id <= 2010; id++) {
			// GameItem values are set by key, "game:id" and "game:name", in its value map.
			GameItem other = new GameItem();
			other.getValueMap().put("game:id", id);
			other.getValueMap().put("game:name", "Game " + id);
			assertTrue(InterestedGameManager.getInstance().followGame(other));
		}
		follow.performClick();
		said = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(AppHarness.findText(said.getWindow().getDecorView(), "关注失败"));
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1001));
		assertNotNull(AppHarness.findText(follow, "关注"));
	}

	// Returns View rather than WebView, so callers cast; it gives the first WebView found
	// depth-first, or null.
	private static View findWebView(View v) {
		if (v instanceof WebView) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View w = findWebView(g.getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}
}
