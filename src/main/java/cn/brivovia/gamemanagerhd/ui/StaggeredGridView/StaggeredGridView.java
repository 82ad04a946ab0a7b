/*
 * Lays out every item of a ListAdapter as a child at once, in equal columns separated by
 * itemMargin, and scrolls the whole content vertically by drag and fling. setAdapter or a data
 * notice sets dataChanged and requests layout; the next onMeasure or onLayout then rebuilds all
 * children through populate before measuring and placing them. onLayout sends each unplaced item
 * to the shortest column, stacks items down their columns, and clamps the scroll offset to the
 * tallest column. lastY, dragging and one VelocityTracker are shared between interception and
 * onTouchEvent.
 */
package cn.brivovia.gamemanagerhd.ui.StaggeredGridView;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertically scrolling grid of items of any height: each item goes under the column that is
 * shortest so far (the leftmost on a tie) and keeps that column until the data changes, so items
 * of equal height fill the grid row by row. Every adapter item is a child; getView is given this
 * grid as parent, and its old view back as convertView when the data changes.
 */
public class StaggeredGridView extends ViewGroup {

	/**
	 * Told whenever the grid scrolls.
	 */
	public interface OnScrollListener {
		void onScrollChanged();
	}

	private ListAdapter adapter;
	/**
	 * Kept when the numColumns attr is absent; the constructor raises any attr value below 1 to 1.
	 */
	private int columnCount = 2;
	private int itemMargin;
	private OnScrollListener scrollListener;
	/**
	 * Set by setAdapter and the observer, cleared by populate; while set, the children do not
	 * match the adapter.
	 */
	private boolean dataChanged;
	/** Column of each position, -1 until laid out. */
	private int[] itemColumns = new int[0];
	/**
	 * View type of each position at the last populate, compared next time to decide whether an old
	 * child can be handed back.
	 */
	private int[] itemTypes = new int[0];
	/**
	 * Height of the tallest column from the last layout, top padding excluded; the scroll range
	 * comes from it.
	 */
	private int contentHeight;

	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float lastY;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.StaggeredGridView);
			columnCount = Math.max(1, a.getInteger(Styleable.StaggeredGridView_numColumns, columnCount));
			itemMargin = a.getDimensionPixelSize(Styleable.StaggeredGridView_itemMargin, 0);
			a.recycle();
		}
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// No old child is reused across adapters; populate then starts from an empty grid scrolled
		// to the top.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * Rebinds every child from the adapter, handing each old view back for its position.
	 */
	private void populate() {
		// Old child n goes back to position n only if the view types match; example: old types
		// [0,1] and new [0,0] reuse the first child and let getView create the second.
		List<View> old = new ArrayList<View>(getChildCount());
		for (int n = 0; n < getChildCount(); n++) {
			old.add(getChildAt(n));
		}
		int[] oldTypes = itemTypes;
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		// Every position starts unplaced, so the next layout picks all columns again.
		itemColumns = new int[count];
		itemTypes = new int[count];
		for (int pos = 0; pos < count; pos++) {
			itemColumns[pos] = -1;
			itemTypes[pos] = adapter.getItemViewType(pos);
			View convert = pos < old.size() && oldTypes[pos] == itemTypes[pos] ? old.get(pos) : null;
			View child = adapter.getView(pos, convert, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			// addViewInLayout adds without requesting another layout, as this runs inside measure
			// or layout.
			addViewInLayout(child, -1, lp, true);
		}
		dataChanged = false;
	}

	private int getColumnWidth() {
		int inner = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// Example: inner width 1000, margin 10 and 3 columns give (1000 - 20) / 3 = 326 pixels,
		// leaving 2 pixels unused at the right.
		return Math.max(0, (inner - itemMargin * (columnCount - 1)) / columnCount);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		if (dataChanged) {
			populate();
		}
		measureItems();
	}

	private void measureItems() {
		int widthSpec = MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY);
		for (int n = 0; n < getChildCount(); n++) {
			View child = getChildAt(n);
			LayoutParams lp = child.getLayoutParams();
			// A fixed height in the layout params is kept; WRAP_CONTENT or MATCH_PARENT is
			// measured unbounded, so the item takes its natural height.
			int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A data change arriving between measure and layout is rebuilt and measured here, so
		// unmeasured children are never placed.
		if (dataChanged) {
			populate();
			measureItems();
		}
		int columnWidth = getColumnWidth();
		int[] bottoms = new int[columnCount];
		int count = Math.min(getChildCount(), itemColumns.length);
		for (int pos = 0; pos < count; pos++) {
			// Example, two columns, no margin, heights 100, 50, 80: item 0 takes column 0 on the
			// tie, item 1 column 1, item 2 column 1 since 50 < 100.
			if (itemColumns[pos] < 0 || itemColumns[pos] >= columnCount) {
				int shortest = 0;
				for (int c = 1; c < columnCount; c++) {
					if (bottoms[c] < bottoms[shortest]) {
						shortest = c;
					}
				}
				itemColumns[pos] = shortest;
			}
			int col = itemColumns[pos];
			View child = getChildAt(pos);
			// The margin goes only above items that are not first in their column, so the first
			// row sits at the top padding.
			int top = getPaddingTop() + bottoms[col] + (bottoms[col] > 0 ? itemMargin : 0);
			int left = getPaddingLeft() + col * (columnWidth + itemMargin);
			child.layout(left, top, left + columnWidth, top + child.getMeasuredHeight());
			bottoms[col] = top + child.getMeasuredHeight() - getPaddingTop();
		}
		int max = 0;
		for (int bottom : bottoms) {
			max = Math.max(max, bottom);
		}
		contentHeight = max;
		// Clamped again after the content height changes, so shrunken data never leaves the view
		// scrolled past its end.
		scrollTo(0, clampScroll(getScrollY()));
	}

	private int clampScroll(int y) {
		// Example: content 1500 and visible 1000 allow offsets 0 to 500; content shorter than the
		// view holds the offset at 0.
		int range = contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom());
		return Math.max(0, Math.min(y, Math.max(0, range)));
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				// A down during a fling stops it and starts dragging at once, so the gesture keeps
				// scrolling instead of reaching a child.
				dragging = !scroller.isFinished();
				scroller.abortAnimation();
				trackVelocity(ev, true);
				break;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev, false);
				if (!dragging && Math.abs(ev.getY() - lastY) > touchSlop) {
					dragging = true;
					lastY = ev.getY();
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
			default:
				break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getY();
				scroller.abortAnimation();
				trackVelocity(ev, true);
				// Returning true on down keeps moves coming here even when no child took the
				// touch.
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev, false);
				float dy = lastY - ev.getY();
				if (!dragging && Math.abs(dy) > touchSlop) {
					dragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (dragging) {
					scrollTo(0, clampScroll(getScrollY() + (int) dy));
					// lastY moves only while dragging, so small moves add up until they pass
					// touchSlop.
					lastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev, false);
				if (dragging) {
					// Pixels per second, capped at the system maximum; negated for the fling,
					// since a downward finger lowers the offset.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getYVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						// clampScroll of Integer.MAX_VALUE is the largest valid offset, used as
						// the fling's upper bound.
						scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, clampScroll(Integer.MAX_VALUE));
						postInvalidateOnAnimation();
					}
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	/**
	 * One tracker is kept and reused; a down clears it so each gesture's velocity starts fresh.
	 */
	private void trackVelocity(MotionEvent ev, boolean restart) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else if (restart) {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}

	@Override
	public void computeScroll() {
		// Runs each frame while the fling lasts; each step is clamped, and the posted invalidate
		// asks for the next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, clampScroll(scroller.getCurrY()));
			postInvalidateOnAnimation();
		}
	}
}
