/*
 * Starts MainActivity on the subjects alink, waits for the GameGridFragment2 under main_content to
 * show its tiles, then taps the "Racing picks" tile and waits for a SubjectGameListFragment
 * holding one titled grid for each collection. The anonymous callables pass the views they find
 * back through one-element arrays, because only final locals can be captured. The test then checks
 * each grid's game count and its title texts.
 */
package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * The alink module=apppage&name=subjects shows the grid of subject tiles (ad position 987);
 * a tile opens its subject, a page of titled game grids, one for each of its collections.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SubjectsTest {

	@Test
	public void subjectGridOpensASubjectsGameLists() throws Exception {
		final MainActivity main = AppHarness.start("module=apppage&src=fragment&name=subjects");
		final GridView[] tiles = new GridView[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The fragment is looked up again on each poll because the page under main_content
				// may still be replaced. The wait ends only when a tile's text appears, which
				// means the grid's adapter has loaded.
				Fragment page = main.getFragmentManager().findFragmentById(R.id.main_content);
				tiles[0] = page instanceof GameGridFragment2 && page.getView() != null
						? (GridView) page.getView().findViewById(R.id.game_gridview) : null;
				return tiles[0] != null && AppHarness.findText(tiles[0], "Role-playing") != null;
			}
		}, 20000);
		assertNotNull(AppHarness.findText(tiles[0], "Racing picks"));
		AppHarness.screenshot(main, "subjects");

		// "Racing picks" is the subject of collections 3001 and 3002.
		View racing = tileWithText(tiles[0], "Racing picks");
		// The click is made with the tile's own view and its grid position, as a tap would be.
		tiles[0].performItemClick(racing, tiles[0].getPositionForView(racing), 0);
		final ViewGroup[] modules = new ViewGroup[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment page = main.getFragmentManager().findFragmentById(R.id.main_content);
				modules[0] = page instanceof SubjectGameListFragment && page.isVisible()
						? (ViewGroup) page.getView().findViewById(R.id.layout_content) : null;
				// Two children means one grid module for each of the subject's two collections.
				return modules[0] != null && modules[0].getChildCount() == 2
						&& AppHarness.findText(modules[0], "Block Builder") != null
						&& AppHarness.findText(modules[0], "Puzzles") != null;
			}
		}, 20000);
		AppHarness.screenshot(main, "subject");
		// The first collection's grid holds 4 games and the second holds 3, read from each
		// module's gv_view adapter.
		assertEquals(4, ((GridView) modules[0].getChildAt(0).findViewById(R.id.gv_view)).getAdapter().getCount());
		assertEquals(3, ((GridView) modules[0].getChildAt(1).findViewById(R.id.gv_view)).getAdapter().getCount());
		assertTrue(AppHarness.findText(modules[0], "Sky Racer") != null);
		// Each grid is titled from the subject's look: "main,sub" per list, ";" between lists.
		assertNotNull(AppHarness.findText(modules[0].getChildAt(0), "Racing"));
		assertNotNull(AppHarness.findText(modules[0].getChildAt(0), "Fast and loud"));
		assertNotNull(AppHarness.findText(modules[0].getChildAt(1), "Think first"));
	}

	/**
	 * Only the grid's current child views are scanned, so a tile that is not laid out is not
	 * found. Failing to find one throws an AssertionError that names the text.
	 */
	private static View tileWithText(GridView grid, String text) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (AppHarness.findText(grid.getChildAt(i), text) != null) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no tile " + text);
	}
}
