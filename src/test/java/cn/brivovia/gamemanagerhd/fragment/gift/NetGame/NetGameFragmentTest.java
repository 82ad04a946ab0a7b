/*
 * Opens the net-game zone from the home strip and checks each of its views in turn. The views are
 * the latest gifts beside the installed games' gifts, getting a gift from a cell, the privileged
 * gifts chosen from the menu, the beta timeline and the expected games. The test sets the device
 * identity and installs one game itself. It keeps its own idle helper, because the shared one
 * belongs to the parent package and cannot be reached from here. The cell helper finds a gift row
 * from its title text.
 */
package cn.brivovia.gamemanagerhd.fragment.gift.NetGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftPromptItemView;
import cn.brivovia.gamemanagerhd.ui.PageGridView;
import cn.brivovia.gamemanagerhd.ui.indicator.TextIndicator;

/**
 * The home strip's "show all" on its gifts tab opens the net-game zone: the latest gifts with
 * the installed games' gifts beside them, a gift got from its cell, the privileged gifts from the
 * menu, the beta timeline and the expected games.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class NetGameFragmentTest {

	/**
	 * Sets an IMEI and installs Sky Racer, so the installed-games side has a gift to show.
	 */
	@Before
	public void giveDeviceAnImeiAndAGame() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		AppHarness.installGame("com.example.game01", "Sky Racer", 1);
	}

	private static void waitForText(final View root, final String text) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, text) != null;
			}
		}, 30000);
	}

	/**
	 * Runs the main looper for ms by polling a condition that becomes true only once the time has
	 * passed.
	 */
	private static void idle(long ms) {
		final long end = System.currentTimeMillis() + ms;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, ms + 1000);
	}

	/**
	 * Walks up the parents of the view holding the title until it reaches the enclosing
	 * GiftPromptItemView. It returns null if the title is not found or has no such ancestor.
	 */
	private static GiftPromptItemView cell(View root, String title) {
		View text = AppHarness.findText(root, title);
		while (text != null && !(text instanceof GiftPromptItemView)) {
			text = (View) text.getParent();
		}
		return (GiftPromptItemView) text;
	}

	/**
	 * Counts how many times the latest-gift list page has been requested so far.
	 */
	private static int kaListRequests() throws Exception {
		return Collections.frequency(AppHarness.server().requests, "/api/op.ka.basic.getLatestKaList");
	}

	@Test
	public void theZoneShowsGiftsInstalledGamesBetasAndExpectedGames() throws Exception {
		final MainActivity main = AppHarness.start(null);
		final View root = main.getWindow().getDecorView();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View showAll = main.findViewById(R.id.btn_show_all3);
				// and the zone's three pages have come, so the third can be picked
				PageGridView zone = (PageGridView) main.findViewById(R.id.game_gridview3);
				return showAll != null && showAll.isShown() && zone.getPageCount() == 3;
			}
		}, 30000);
		((ViewGroup) main.findViewById(R.id.netgame_text_indicator)).getChildAt(2).performClick();
		// The indicator's third child has just been picked; the page-count wait guarantees that
		// child exists.
		main.findViewById(R.id.btn_show_all3).performClick();

		waitForText(root, "Sky Racer starter pack");
		// The installed-games side shows the game_gift_desc text formatted with 1.
		waitForText(root, main.getString(R.string.game_gift_desc, 1));
		assertNotNull(AppHarness.findText(root, "Legend Online new-player pack"));
		AppHarness.screenshot(main, "netgame-all");
		// The list ends where a page comes back empty.
		idle(2000);
		// Two seconds after the list settles, the request count is taken. Two seconds later it
		// must be unchanged, showing that paging has stopped.
		int asked = kaListRequests();
		idle(2000);
		assertEquals(asked, kaListRequests());

		// A cell's button gets the gift and shows its code.
		cell(root, "Sky Racer starter pack").findViewById(R.id.button).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DialogFragment box = (DialogFragment) main.getFragmentManager().findFragmentByTag("MessageBox");
				return box != null && box.getView() != null && AppHarness.findText(box.getView(), "领取成功") != null;
			}
		}, 30000);
		((DialogFragment) main.getFragmentManager().findFragmentByTag("MessageBox")).dismiss();
		// After the box closes, the same cell shows the got-successfully status.
		waitForText(cell(root, "Sky Racer starter pack"), main.getString(R.string.gift_status_get_success));

		// The menu's privileged gifts.
		main.findViewById(R.id.checkBox_chose_type).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.listView);
		items.performItemClick(items.getChildAt(3), 3, 0);
		waitForText(root, "Mystic Cards privileged pack");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Sky Racer starter pack") == null;
			}
		}, 30000);
		assertNotNull(AppHarness.findText(root, "特权礼包"));

		// Switches to the beta timeline tab, where both Zombie Siege and Legend Online are listed.
		main.findViewById(R.id.checkBox02).performClick();
		waitForText(root, "Zombie Siege");
		assertNotNull(AppHarness.findText(root, "Legend Online"));
		AppHarness.screenshot(main, "netgame-beta");

		// Switches to the expected-games tab, which has no installed-games section.
		main.findViewById(R.id.checkBox00).performClick();
		waitForText(root, "Mystic Cards");
		assertNull(AppHarness.findText(root, "已安装游戏的礼包"));
		AppHarness.screenshot(main, "netgame-expect");
	}
}
