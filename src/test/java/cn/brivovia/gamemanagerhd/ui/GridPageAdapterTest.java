package cn.brivovia.gamemanagerhd.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePageGridView;

/**
 * The paged game grid (GamePageGridView over GridPageAdapter) splits its adapter's items into pages
 * of columns by rows: the page count, which item lands on which page and slot, and a shrinking
 * list dropping the pages past its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class GridPageAdapterTest {

	@Test
	public void pagesHoldItemsInOrder() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GamePageGridView grid = new GamePageGridView(activity);
		// 3 columns by 2 rows gives 6 items a page.
		grid.setRequestColumnCount(3);
		grid.setRequestRowCount(2);
		Items items = new Items(14);
		grid.setAdapter(items);

		// 14 items at 3x2 a page: pages of 6, 6 and 2.
		assertEquals(3, grid.getPageCount());
		// The pager inside the grid holds the GridPageAdapter.
		GridPageAdapter pages = (GridPageAdapter) ((FlexibleViewPager) grid.findViewById(R.id.view_pager)).getAdapter();
		assertEquals(6, pages.getItemsPerPage());
		// This is only a parent for instantiateItem. The pages are read directly, not shown.
		FrameLayout container = new FrameLayout(activity);
		SimpleGridLayout page0 = (SimpleGridLayout) pages.instantiateItem(container, 0);
		SimpleGridLayout page1 = (SimpleGridLayout) pages.instantiateItem(container, 1);
		SimpleGridLayout page2 = (SimpleGridLayout) pages.instantiateItem(container, 2);
		assertEquals(3, page1.getColumnCount());
		assertEquals(2, page1.getRowCount());
		assertEquals(6, page0.getChildCount());
		// Item = page * 6 + slot, so page 1 slot 1 is item 7 and page 2 slot 0 is item 12.
		assertEquals("item 5", text(page0, 5));
		assertEquals(6, page1.getChildCount());
		assertEquals("item 7", text(page1, 1));
		assertEquals(2, page2.getChildCount());
		assertEquals("item 12", text(page2, 0));
		assertEquals("item 13", text(page2, 1));

		// Down to 5 items: one page, bound again in place; the pages past it are dropped.
		items.count = 5;
		items.notifyDataSetChanged();
		assertEquals(1, grid.getPageCount());
		// The same page0 object is rebound in place with 5 children.
		assertEquals(5, page0.getChildCount());
		assertEquals("item 4", text(page0, 4));
		// The kept page reports UNCHANGED and the pages past the end report NONE, so the pager
		// keeps one and drops the others.
		assertEquals(GridPageAdapter.POSITION_UNCHANGED, pages.getItemPosition(page0));
		assertEquals(GridPageAdapter.POSITION_NONE, pages.getItemPosition(page1));
		assertEquals(GridPageAdapter.POSITION_NONE, pages.getItemPosition(page2));
	}

	private static String text(ViewGroup page, int slot) {
		return ((TextView) page.getChildAt(slot)).getText().toString();
	}

	/** A plain list of numbered TextViews. */
	private static class Items extends BaseAdapter {
		/**
		 * Not final, so the test can shrink the list before notifyDataSetChanged.
		 */
		int count;

		Items(int count) {
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return "item " + position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only if it is a TextView.
			TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
			view.setText((String) getItem(position));
			return view;
		}
	}
}
