package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.BusinessConst;

/**
 * The category tab shows the category grid (key=302); a category opens CategoryDetailFragment
 * with the categories beside a grid of that category's games (key=105, or key=1012 for the
 * "excellent" category), and picking another category there reloads the grid. A load that
 * succeeds after failed ones takes its error view away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class CategoryListFragmentTest {

	@Test
	public void categoryGridOpensTheCategorysGames() throws Exception {
		final MainActivity main = AppHarness.start(null);
		main.findViewById(R.id.main_tab_category).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		CategoryListFragment list = (CategoryListFragment) main.getFragmentManager().findFragmentByTag("main_tab_category");
		ViewGroup container = (ViewGroup) list.getView();
		final GridView categories = (GridView) container.getChildAt(0);
		waitForCategories(categories);
		AppHarness.screenshot(main, "categories");

		// Two failed loads, then one that succeeds, leave the grid alone on the page.
		list.onRequestError(BusinessConst.DataStoreKeys.CATALOG_PAGE);
		list.onRequestError(BusinessConst.DataStoreKeys.CATALOG_PAGE);
		list.onRequestComplete(BusinessConst.DataStoreKeys.CATALOG_PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, container.getChildCount());
		assertEquals(View.VISIBLE, categories.getVisibility());
		waitForCategories(categories);

		click(categories, "Racing");
		final Fragment[] detail = new Fragment[1];
		waitForGames(main, detail, "Sky Racer", 2);
		assertTrue(detail[0] instanceof CategoryDetailFragment);
		assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
		assertTrue(AppHarness.server().requestUris.toString().contains("key=105"));
		AppHarness.screenshot(main, "category-racing");

		// Another category from the side list reloads the grid with its games.
		AdapterView<?> side = (AdapterView<?>) detail[0].getView().findViewById(R.id.category_list);
		click(side, "RPG");
		waitForGames(main, detail, "Legend Online", 3);
		// The "excellent" category (type yzyx) lists the excellent games through key=1012.
		click(side, "Excellent");
		waitForGames(main, detail, "Space Colony", 5);
		assertTrue(AppHarness.server().requestUris.toString().contains("key=1012"));
	}

	private static void waitForCategories(final GridView categories) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return categories.getAdapter() != null && categories.getAdapter().getCount() == 7
						&& AppHarness.findText(categories, "Racing") != null;
			}
		}, 30000);
	}

	private static void waitForGames(final MainActivity main, final Fragment[] detail, final String name, final int count) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				detail[0] = main.getFragmentManager().findFragmentById(R.id.main_content);
				View view = detail[0] == null ? null : detail[0].getView();
				GridView games = view == null ? null : (GridView) view.findViewById(R.id.game_gridview);
				return games != null && games.getAdapter() != null && games.getAdapter().getCount() == count
						&& AppHarness.findText(games, name) != null;
			}
		}, 20000);
	}

	/** Taps the shown item of list that shows name. */
	private static void click(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHarness.findText(list.getChildAt(i), name) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
				return;
			}
		}
		throw new AssertionError(name + " not shown");
	}
}
