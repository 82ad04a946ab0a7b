/*
 * Sends one alink per module and source through ActionDispatcher.startPage, and waits for a
 * fragment of the expected class to be added, visible and, where a text is given, showing that
 * text. links and screens are parallel arrays: screens[i] is the class expected for links[i]. The
 * back stack is cleared before each link, so a screen opened earlier cannot satisfy a later check.
 * The first case arrives through AppHarness.start, as a notification tap hands it on.
 */
package cn.brivovia.gamemanagerhd.action;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.CategoryListFragment;
import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.GameGridFragment;
import cn.brivovia.gamemanagerhd.fragment.GameGridFragment2;
import cn.brivovia.gamemanagerhd.fragment.SettingDialogFragment;
import cn.brivovia.gamemanagerhd.fragment.SubjectGameListFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.gift.GiftDetailFragment;
import cn.brivovia.gamemanagerhd.ui.ReportDialog;

/**
 * Every module of an ng://alink opens its screen through ActionDispatcher, the actions being
 * registered from R.array.app_actions by their ActionAlias; an unknown module opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = { AppHarness.RealTabHost.class, AppHarness.RealTabSpec.class })
public class ActionDispatcherTest {

	@Test
	public void everyModuleOpensItsScreen() throws Exception {
		// As a notification tap hands it on: the game detail dialog over the home tab.
		MainActivity main = AppHarness.start("module=detail&src=game&gid=1001");
		// Game 1001 is the one the report link below names "Sky Racer", so its title shows once
		// the detail is filled.
		expect(main, GameDetailFragment.class, "Sky Racer");

		// Each link with a text its screen shows once filled (null: a dialog or web page, checked as opened).
		String[][] links = {
				{ "ng://alink?module=apppage&src=tab&name=category", "Racing" },
				{ "module=apppage&src=fragment&name=subjects", "Racing picks" },
				{ "module=dialog&name=setting", null },
				{ "module=dialog&name=report&gameid=1001&gamename=Sky%20Racer&gameversion=1.0.0", null },
				{ "module=detail&src=gift&gid=1001&sceneid=501", null },
				{ "module=list&src=collist&colid=3002", "Block Builder" },
				{ "module=subject_list&src=collist&colid=3001,3002&freeid=71", "Tank Hero" },
				{ "module=news&src=gid&gid=1001&type=news", null },
				{ "module=page&src=web&url=" + main.getString(R.string.api_host) + "/files/news/1.html", null },
		};
		// Must keep the same length and order as links; adding a link means adding its class at
		// the same index.
		Class<?>[] screens = { CategoryListFragment.class, GameGridFragment2.class, SettingDialogFragment.class,
				ReportDialog.class, GiftDetailFragment.class, GameGridFragment.class, SubjectGameListFragment.class,
				DualWebBrowserFragment.class, WebBrowserFragment.class };
		for (int i = 0; i < links.length; i++) {
			main.clearBackStack();
			ActionDispatcher.getInstance().startPage(main, links[i][0]);
			expect(main, screens[i], links[i][1]);
			AppHarness.screenshot(main, "alink-" + i);
		}

		// An unknown module, or a known one with an unknown source, opens nothing.
		main.clearBackStack();
		ActionDispatcher.getInstance().startPage(main, "module=nosuch&src=game&gid=1001");
		ActionDispatcher.getInstance().startPage(main, "module=list&src=nosuch&colid=3002");
		// Idling the main looper runs any fragment transaction these calls posted. Without it, the
		// count below could be read before such a transaction takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().getBackStackEntryCount() == 0);
	}

	// Polls up to 20 s. With a null text, the check stops at the fragment being added, shown and
	// having a view.
	private static void expect(final MainActivity main, final Class<?> screen, final String text) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Fragment f : main.getFragmentManager().getFragments()) {
					// A screen of the right class that is hidden under another one, or has no view
					// yet, does not count.
					if (screen.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null
							&& (text == null || AppHarness.findText(f.getView(), text) != null)) {
						return true;
					}
				}
				return false;
			}
		}, 20000);
	}
}
