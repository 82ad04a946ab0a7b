package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * The rank tab shows the new, summary and net-game lists (key=102 with orderid 4, 7, 0 and
 * isnetgame 0, 0, 1), 20 rows a page; reaching the last row asks for the next page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class RankingFragmentTest {

	@Test
	public void threeRankListsFillAndPage() throws Exception {
		final MainActivity main = AppHarness.start(null);
		main.findViewById(R.id.main_tab_rank).performClick();
		// Idled so the tab's fragment is attached before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		final View rank = main.getFragmentManager().findFragmentByTag("main_tab_rank").getView();
		final ListView newGames = list(rank, R.id.game_list1);
		final ListView summary = list(rank, R.id.game_list2);
		final ListView netGames = list(rank, R.id.game_list3);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A full page is 20 rows. The net-game list has only 7, which is fewer than a
				// page, so it asks for no next page.
				return count(newGames) == 20 && count(summary) == 20 && count(netGames) == 7;
			}
		}, 30000);
		assertTrue(newGames.isShown() && summary.isShown() && netGames.isShown());
		// New games by upload time, the summary by downloads.
		assertNotNull(AppHarness.findText(newGames.getChildAt(0), "Legend Online"));
		assertNotNull(AppHarness.findText(summary.getChildAt(0), "Mystic Cards"));
		// The stored URIs are URL-encoded; decoding turns the "|" and "^" separators back into
		// plain characters before matching.
		String uris = URLDecoder.decode(AppHarness.server().requestUris.toString(), "UTF-8");
		assertTrue(uris.contains("key=102&params=orderid|4^isnetgame|0^pstart|0^pcount|20"));
		assertTrue(uris.contains("key=102&params=orderid|7^isnetgame|0^pstart|0^pcount|20"));
		assertTrue(uris.contains("key=102&params=orderid|0^isnetgame|1^pstart|0^pcount|20"));
		AppHarness.screenshot(main, "rank");

		// The last row of a full page asks for the next one; the empty answer ends the list.
		summary.setSelection(19);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The next page starts at pstart 20. Its answer is empty, so the count must stay
				// at 20.
				return URLDecoder.decode(AppHarness.server().requestUris.toString(), "UTF-8")
						.contains("orderid|7^isnetgame|0^pstart|20^pcount|20") && count(summary) == 20;
			}
		}, 20000);
		assertEquals(20, count(summary));

		// A change of language recreates the activity; the retained rank page gives back its lists,
		// and the short net-game list loads again from its first row.
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// until its last row is no longer the loading footer
				int n = count(netGames);
				// n == 0 also ends the wait, so an empty list fails on the assert below instead of
				// timing out.
				return n == 0 || netGames.getAdapter().getItem(n - 1) != null;
			}
		}, 20000);
		assertEquals(7, count(netGames));
	}

	private static ListView list(View rank, int id) {
		return (ListView) rank.findViewById(id).findViewById(R.id.listview);
	}

	private static int count(ListView list) {
		// A list with no adapter yet counts as 0, so polling before the first load does not throw.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
