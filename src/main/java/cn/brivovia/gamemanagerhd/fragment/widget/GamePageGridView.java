/*
 * Shows a list of GameItem records as a paged grid with a numbered page indicator. loadItems
 * builds the download click listener. It then shows the items at once, or keeps them while the
 * view has no width yet, until onSizeChanged posts showItems. showItems wraps the items in a
 * GameListAdapter, and setAdapter splits that adapter into pages through the inner PageAdapter,
 * which refreshes pages when the adapter's data changes. An orientation change rebuilds the pages
 * from the last adapter.
 */
package cn.brivovia.gamemanagerhd.fragment.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadClickListener;
import cn.brivovia.gamemanagerhd.fragment.util.GameListAdapter;
import cn.brivovia.gamemanagerhd.ui.GridPageAdapter;
import cn.brivovia.gamemanagerhd.ui.RotatablePageGridView;
import cn.brivovia.gamemanagerhd.ui.SimpleGridLayout;
import cn.brivovia.gamemanagerhd.ui.indicator.NumberPageIndicator;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

import java.util.List;

/**
 * 在PageGridView基础上分页显示游戏列表，并增加了通用的下载按钮点击事件监听器
 */
public class GamePageGridView extends RotatablePageGridView {

	// GameListAdapter的参数
	protected DownloadClickListener dataSource;

	/**
	 * Bit flags copied into each GameListAdapter that showItems builds, so a change takes effect
	 * only at the next load.
	 */
	private int displayOptions = 227;
	private BaseAdapter rawAdapter;
	private PageAdapter pageAdapter;
	/**
	 * Items received before the view had a width; the posted task shows them once and then clears
	 * this.
	 */
	private List<GameItem> pendingItems;
	private String statisCode;
	
	private DataKey dataKey;
	private String moduleName;
	
	public DataKey getDataKey() {
		return dataKey;
	}

	public String getModuleName() {
		return moduleName;
	}

	public GamePageGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GamePageGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GamePageGridView(Context context) {
		super(context);
	}

	public int getDisplayOptions() {
		return displayOptions;
	}

	public void setDisplayOptions(int displayOptions) {
		this.displayOptions = displayOptions;
	}

	public void setStatisCode(String statisCode) {
		this.statisCode = statisCode;
	}
	
	
	@Override
	protected int getLayoutResId() {
		return R.layout.page_grid_view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		if (pageIndicator != null) {
			NumberPageIndicator indicator = (NumberPageIndicator) pageIndicator;
			indicator.setNeedNumberOnSelected(true);
			indicator.setNumberTextColor(getResources().getColor(R.color.page_indicator_text_color));
			indicator.setNumberTextSize(getResources().getDimensionPixelSize(R.dimen.page_indicator_text_size));
		}
	}

	/**
	 * 调用方法加载数据
	 * 
	 * @param items
	 * @param dataKey
	 * @param moduleName
	 */
	public void loadItems(List<GameItem> items, DataKey dataKey, String moduleName) {
		if (imageLoader == null) {
			imageLoader = new ImageAsyncLoader(getContext());
		}
		
		this.dataKey = dataKey;
		this.moduleName = moduleName;
		// A new listener is built on every load and captures statisCode as it is now, so
		// setStatisCode must be called before loadItems to reach it.
		this.dataSource = new DownloadClickListener(hostFragment, this.dataKey, this.moduleName, statisCode);
		// 尚未布局时先缓存数据，待尺寸确定后再显示
		if (getWidth() <= 0) {
			pendingItems = items;
		} else {
			showItems(items);
		}
	}

	private void showItems(List<GameItem> items) {
		GameListAdapter adapter = new GameListAdapter(getContext(), items, dataKey, moduleName);
		adapter.setDisplayOptions(displayOptions);
		adapter.setImageLoader(imageLoader);
		adapter.setDownloadClickListener(dataSource);
		adapter.setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_layouted_selector));
		setAdapter(adapter);
	}

	/**
	 * Going back through setAdapter makes a new PageAdapter with the current column, row and
	 * item-height values; before any adapter was set there is nothing to rebuild.
	 */
	@Override
	protected void onOrientationChanged(int fromRotation, int toRotation) {
		if (pageAdapter != null) {
			setAdapter(rawAdapter);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingItems != null && w > 0) {
			// Posting runs showItems after the current size callback returns rather than inside
			// it; pendingItems is cleared only once the items are shown.
			post(new Runnable() {
				@Override
				public void run() {
					showItems(pendingItems);
					pendingItems = null;
				}
			});

		}
	}

	/**
	 * The old PageAdapter's observer is unregistered so that changes to the replaced data no
	 * longer refresh these pages.
	 */
	public void setAdapter(BaseAdapter adapter) {
		rawAdapter = adapter;
		int currentItem = pager.getCurrentItem();
		pager.removeAllViews();
		if (pageAdapter != null) {
			pageAdapter.releaseObserver();
		}
		pageAdapter = new PageAdapter(getContext(), getColumnCount(), getRowCount(), getItemHeight(), adapter);
		pager.setAdapter(pageAdapter);
		// The previous page is restored only if it is past the first and still exists: index 2
		// with a new page count of 2 is out of range and is not restored.
		if (currentItem > 0 && currentItem < pageAdapter.getPageCount()) {
			pager.setCurrentItem(currentItem, true);
		}
	}

	/**
	 * Every page reads from the same BaseAdapter, and the page count is how many pages of
	 * getItemsPerPage items it fills. The constructor registers a data observer that
	 * releaseObserver must remove before the adapter is replaced.
	 */
	private class PageAdapter extends GridPageAdapter {
		private BaseAdapter adapter;
		private SimpleGridLayout currentLayout;

		private PageAdapter(Context context, int columnCount, int rowCount, int itemHeight, BaseAdapter adapter) {
			super(context, columnCount, rowCount, itemHeight);
			this.adapter = adapter;
			this.adapter.registerDataSetObserver(dataObserver);
		}

		@Override
		protected BaseAdapter getPageAdapter(int page) {
			return adapter;
		}

		/**
		 * Field initializers run before the constructor body, so this observer already exists when
		 * the constructor registers it.
		 */
		private DataSetObserver dataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshPages();
			}

			@Override
			public void onInvalidated() {
				// Invalidation can change the number of pages, so the indicator's count and
				// position are synced again before the pages refresh.
				pageIndicator.setItemCount(getPageCount());
				pageIndicator.setCurrentItem(pager.getCurrentItem());
				refreshPages();
			}
		};

		protected void releaseObserver() {
			if (adapter != null) {
				BaseAdapter baseAdapter = adapter;
				baseAdapter.unregisterDataSetObserver(dataObserver);
			}
		}

		@Override
		protected int getPageWidth() {
			return pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
		}

		@Override
		protected int getPageHeight() {
			return pager.getHeight() - pager.getPaddingTop() - pager.getPaddingBottom();
		}

		@Override
		public int getPageCount() {
			if (adapter != null) {
				// Rounds up: 10 items at 6 per page give (10 + 5) / 6 = 2 pages, and zero items
				// give 0. A non-positive per-page count returns 0 instead of dividing by it.
				int k = getItemsPerPage();
				if (k > 0) {
					int count = adapter.getCount();
					return (count + k - 1) / k;
				}
			}
			return 0;
		}

		@Override
		protected SimpleGridLayout obtainPageLayout(int position) {
			// The layout last made primary is handed out once and cleared, so it is not given out
			// again until setPrimaryPage records one anew.
			SimpleGridLayout layout;
			// 优先复用当前主页面的布局
			if (currentLayout != null) {
				layout = currentLayout;
				currentLayout = null;
			} else {
				layout = createGridLayout();
			}
			return layout;
		}

		@Override
		public void setPrimaryPage(ViewGroup container, int position, Object object) {
			currentLayout = (SimpleGridLayout) object;
			super.setPrimaryPage(container, position, object);
		}
	}
}
