package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.home.HeadlineView;
import cn.brivovia.gamemanagerhd.fragment.home.HomeSubjectView;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePageGridView;
import cn.brivovia.gamemanagerhd.fragment.widget.NetGamePageGridView;
import cn.brivovia.gamemanagerhd.ui.indicator.SlideShowPageIndicator;

/**
 * The home tab fills its banner carousel (ads 753), new-games grid (collection 2001503),
 * subjects (ads 987) and net-game strip from the server; "All" opens the full new-games grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class HomeFragmentTest {

	@Test
	public void homeBlocksFillFromTheServerAndAllOpensTheFullGrid() throws Exception {
		final MainActivity main = AppHarness.start(null);
		final View home = main.getFragmentManager().findFragmentByTag("main_tab_home").getView();
		final HeadlineView headlines = (HeadlineView) home.findViewById(R.id.headlineView);
		final GamePageGridView newGames = (GamePageGridView) home.findViewById(R.id.game_gridview1);
		final HomeSubjectView subjects = (HomeSubjectView) home.findViewById(R.id.home_subjects);
		final NetGamePageGridView netGames = (NetGamePageGridView) home.findViewById(R.id.game_gridview3);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return headlines.getAdapter() != null && headlines.getAdapter().getCount() > 0
						&& newGames.getPageCount() > 0 && subjects.getAdapter() != null
						&& netGames.getPageCount() > 0
						&& AppHarness.findText(home, "Sky Racer") != null;
			}
		}, 30000);
		assertTrue(AppHarness.server().requestUris.toString().contains("key=a201-b101-c201"));
		assertEquals(4, headlines.getAdapter().getCount());
		// 16 new games, three columns by two rows a page.
		assertEquals(3, newGames.getPageCount());
		// Three subjects and the "more subjects" tile.
		assertEquals(4, subjects.getAdapter().getCount());
		AppHarness.screenshot(main, "home-top");
		((ScrollView) ((View) headlines.getParent()).getParent().getParent()).scrollTo(0, 10000);
		AppHarness.screenshot(main, "home-bottom");

		main.findViewById(R.id.btn_show_all1).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = main.getFragmentManager().findFragmentById(R.id.main_content);
				if (!(page instanceof GameGridFragment) || page.getView() == null) {
					return false;
				}
				GridView grid = (GridView) page.getView().findViewById(R.id.game_gridview);
				// All 16 games of collection 2001503.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 16;
			}
		}, 20000);
		AppHarness.screenshot(main, "home-all-new-games");
	}

	// A bare Application: the app's own starts once a sandbox, and the test above needs it.
	@Test
	@Config(application = Application.class)
	public void noHeadlinesLeaveTheIndicatorWithoutDots() {
		// The headline indicator as home_fragment.xml declares it, given an empty headline list
		// before it has any dots.
		SlideShowPageIndicator indicator = new SlideShowPageIndicator(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.dot_drawable, "@drawable/pager_dots_with_number").build());
		indicator.setItemCount(0);
		assertEquals(0, indicator.getItemCount());
	}
}
