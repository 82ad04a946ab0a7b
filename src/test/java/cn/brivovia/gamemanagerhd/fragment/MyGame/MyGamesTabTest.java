/*
 * Installs packages, follows one game, opens the My Games page by alink, and checks the installed
 * grid, each item's popup menu, the followed sub-tab's manage mode and the gift sub-tab. The last
 * part builds a PopupWindowHelper and a GameItemPresenter directly, binds a DownloadRecord in each
 * state from 1 to 5, and checks the menu's labels and which entries are enabled. The helpers find
 * the shown grid, open an item's popup, and search the view tree for a shown view with a given id.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.gift.InterestedGameManager;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;

/**
 * The My Games tab lists the installed games under the server's names, each item's menu
 * offers what its state allows, the sub-tabs switch, and the followed sub-tab has its manage mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class})
public class MyGamesTabTest {

	@Test
	public void listsInstalledGamesWithTheirMenusAndFollowedGames() throws Exception {
		// Three packages are installed but the grid below must hold two, so com.other.notes is
		// left out; the names shown are the server's, such as "Sky Racer".
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		AppHarness.installGame("com.example.game02", "dragon", 11);
		AppHarness.installGame("com.other.notes", "Notes", 3);
		GameItem followed = new GameItem();
		followed.getValueMap().put("game:id", 1003);
		followed.getValueMap().put("game:name", "Block Builder");
		followed.getValueMap().put("gpkg:packageName", "com.example.game03");
		// The game is followed through the manager before start, so the followed sub-tab already
		// lists Block Builder.
		assertTrue(InterestedGameManager.getInstance().followGame(followed));

		final MainActivity main = AppHarness.start("module=apppage&src=tab&name=download");
		final View root = main.getWindow().getDecorView();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Sky Racer") != null && AppHarness.findText(root, "Dragon Quest Lite") != null;
			}
		}, 30000);
		// shownGrid skips hidden grids and returns the first shown GridView in the tree.
		AbsListView grid = shownGrid(root);
		assertEquals(2, grid.getCount());
		AppHarness.screenshot(main, "c6-my-games");

		// Sky Racer is a net game with news: every entry; Dragon Quest Lite has neither forum nor guides.
		View menu = openMenu(grid, "Sky Racer");
		assertTrue(((Button) menu.findViewById(R.id.button)).getText().toString().endsWith("打开"));
		assertEquals("卸载", ((TextView) menu.findViewById(R.id.textView_delete)).getText().toString());
		assertTrue(menu.findViewById(R.id.textView_forum).isEnabled() && menu.findViewById(R.id.textView_strategies).isEnabled()
				&& menu.findViewById(R.id.textView_detail).isEnabled() && menu.findViewById(R.id.textView_share).isEnabled());
		// The launch is only checked on the Intent that waitForStartedActivity returns, whose
		// component package must be the installed game's.
		menu.findViewById(R.id.button).performClick();
		// the message pump's thread hands the launch on
		Intent launched = AppHarness.waitForStartedActivity(RuntimeEnvironment.getApplication());
		assertEquals("com.example.game01", launched.getComponent().getPackageName());
		menu = openMenu(grid, "Dragon Quest Lite");
		assertFalse(menu.findViewById(R.id.textView_forum).isEnabled() || menu.findViewById(R.id.textView_strategies).isEnabled());
		assertTrue(menu.findViewById(R.id.textView_detail).isEnabled());
		menu.findViewById(R.id.textView_detail).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getFragmentManager().findFragmentByTag("GameDetailFragment") != null;
			}
		}, 10000);
		// Choosing the detail entry must also close the popup.
		assertFalse(latestPopup().isShowing());

		// The followed sub-tab: the manage button switches to "完成" and shows each card's cancel.
		main.findViewById(R.id.tab_my_followed).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Block Builder") != null;
			}
		}, 10000);
		// The manage button is btn_gift_manager, shown only while the followed sub-tab is active,
		// as the gift sub-tab check at the end confirms.
		final Button manage = (Button) main.findViewById(R.id.btn_gift_manager);
		assertTrue(manage.isShown());
		manage.performClick();
		assertEquals("完成", manage.getText().toString());
		// Idling the looper lets the cards rebind in manage mode before the search for a shown
		// cancel view.
		shadowOf(Looper.getMainLooper()).idle();
		View cancel = shownView(root, R.id.cancel_follow);
		assertNotNull(cancel);
		AppHarness.screenshot(main, "c6-followed-manage");
		cancel.performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "暂无关注的游戏") != null;
			}
		}, 10000);
		// After the cancel, the empty-list text appears and the manager no longer follows 1003.
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1003));
		main.findViewById(R.id.tab_my_gift).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "暂无礼包") != null;
			}
		}, 10000);
		assertFalse(manage.isShown());

		// A download's menu follows its state: pause while running, resume, install, and no delete
		// while installing.
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The helper and presenter are built on the application context, outside the activity's
		// views.
		PopupWindowHelper popup = new PopupWindowHelper(app, R.layout.main_my_games_popup_menu);
		GameItemPresenter presenter = new GameItemPresenter(app);
		// Game id 1004, its package, name and version; the loop below changes only the record's
		// state field.
		DownloadRecord record = new DownloadRecord(1004, "com.example.game04", "Star Defender", "1.3.0", 13, null, null,
				1000L, 0, 1, "Shooter", 0, false, null);
		DownloadItem item = new DownloadItem(null, record);
		// Indexed by state minus one: state 1 expects "暂停", 2 "继续", 3 "安装", 4 "继续" and 5 "安装";
		// delete is disabled only at state 5.
		String[] labels = {"暂停", "继续", "安装", "继续", "安装"};
		for (int state = 1; state <= 5; state++) {
			record.state = state;
			// The same popup and item are rebound on each pass, so each check reads the popup's
			// content after the binding for that state.
			presenter.bindView(popup, item);
			Button action = (Button) popup.getContentView().findViewById(R.id.button);
			TextView delete = (TextView) popup.getContentView().findViewById(R.id.textView_delete);
			assertTrue(state + ": " + action.getText(), action.getText().toString().endsWith(labels[state - 1]));
			assertEquals("删除", delete.getText().toString());
			assertEquals(state != 5, delete.isEnabled());
			// no game info for a game that is not installed: only its detail page
			assertTrue(popup.getContentView().findViewById(R.id.textView_detail).isEnabled());
			assertFalse(popup.getContentView().findViewById(R.id.textView_share).isEnabled());
		}
	}

	// Searches only the grid's laid-out children; the position handed to performItemClick is the
	// adapter position, e.g. child 1 with first visible 3 gives 4. Throws AssertionError when no
	// child shows the title.
	private static View openMenu(AbsListView grid, String title) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			if (AppHarness.findText(child, title) != null) {
				grid.performItemClick(child, grid.getFirstVisiblePosition() + i, 0);
				// Idling lets the item click's handler show the popup before it is fetched.
				shadowOf(Looper.getMainLooper()).idle();
				PopupWindow popup = latestPopup();
				assertTrue(popup.isShowing());
				return popup.getContentView();
			}
		}
		throw new AssertionError("no item " + title);
	}

	// The popup the application's shadow recorded last.
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// Depth-first; returns the first GridView that isShown, as an AbsListView, or null.
	private static AbsListView shownGrid(View v) {
		if (v instanceof GridView && v.isShown()) {
			return (AbsListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AbsListView found = shownGrid(g.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// Depth-first; a view counts only if its id matches and it isShown, so hidden copies in other
	// cards are skipped; returns null when none.
	private static View shownView(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = shownView(g.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
