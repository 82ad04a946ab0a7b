package cn.brivovia.gamemanagerhd.ui;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged grid of several adapters, one page each in the order they are added, each page showing
 * the first columns-by-rows items of its adapter. It is {@link RotatablePageGridView} with the
 * names its subclasses use (showLoading, hideLoading, initIndicator, fragment).
 */
public class CustomPageGridView extends RotatablePageGridView {

	protected Fragment fragment;

	/**
	 * The order of adding is the page order, with one page per adapter.
	 */
	private List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
	private SectionPageAdapter pageAdapter;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updatePages();
		}

		@Override
		public void onInvalidated() {
			updatePages();
		}
	};

	public CustomPageGridView(Context context) {
		super(context);
		init();
	}

	public CustomPageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomPageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The page adapter is set at once, so the grid works out its column count on its first
	 * measure, before any adapter is added.
	 */
	private void init() {
		imageLoader = new ImageAsyncLoader(getContext());
		pageAdapter = new SectionPageAdapter(getContext(), getColumnCount(), getRowCount(), getItemHeight());
		pager.setAdapter(pageAdapter);
	}

	@Override
	public void setHostFragment(Fragment hostFragment) {
		super.setHostFragment(hostFragment);
		this.fragment = hostFragment;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.page_grid_view;
	}

	public void showLoading() {
		showProgress();
	}

	public void hideLoading() {
		hideProgress();
	}

	@Override
	protected void initPageIndicator() {
		initIndicator();
	}

	protected void initIndicator() {
		super.initPageIndicator();
	}

	/**
	 * Adds a page for the adapter; its data changes bind the pages again.
	 */
	public void addAdapter(BaseAdapter adapter) {
		// Null and repeated adapters are ignored, so each adapter gets observed once.
		if (adapter != null && !adapters.contains(adapter)) {
			adapters.add(adapter);
			adapter.registerDataSetObserver(dataObserver);
		}
	}

	/**
	 * Shows the adapters' current items and page count.
	 */
	public void updatePages() {
		pageAdapter.refreshPages();
	}

	@Override
	protected void onOrientationChanged(int oldOrientation, int newOrientation) {
		// Each setter rebinds the pages only when its value actually changes.
		pageAdapter.setColumnCount(getColumnCount());
		pageAdapter.setRowCount(getRowCount());
	}

	private class SectionPageAdapter extends GridPageAdapter {

		private SectionPageAdapter(Context context, int columnCount, int rowCount, int itemHeight) {
			super(context, columnCount, rowCount, itemHeight);
		}

		@Override
		protected BaseAdapter getPageAdapter(int page) {
			// A page outside the list gets no adapter and stays empty.
			return page >= 0 && page < adapters.size() ? adapters.get(page) : null;
		}

		@Override
		protected int getPageWidth() {
			// Padding is excluded, because the page size is what column or row counts are derived
			// from when they aren't set.
			return pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
		}

		@Override
		protected int getPageHeight() {
			return pager.getHeight() - pager.getPaddingTop() - pager.getPaddingBottom();
		}

		@Override
		public int getPageCount() {
			// One page per adapter means an adapter's items past its first page are not shown.
			return adapters.size();
		}
	}
}
