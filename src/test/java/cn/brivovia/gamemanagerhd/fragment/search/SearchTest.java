/*
 * Drives MainActivity's search box from suggestions through to results. Typing brings a suggestion
 * popup filled from the autocomplete endpoint, and submitting shows a results fragment tagged
 * search_result and records the word. The test then clears the box to reach the history, picks the
 * word to search again, and finally submits blank text. Results fragments are compared by identity
 * to tell whether a new search replaced the page. The word history is checked after each step.
 */
package cn.brivovia.gamemanagerhd.fragment.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.util.SearchHistory;

/**
 * The search box in MainActivity suggests from /autocomplete.html, submitting keeps the word
 * in the history and opens the results grid; a history pick searches again; blank text is not
 * submitted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SearchTest {

	@Test
	public void suggestsSubmitsAndShowsResults() throws Exception {
		final MainActivity main = AppHarness.start(null);
		// The search_src_text field inside the custom search view is the one that receives typing
		// and the IME action.
		SelfSearchView search = (SelfSearchView) main.findViewById(R.id.search_view);
		final EditText field = (EditText) search.findViewById(R.id.search_src_text);
		// The bar gets a simulated tap before text is set.
		touch(search.findViewById(R.id.search_bar));
		field.setText("sky");
		final ListView[] list = new ListView[1];
		// Polls up to 20 seconds for the latest popup to hold a suggestion list with at least one
		// entry. The array lets the Callable hand the list back.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				list[0] = popup == null ? null : (ListView) popup.getContentView().findViewById(R.id.search_suggesting_listview);
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
			}
		}, 20000);
		assertTrue(AppHarness.server().requests.contains("/autocomplete.html"));
		// The autocomplete answer gives exactly one suggestion for "sky".
		assertEquals(1, list[0].getAdapter().getCount());

		// The IME search action submits the text. The wait then requires the results grid to have
		// items and to show Sky Racer.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment results = main.getFragmentManager().findFragmentByTag("search_result");
				GridView grid = results == null || results.getView() == null ? null
						: (GridView) results.getView().findViewById(R.id.game_gridview);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0
						&& AppHarness.findText(results.getView(), "Sky Racer") != null;
			}
		}, 20000);
		// The submitted word is now first in the history.
		assertEquals("sky", SearchHistory.getInstance().loadHistory().getFirst());
		AppHarness.screenshot(main, "search-results");

		// Emptied, the box shows the history instead of suggestions.
		field.setText("");
		// The same popup is reused for the history, which holds the single word "sky".
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView history = (ListView) popup.getContentView().findViewById(R.id.search_suggesting_listview);
		assertTrue(popup.isShowing());
		assertEquals(1, history.getAdapter().getCount());
		// Builds the row directly from the adapter to read its name and to click it.
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("sky", ((TextView) row.findViewById(R.id.gamename)).getText().toString());

		// Picking it searches again; the word is kept once, and the new results replace the old.
		Fragment results = main.getFragmentManager().findFragmentByTag("search_result");
		// Idling the main looper lets the new search run. A different results fragment means the
		// page was replaced, and the history still holds "sky" just once.
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment again = main.getFragmentManager().findFragmentByTag("search_result");
		assertNotSame(results, again);
		assertEquals(Arrays.asList("sky"), SearchHistory.getInstance().loadHistory());

		// Blank text is not submitted: the results page stays as it was and the history as well.
		field.setText("   ");
		// Whitespace-only text counts as blank, so the same results fragment stays and the history
		// does not change.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(again, main.getFragmentManager().findFragmentByTag("search_result"));
		assertEquals(Arrays.asList("sky"), SearchHistory.getInstance().loadHistory());
	}

	/**
	 * Sends a down and then an up event at the same instant, at (1, 1) relative to the view and
	 * with no meta state, which acts as one tap.
	 */
	private static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
