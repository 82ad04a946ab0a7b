/*
 * Shows adapter items side by side and keeps as children only the items that reach into the space
 * between the paddings. Every move goes through trackMotionScroll, whether it comes from a drag, a
 * fling frame or a layout: it offsets the children, fills the gaps at both ends from the adapter,
 * clamps the row at its ends and recycles the children that left. A data change, setAdapter or
 * setSelection sets dataChanged, and the next onLayout then drops every child and rebuilds the row
 * from one anchor item. Touches reach a GestureDetector before the children, and a drag takes the
 * rest of the gesture away from them.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * List that lays its items out in one row and scrolls them sideways by drag and fling. Only the
 * items in view are children; those that scroll out go back to the adapter as convert views. A
 * tap on an item reports an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Adapter position of child 0; child i always shows position firstPosition + i, which fillLeft
	 * keeps by decrementing and removeInvisibleViews by incrementing.
	 */
	private int firstPosition = 0;
	private int selectedPosition = INVALID_POSITION;
	/**
	 * Read and reset by the next rebuilding layout, which makes it the first position in view.
	 */
	private int pendingSelection = INVALID_POSITION;
	/**
	 * Tells onLayout to throw every child away and rebuild rather than just re-place the children.
	 */
	private boolean dataChanged = false;

	/**
	 * Set by the first onScroll of a gesture and cleared by dispatchTouchEvent on UP or CANCEL.
	 */
	private boolean touchScrolling = false;
	/**
	 * Scroller x at the previous fling frame; a fling starts at 0, so each frame's move is the
	 * current x minus this.
	 */
	private int lastFlingX;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * Views that scrolled out, by view type, kept for getView.
	 */
	private SparseArray<ArrayList<View>> recycled = new SparseArray<ArrayList<View>>();
	/**
	 * The view type each view was made for, which the data may no longer give at its position.
	 */
	private Map<View, Integer> viewTypes = new WeakHashMap<View, Integer>();

	/**
	 * A change and an invalidation are handled alike: both cause a full rebuild at the next
	 * layout.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Each frame moves the row by the scroller's progress since the last frame, e.g. currX 120
	 * after 80 moves it 40 px left. The fling stops early when trackMotionScroll hits an end, and
	 * otherwise ends when computeScrollOffset returns false and nothing is reposted.
	 */
	private Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int x = scroller.getCurrX();
				int dx = x - lastFlingX;
				lastFlingX = x;
				if (trackMotionScroll(dx)) {
					scroller.forceFinished(true);
				} else {
					postOnAnimation(this);
				}
			}
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors call this, so the scroller and detector exist before any touch or
	 * fling.
	 */
	private void init() {
		scroller = new Scroller(getContext());
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The observer moves from the old adapter to the new one, and the recycled views are dropped
	 * because the old adapter made them.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		recycled.clear();
		removeAllViewsInLayout();
		firstPosition = 0;
		selectedPosition = INVALID_POSITION;
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Selects the item and scrolls it to the start of the row, or as near as the row's end
	 * allows.
	 */
	@Override
	public void setSelection(int position) {
		// No range check here: onLayout clamps a position past the end to the last item.
		selectedPosition = position;
		pendingSelection = position;
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		// Null when the selected item has scrolled out of the children.
		int index = selectedPosition - firstPosition;
		if (selectedPosition != INVALID_POSITION && index >= 0 && index < getChildCount()) {
			return getChildAt(index);
		}
		return null;
	}

	/**
	 * True while the row is dragged or still flinging.
	 */
	public boolean isScrolling() {
		return touchScrolling || !scroller.isFinished();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height the row is as high as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
				&& adapter.getCount() > 0) {
			// The first item is borrowed and goes back to the recycle pool right away, so the next
			// layout can get it again as a convert view. E.g. a 120 px item with 8 px top and
			// bottom padding gives 136, and an AT_MOST of 100 cuts that to 100.
			View child = obtainView(0);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			recycle(child);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		if (dataChanged) {
			// The row is built again from the first item in view, at the same place.
			int firstLeft = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
			// Children are removed from last to first, and each is recycled so the rebuild can
			// reuse it.
			for (int i = getChildCount() - 1; i >= 0; i--) {
				View child = getChildAt(i);
				removeViewInLayout(child);
				recycle(child);
			}
			if (pendingSelection != INVALID_POSITION) {
				firstPosition = pendingSelection;
				firstLeft = getPaddingLeft();
				pendingSelection = INVALID_POSITION;
			}
			if (firstPosition >= count) {
				firstPosition = Math.max(0, count - 1);
				firstLeft = getPaddingLeft();
			}
			if (firstPosition < 0) {
				firstPosition = 0;
			}
			// Only the anchor is added here; the trackMotionScroll(0) below fills the rest.
			if (count > 0) {
				View child = makeAndAddView(firstPosition, 0);
				layoutChild(child, firstLeft);
			}
			dataChanged = false;
		} else {
			// A plain layout measures and places the same children again, side by side.
			int x = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureChild(child);
				layoutChild(child, x);
				x += child.getMeasuredWidth();
			}
		}
		// A move of zero still fills empty space, applies the end clamps and recycles children out
		// of view.
		trackMotionScroll(0);
	}

	/**
	 * Moves the items dx pixels to the left (right for a negative dx), adds the items that come
	 * into view and drops those that leave it. Returns whether the move was stopped at an end of
	 * the row.
	 */
	private boolean trackMotionScroll(int dx) {
		// A positive dx moves the content left. If the last item is a child and its right edge
		// stops short of the end, the row shifts right to close the gap, but if item 0 would then
		// start past the left padding, the shift is reduced so item 0 lies on it. E.g. three 300
		// px items in a 1000 px row dragged 50 px left have lefts -50, 250, 550: the end gap asks
		// for 150, and the start cuts that to 50, which brings item 0 back to 0 and returns true.
		int count = adapter != null ? adapter.getCount() : 0;
		if (count == 0 || getChildCount() == 0) {
			return true;
		}
		// Filling before the clamp lets it see whether the first and last items are present.
		offsetChildren(-dx);
		fillRight();
		fillLeft();

		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		View first = getChildAt(0);
		View last = getChildAt(getChildCount() - 1);
		int shift = 0;
		if (firstPosition + getChildCount() >= count && last.getRight() < end) {
			shift = end - last.getRight();
		}
		if (firstPosition == 0 && first.getLeft() + shift > start) {
			shift = start - first.getLeft();
		}
		if (shift != 0) {
			// The shift can open space at either end, so both sides are filled again.
			offsetChildren(shift);
			fillRight();
			fillLeft();
		}
		// Recycling runs after the clamp, so it works on the final positions.
		removeInvisibleViews();
		invalidate();
		return shift != 0;
	}

	private void offsetChildren(int dx) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
	}

	/**
	 * Appends from the last child's right edge, or from the left padding at firstPosition when
	 * there are no children, until the end or the last item is reached.
	 */
	private void fillRight() {
		int count = adapter.getCount();
		int end = getWidth() - getPaddingRight();
		int n = getChildCount();
		int x = n > 0 ? getChildAt(n - 1).getRight() : getPaddingLeft();
		int position = firstPosition + n;
		while (x < end && position < count) {
			View child = makeAndAddView(position, getChildCount());
			layoutChild(child, x);
			x += child.getMeasuredWidth();
			position++;
		}
	}

	/**
	 * Each new item goes left of the current left edge by its measured width, which makeAndAddView
	 * has already measured.
	 */
	private void fillLeft() {
		int start = getPaddingLeft();
		int x = getChildCount() > 0 ? getChildAt(0).getLeft() : start;
		while (x > start && firstPosition > 0) {
			firstPosition--;
			View child = makeAndAddView(firstPosition, 0);
			x -= child.getMeasuredWidth();
			layoutChild(child, x);
		}
	}

	/**
	 * Removes children that lie fully left of start or fully right of end; each loop stops at one
	 * child, so a fill always has an anchor.
	 */
	private void removeInvisibleViews() {
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
			View child = getChildAt(0);
			removeViewInLayout(child);
			recycle(child);
			firstPosition++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
			int index = getChildCount() - 1;
			View child = getChildAt(index);
			removeViewInLayout(child);
			recycle(child);
		}
	}

	/**
	 * The most recently recycled view of the item's type becomes the convert view. The view's type
	 * is recorded so that recycle can file it even if the data has since changed. Negative types
	 * never get a convert view.
	 */
	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		View convertView = null;
		ArrayList<View> views = type >= 0 ? recycled.get(type) : null;
		if (views != null && !views.isEmpty()) {
			convertView = views.remove(views.size() - 1);
		}
		View child = adapter.getView(position, convertView, this);
		viewTypes.put(child, type);
		return child;
	}

	/**
	 * Views with no recorded type or a negative one are not kept. Because the map is weak, its
	 * entries go away once a view is garbage collected.
	 */
	private void recycle(View child) {
		Integer type = viewTypes.get(child);
		if (type != null && type >= 0) {
			ArrayList<View> views = recycled.get(type);
			if (views == null) {
				views = new ArrayList<View>();
				recycled.put(type, views);
			}
			views.add(child);
		}
	}

	/**
	 * An item without layout params gets wrap width and match height. It is added without
	 * requesting a new layout and is measured at once, because callers place it by its measured
	 * width.
	 */
	private View makeAndAddView(int position, int index) {
		View child = obtainView(position);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		measureChild(child);
		return child;
	}

	/**
	 * A positive width is exact; any other width, match_parent included, is unspecified, so the
	 * item takes its own width. The inner height is clamped at 0, e.g. 200 high with paddings
	 * 10/10 gives 180.
	 */
	private void measureChild(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Every item is top-aligned at the top padding and gets its measured size.
	 */
	private void layoutChild(View child, int x) {
		int top = getPaddingTop();
		child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	/**
	 * The gestures go to the detector whatever the children do with them; once a drag starts,
	 * the children's touch is cancelled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The gesture state is read before and after the detector. On the event that starts a
		// drag, the children get one CANCEL copy so that a pressed item lets go; after that,
		// events don't reach them and are consumed. Clearing touchScrolling after the read means
		// the UP that ends a drag is still kept from the children.
		boolean wasScrolling = touchScrolling;
		boolean handled = gestureDetector.onTouchEvent(ev);
		boolean scrolling = touchScrolling;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchScrolling = false;
		}
		if (scrolling) {
			if (!wasScrolling) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		// Otherwise the children and the detector both see the event, and the stream is claimed if
		// either handled it.
		return super.dispatchTouchEvent(ev) || handled;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops a running fling, and returning true lets the detector go on with
			// the gesture.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once per gesture, the parent is told not to intercept, so a scrolling container
			// can't take over the drag.
			if (!touchScrolling) {
				touchScrolling = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			// distanceX is the previous x minus the current one, so a finger moving left gives a
			// positive value and the items follow it.
			trackMotionScroll((int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			lastFlingX = 0;
			// The velocity is negated so that the scroller's x grows in the same direction as
			// trackMotionScroll's dx. The bounds are far beyond any row, so the row's ends stop
			// the fling, not the scroller.
			scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
			postOnAnimation(flingRunnable);
			return true;
		}

		/**
		 * Every item reports its tap, enabled or not.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Tap coordinates are in this view's frame, like the children's bounds, and a tap on
			// no item returns false.
			int x = (int) e.getX();
			int y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
					int position = firstPosition + i;
					performItemClick(child, position, adapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	}
}
