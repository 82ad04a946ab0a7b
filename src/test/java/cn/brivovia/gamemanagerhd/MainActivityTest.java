/*
 * Drives MainActivity through tab clicks, a pushed GameGridFragment page, Back, and the two
 * popups, draining the main looper after each action with idle(). The three TAB_ arrays run in
 * parallel by index: each index gives the button id, fragment tag and fragment type of one tab.
 * RealBackPress, registered in @Config, sends onBackPressed through ActivityBackPress to
 * Activity's own method, so the back stack is popped instead of the activity finishing.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import cn.brivovia.gamemanagerhd.fragment.CategoryListFragment;
import cn.brivovia.gamemanagerhd.fragment.GameGridFragment;
import cn.brivovia.gamemanagerhd.fragment.HomeFragment;
import cn.brivovia.gamemanagerhd.fragment.MyGameTabFragment;
import cn.brivovia.gamemanagerhd.fragment.RankingFragment;

/**
 * The main shell. The four tabs switch, a page pushed over a tab is popped by Back (and by a
 * tab switch), and the search box and the ⋮ menu open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = MainActivityTest.RealBackPress.class)
public class MainActivityTest {

	/**
	 * Index 0 is home, 1 rank, 2 category and 3 download, and this order must match TAB_TAGS and
	 * TAB_TYPES.
	 */
	private static final int[] TAB_IDS = { R.id.main_tab_home, R.id.main_tab_rank, R.id.main_tab_category,
			R.id.main_tab_download };
	private static final String[] TAB_TAGS = { "main_tab_home", "main_tab_rank", "main_tab_category",
			"main_tab_download" };
	private static final Class<?>[] TAB_TYPES = { HomeFragment.class, RankingFragment.class,
			CategoryListFragment.class, MyGameTabFragment.class };

	@Test
	public void tabsSwitchBackPopsAndSearchAndMenuOpen() throws Exception {
		MainActivity main = AppHarness.start(null);
		FragmentManager fm = main.getFragmentManager();
		// Visits rank, category, download and then home. It ends on home so the home tab's
		// btn_show_all1 is present for the next part.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(TAB_IDS[i]).performClick();
			idle();
			// Every tag is checked in each round, and only the clicked tab may be shown. A tab
			// that was never created has a null fragment, which counts as hidden.
			for (int j = 0; j < TAB_TAGS.length; j++) {
				Fragment tab = fm.findFragmentByTag(TAB_TAGS[j]);
				if (j == i) {
					assertTrue(TAB_TYPES[i].isInstance(tab));
					assertTrue(tab.getView().isShown());
				} else {
					assertTrue(tab == null || tab.isHidden());
				}
			}
		}

		// A page over the home tab; Back pops it and shows the tab again, with its title.
		String title = String.valueOf(main.getActionBar().getTitle());
		main.findViewById(R.id.btn_show_all1).performClick();
		idle();
		// One back-stack entry means the show-all page was pushed into main_content as a
		// transaction.
		assertEquals(1, fm.getBackStackEntryCount());
		assertTrue(fm.findFragmentById(R.id.main_content) instanceof GameGridFragment);
		assertTrue(fm.findFragmentByTag(TAB_TAGS[0]).isHidden());
		// The action bar now carries the pushed page's own title, not the tab's.
		assertEquals("\u65b0\u54c1", String.valueOf(main.getActionBar().getTitle()));
		// This call goes through RealBackPress, so it pops the back stack rather than finishing
		// the activity.
		main.onBackPressed();
		idle();
		assertEquals(0, fm.getBackStackEntryCount());
		assertTrue(fm.findFragmentByTag(TAB_TAGS[0]).getView().isShown());
		assertEquals(title, String.valueOf(main.getActionBar().getTitle()));

		// A tab switch drops the pages pushed over the previous tab.
		main.findViewById(R.id.btn_show_all1).performClick();
		idle();
		main.findViewById(R.id.main_tab_rank).performClick();
		idle();
		// Zero entries after switching to rank shows that the switch cleared the page pushed over
		// home.
		assertEquals(0, fm.getBackStackEntryCount());
		main.findViewById(R.id.main_tab_home).performClick();
		idle();

		// The search box opens its popup; the ⋮ button opens the menu.
		touch(main.findViewById(R.id.search_bar));
		idle();
		// getLatestPopupWindow gives the most recently shown popup, so it is read right after each
		// opening.
		PopupWindow search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(search.isShowing());
		assertNotNull(search.getContentView().findViewById(R.id.search_suggesting_listview));
		search.dismiss();
		main.findViewById(R.id.btn_more).performClick();
		idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		assertNotNull(menu.getContentView().findViewById(R.id.setting));
		AppHarness.screenshot(main, "main-menu");
		menu.dismiss();
	}

	/**
	 * Robolectric's Activity shadow makes onBackPressed a plain finish(); this one runs the
	 * platform's own, which pops the fragment back stack first.
	 */
	@Implements(Activity.class)
	public static class RealBackPress extends ShadowActivity {
		/**
		 * The activity this shadow belongs to, filled in by Robolectric.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void onBackPressed() {
			// The reflector with @Direct calls Activity's real onBackPressed and bypasses the
			// shadows. Calling activity.onBackPressed() here would come straight back into this
			// method.
			reflector(ActivityBackPress.class, activity).onBackPressed();
		}
	}

	@ForType(Activity.class)
	public interface ActivityBackPress {
		@Direct
		void onBackPressed();
	}

	/**
	 * Runs the tasks already due on the paused main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v) {
		// Both events share one timestamp. The point (1, 1) lies just inside the view's top-left
		// corner.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
