/*
 * Abstract paged grid container: the constructor inflates a layout chosen by the subclass, then
 * wires its FlexibleViewPager to a SlideShowPageIndicator, an optional proxy page listener and the
 * shared ImageAsyncLoader. Page selection moves the indicator and is forwarded, and scroll state
 * changes pause or resume image loading. During measuring, if no column count is set yet and the
 * pager's adapter is a GridPageAdapter that accepts this view, the column count is derived from
 * the available width and the item width, and a row count from the requested item count. Progress
 * and error views are looked up only when first shown.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.ui.drawable.PaddedDrawable;
import cn.brivovia.gamemanagerhd.ui.indicator.SlideShowPageIndicator;
import cn.brivovia.gamemanagerhd.util.loader.ImageAsyncLoader;

public abstract class PageGridView extends LinearLayout {
	
	protected FlexibleViewPager pager;
	
	protected SlideShowPageIndicator pageIndicator;
	protected ProgressBar progressBar;
	protected View errorView;
	
	protected ImageAsyncLoader imageLoader;
	private FlexibleViewPager.PageChangeListener proxyPageChangeListener;
	
	protected Fragment hostFragment;
	public void setHostFragment(Fragment hostFragment){
		this.hostFragment = hostFragment;
	}
	
	/**
	 * Request values come from callers, while the plain counts are what measuring uses. A positive
	 * columnCount, set directly or through setRequestColumnCount, stops onMeasure from deriving
	 * one.
	 */
	private int requestColumnCount = 0;
	private int columnCount = 0;
	private int requestRowCount = 0;
	private int rowCount = 0;
	
	/**
	 * -1 means no item size is set; onMeasure only divides by a positive item width.
	 */
	private int itemHeight = -1;
	private int itemWidth = -1;
	
	/**
	 * -1 disables deriving a row count in onMeasure; only positive values are used.
	 */
	private int requestItemCount=-1;
	
	public PageGridView(Context context){
		super(context);
		initViews();
	}
	
	public PageGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		initViews();
	}
	
	public PageGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initViews();
	}
	
	public void setRequestColumnCount(int requestColumnCount){
		this.requestColumnCount = requestColumnCount;
		setColumnCount(requestColumnCount);
	}
	
	/*package*/ void setColumnCount(int columnCount){
		this.columnCount = columnCount;
	}
	
	public void setRequestRowCount(int requestRowCount){
		this.requestRowCount = requestRowCount;
		setRowCount(requestRowCount);
	}
	
	/*package*/ void setRowCount(int rowCount){
		this.rowCount = rowCount;
	}
	
	public int getRequestColumnCount(){
		return requestColumnCount;
	}
	
	public int getColumnCount(){
		return columnCount;
	}
	
	public int getRequestRowCount(){
		return requestRowCount;
	}
	
	public int getRowCount(){
		return rowCount;
	}
	
	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}
	
	public int getRequestItemCount() {
		return requestItemCount;
	}

	public void setRequestItemCount(int requestItemCount) {
		this.requestItemCount = requestItemCount;
	}

	public void setImageLoader(ImageAsyncLoader imageLoader){
		this.imageLoader =imageLoader;
	}
	
	public void setProxyOnPageChangeListener(FlexibleViewPager.PageChangeListener listener){
		proxyPageChangeListener = listener;
	}
	
	/**
	 * Runs from every constructor, so getLayoutResId is called before subclass field initializers
	 * and must not depend on subclass instance state. The layout must contain view_pager and
	 * pageIndicator, which are looked up right after inflating.
	 */
	protected void initViews(){
		inflate(getContext(), getLayoutResId(), this);
		setOrientation(VERTICAL);
		initViewPager();
		initPageIndicator();
	}
	
	protected abstract int getLayoutResId();
	
	/**
	 * The progress bar is looked up on first use and cached; hideProgress does nothing before
	 * showProgress has found it.
	 */
	public void showProgress(){
		if (progressBar == null)
			progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress(){
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * A ViewStub can be inflated only once, so the inflated view is cached and later calls just
	 * make it visible again.
	 */
	public void showError(){
		if (errorView == null){
			ViewStub errorStub = (ViewStub) findViewById(R.id.error);
			errorView = errorStub.inflate();
		}
		errorView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns 0 while no adapter is set.
	 */
	public int getPageCount(){
		PageAdapter adapter = pager.getAdapter();
		return adapter !=null ? adapter.getCount() : 0;
	}
	
	public int getPageIndex(){
		return pager.getCurrentItem();
	}
	
	protected void initPageIndicator(){
		pageIndicator = (SlideShowPageIndicator) findViewById(R.id.pageIndicator);
		// The cast requires the dot drawable resource to be a TransitionDrawable.
		TransitionDrawable pageIndicatorDrawable = (TransitionDrawable)getResources().getDrawable(R.drawable.pager_dots_with_number);
		pageIndicator.setDotDrawable(pageIndicatorDrawable);
	}
	
	/*package*/ void initViewPager(){
		pager = (FlexibleViewPager) findViewById(R.id.view_pager);
		pager.setOnPageChangeListener(new FlexibleViewPager.PageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				
				pageIndicator.setCurrentItem(position);
				if (proxyPageChangeListener !=null)
					proxyPageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (proxyPageChangeListener !=null)
					proxyPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			// imageLoader must be set through setImageLoader before any scroll state change
			// arrives, since it is used here without a null check; other state values only reach
			// the proxy.
			@Override
			public void onPageScrollStateChanged(int state) {
				// state 1 pauses image loading, state 0 resumes it
				if (state == 1) {
					imageLoader.pause();
				} else if (state == 0) {
					imageLoader.resume();
				}
				if (proxyPageChangeListener !=null)
					proxyPageChangeListener.onPageScrollStateChanged(state);
			}
			
		});
		
		// The background is wrapped so it is inset by the horizontal page margin on both sides,
		// with no vertical inset.
		Drawable bgDrawable = getResources().getDrawable(R.drawable.page_grid_view_bg);
		PaddedDrawable paddedDrawable = new PaddedDrawable(bgDrawable);
		int pagerMargin = getResources().getDimensionPixelOffset(R.dimen.page_grid_margin_horizontal);
		paddedDrawable.setInsets(pagerMargin, 0, pagerMargin, 0);
		pager.setBackgroundDrawable(paddedDrawable);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width spec of 1280, own padding 20+20 and pager padding 30+30 leave 1180 px,
		// and an item width of 200 gives 5 columns. With no item width, or one wider than the
		// space, the count falls back to 1. A requestItemCount of 12 then gives rowCount
		// ceil(12/5) = 3, but only when no row count was set before.
		if (columnCount<=0){
			PageAdapter adapter = pager.getAdapter();
			if (adapter !=null && adapter instanceof GridPageAdapter){
				GridPageAdapter gridAdapter = (GridPageAdapter) adapter;
				if (gridAdapter.prepareFor(this)){
					int specSize = MeasureSpec.getSize(widthMeasureSpec);
					specSize = specSize-getPaddingLeft()-getPaddingRight();
					specSize = specSize-pager.getPaddingLeft()-pager.getPaddingRight();
					int columnWidth = getItemWidth();
					if (columnWidth>0)
						columnCount = specSize/columnWidth;
					if (columnCount<=0)
						columnCount = 1;
					gridAdapter.setColumnCount(columnCount);
					
					if (rowCount==0 && requestItemCount>0){
						rowCount = (int) FloatMath.ceil(requestItemCount/(float)columnCount);
						gridAdapter.setRowCount(rowCount);
					}
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The indicator is refreshed only once the view has a real size and the adapter has at
		// least one page; otherwise it keeps its previous count.
		if (w>0 && h>0){
			PageAdapter adapter = pager.getAdapter();
			if (adapter !=null){
				int pageCount = adapter.getCount();
				if (pageCount>0){
					pageIndicator.setItemCount(pageCount);
					pageIndicator.setCurrentItem(pager.getCurrentItem());
				}
			}
		}
		
	}
	
	public int getCurrentItem(){
		return pager.getCurrentItem();
	}
	
	/**
	 * Defaults to a smooth scroll.
	 */
	public void setCurrentItem(int pageIndex){
		setCurrentItem(pageIndex, true);
	}
	
	public void setCurrentItem(int pageIndex, boolean smoothScroll){
		pager.setCurrentItem(pageIndex, smoothScroll);
	}
	
}
