package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Page adapter that lays the items of BaseAdapters out page by page, each page a
 * {@link SimpleGridLayout} of columnCount by rowCount items. Consecutive pages that return the same
 * adapter from getPageAdapter show its items in order, getItemsPerPage at a time; a page whose
 * adapter differs from the page before starts again at that adapter's first item.
 */
public abstract class GridPageAdapter extends PageAdapter {

	private Context context;
	private int columnCount;
	private int rowCount;
	private int itemHeight;
	/**
	 * Stays -1 until prepareFor runs; until then no column count is derived from the width.
	 */
	private int itemWidth = -1;

	/**
	 * A column count given here is kept; without one, the grid fits it to its width.
	 */
	private boolean fixedColumns;

	/**
	 * The pages the pager holds now, by position, so refreshPages can bind them again.
	 */
	private SparseArray<SimpleGridLayout> livePages = new SparseArray<SimpleGridLayout>();

	public GridPageAdapter(Context context, int columnCount, int rowCount, int itemHeight) {
		this.context = context;
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		this.itemHeight = itemHeight;
		// Fixed only from the constructor; a later setColumnCount doesn't change it.
		this.fixedColumns = columnCount > 0;
	}

	/**
	 * Takes the grid's row count and item size for the pages. Returns whether the grid is to work
	 * out the column count from its width.
	 */
	public boolean prepareFor(PageGridView grid) {
		// Grid values replace the current ones only when they are positive. The item width is
		// always taken.
		if (grid.getRowCount() > 0) {
			rowCount = grid.getRowCount();
		}
		if (grid.getItemHeight() > 0) {
			itemHeight = grid.getItemHeight();
		}
		itemWidth = grid.getItemWidth();
		return !fixedColumns;
	}

	public void setColumnCount(int columnCount) {
		if (this.columnCount != columnCount) {
			this.columnCount = columnCount;
			refreshPages();
		}
	}

	public void setRowCount(int rowCount) {
		if (this.rowCount != rowCount) {
			this.rowCount = rowCount;
			refreshPages();
		}
	}

	/**
	 * The adapter whose items the page shows.
	 */
	protected abstract BaseAdapter getPageAdapter(int page);

	protected abstract int getPageWidth();

	protected abstract int getPageHeight();

	public abstract int getPageCount();

	@Override
	public int getCount() {
		return getPageCount();
	}

	/**
	 * Without a column count, or a row count, they are worked out from the page size and the
	 * item size when both are known.
	 */
	private int getColumns() {
		if (columnCount <= 0 && itemWidth > 0) {
			// For example, a 900 px page with 200 px items gives 4 columns; the remaining 100 px
			// is left unused.
			return getPageWidth() / itemWidth;
		}
		return columnCount;
	}

	private int getRows() {
		if (rowCount <= 0 && itemHeight > 0) {
			return getPageHeight() / itemHeight;
		}
		return rowCount;
	}

	public int getItemsPerPage() {
		int columns = getColumns();
		int rows = getRows();
		// Gives 0 while either count is unknown, and then bindPage shows no items.
		return columns > 0 && rows > 0 ? columns * rows : 0;
	}

	/**
	 * The layout for a new page; by default a new one.
	 */
	protected SimpleGridLayout obtainPageLayout(int position) {
		return createGridLayout();
	}

	public SimpleGridLayout createGridLayout() {
		SimpleGridLayout layout = new SimpleGridLayout(context);
		configureLayout(layout);
		return layout;
	}

	private void configureLayout(SimpleGridLayout layout) {
		int columns = getColumns();
		int rows = getRows();
		if (columns > 0) {
			layout.setColumnCount(columns);
		}
		if (rows > 0) {
			layout.setRowCount(rows);
		}
		if (itemHeight > 0) {
			layout.setItemHeight(itemHeight);
		}
	}

	/**
	 * Called with the page the pager shows now.
	 */
	public void setPrimaryPage(ViewGroup container, int position, Object object) {
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		setPrimaryPage(container, position, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SimpleGridLayout layout = obtainPageLayout(position);
		// A layout that still shows another page is not taken from it.
		if (layout.getParent() != null) {
			layout = createGridLayout();
		}
		// A reused layout is configured again, since the counts may have changed since it was
		// built.
		configureLayout(layout);
		bindPage(layout, position);
		container.addView(layout);
		livePages.put(position, layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// The entry is removed only if it still holds this layout, since a newer page may already
		// occupy the position.
		if (livePages.get(position) == object) {
			livePages.remove(position);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages past the new page count are dropped; the others are bound again in place.
	 */
	@Override
	public int getItemPosition(Object object) {
		// SparseArray.indexOfValue compares by identity, which finds this exact layout.
		int index = livePages.indexOfValue((SimpleGridLayout) object);
		if (index < 0 || livePages.keyAt(index) >= getCount()) {
			// POSITION_NONE makes the pager destroy the page.
			return POSITION_NONE;
		}
		return POSITION_UNCHANGED;
	}

	/**
	 * Binds the pages the pager holds again, after the items, counts or sizes changed, and tells
	 * the pager the page count may have changed.
	 */
	public void refreshPages() {
		int pageCount = getCount();
		for (int i = 0; i < livePages.size(); i++) {
			int position = livePages.keyAt(i);
			// Pages past the new count are not rebound; the notify below drops them.
			if (position < pageCount) {
				SimpleGridLayout layout = livePages.valueAt(i);
				configureLayout(layout);
				bindPage(layout, position);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Fills the layout with the page's items, handing its children back to the adapter as
	 * convert views.
	 */
	private void bindPage(SimpleGridLayout layout, int position) {
		BaseAdapter adapter = getPageAdapter(position);
		int perPage = getItemsPerPage();
		int count = 0;
		int first = 0;
		if (adapter != null) {
			// Walks back over earlier pages with the same adapter. For example, with 8 per page, a
			// third page of a 20-item adapter starts at item 16 and shows 4 items.
			for (int p = position - 1; p >= 0 && getPageAdapter(p) == adapter; p--) {
				first += perPage;
			}
			count = Math.max(0, Math.min(perPage, adapter.getCount() - first));
		}
		for (int i = 0; i < count; i++) {
			// Existing children are handed back by index as convert views, so the adapter can
			// reuse them.
			View old = i < layout.getChildCount() ? layout.getChildAt(i) : null;
			View view = adapter.getView(first + i, old, layout);
			if (view != old) {
				if (old != null) {
					layout.removeViewAt(i);
				}
				// A view still attached elsewhere is detached first, because addView throws for a
				// view that has a parent.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				layout.addView(view, i);
			}
		}
		// Leftover children beyond this page's count are dropped, as on a last page that isn't
		// full.
		while (layout.getChildCount() > count) {
			layout.removeViewAt(layout.getChildCount() - 1);
		}
	}
}
