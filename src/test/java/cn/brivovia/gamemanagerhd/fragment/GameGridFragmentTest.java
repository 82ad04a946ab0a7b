/*
 * Starts the app on a list alink and checks that the main content becomes a GameGridFragment with
 * the expected title, item count and request parameters, then opens a second list on top of it.
 * Both request checks read AppHarness.server().requestUris after URL-decoding, so the key and
 * params are compared in their plain form.
 */
package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLDecoder;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;

/**
 * Module=list opens GameGridFragment, titled, with a collection's games (src=collist, key=101)
 * or a free zone's games (src=freelist, key=601), 18 a page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class GameGridFragmentTest {

	@Test
	public void collectionAndFreeZoneListsOpenTheirGrids() throws Exception {
		// The title arrives URL-encoded in the alink (%20) and must appear decoded as the action
		// bar title.
		final MainActivity main = AppHarness.start("module=list&src=collist&colid=3001&title=Racing%20picks");
		// The collection list must hold 4 items, with "Tank Hero" among the shown cells.
		waitForGrid(main, 4, "Tank Hero");
		assertEquals("Racing picks", String.valueOf(main.getActionBar().getTitle()));
		// The whole URI list is decoded as one string so the | and ^ separators in params match
		// literally; pstart 0 asks for the first page and pcount 18 is the page size.
		String uris = URLDecoder.decode(AppHarness.server().requestUris.toString(), "UTF-8");
		assertTrue(uris.contains("key=101&params=colid|3001^pstart|0^pcount|18"));
		AppHarness.screenshot(main, "list-collection");

		// The free zone: the games of its three collections.
		ActionDispatcher.getInstance().startPageWithTitle(main, "module=list&src=freelist&freeid=71", "Free zone");
		waitForGrid(main, 10, "Legend Online");
		// The free zone list is pushed on top, leaving two back stack entries.
		assertEquals(2, main.getFragmentManager().getBackStackEntryCount());
		assertEquals("Free zone", String.valueOf(main.getActionBar().getTitle()));
		uris = URLDecoder.decode(AppHarness.server().requestUris.toString(), "UTF-8");
		assertTrue(uris.contains("key=601&params=freeid|71^pstart|0^pcount|18"));
		AppHarness.screenshot(main, "list-freezone");
	}

	/**
	 * Looks the fragment up by the main_content container rather than by tag, and returns false
	 * while it is another type or has no view, grid or adapter yet; the timeout is 30000 ms.
	 */
	private static void waitForGrid(final MainActivity main, final int count, final String name) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = main.getFragmentManager().findFragmentById(cn.brivovia.gamemanagerhd.R.id.main_content);
				View view = page instanceof GameGridFragment ? page.getView() : null;
				GridView grid = view == null ? null : (GridView) view.findViewById(cn.brivovia.gamemanagerhd.R.id.game_gridview);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count
						&& AppHarness.findText(grid, name) != null;
			}
		}, 30000);
	}
}
