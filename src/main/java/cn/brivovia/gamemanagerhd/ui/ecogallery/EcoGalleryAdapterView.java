package cn.brivovia.gamemanagerhd.ui.ecogallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

import java.util.Arrays;

/**
 * Horizontal gallery of adapter views that snaps to an item: a drag or fling scrolls the row, and
 * when it stops the item nearest the anchor point (set by the subclass: the centre, or a point
 * near the left edge) is scrolled onto it and becomes the selected item. A tap clicks the item
 * under it and scrolls it to the anchor. In infinite mode the items repeat without end: positions
 * are then "virtual" (any int) and the adapter position is the virtual one modulo the count.
 * Only the items on screen are children; views leaving the screen are handed back to getView.
 * Its attrs are those of EcoGallery.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	public interface OnItemClickListener {
		void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Marks "no position" for both the selection and the pending selection.
	 */
	private static final int NONE = Integer.MIN_VALUE;
	/** Items placed beyond each edge at most; bounds the work when items have no width. */
	private static final int MAX_ITEMS_PER_SIDE = 64;

	private T adapter;
	private OnItemSelectedListener onItemSelectedListener;
	private OnItemClickListener onItemClickListener;

	protected int spacing;
	protected boolean infinite;
	protected int animationDuration = 400;
	protected boolean supportFling = true;
	protected int gravity = Gravity.CENTER_VERTICAL;

	/**
	 * Item count read from the adapter at the last data change; 0 until the first layout with a
	 * width.
	 */
	private int count;
	/**
	 * Measured width per adapter position; -1 means still to be measured.
	 */
	private int[] widths = new int[0];
	/**
	 * Track coordinate of each item's left edge within one pass over the adapter, filled by
	 * computeStarts.
	 */
	private int[] starts = new int[0];
	/**
	 * Width of one whole pass, spacing after every item included; 0 when every item and the
	 * spacing are 0 wide.
	 */
	private int cycle;
	private boolean dataChanged;
	/** Track coordinate shown at the anchor point. */
	private int scroll;
	private int selected = NONE;
	private int pendingSelection = NONE;

	/**
	 * Children on screen, keyed by virtual position, so one adapter item can show twice in
	 * infinite mode.
	 */
	private SparseArray<View> active = new SparseArray<View>();
	/** Views off screen, by the adapter position they last showed. */
	private final SparseArray<View> scrap = new SparseArray<View>();

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float downX;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable selectionNotifier = new Runnable() {
		@Override
		public void run() {
			if (onItemSelectedListener == null) {
				return;
			}
			// Runs posted, so it reports the state at run time, not at the change that posted it.
			if (count == 0 || selected == NONE) {
				onItemSelectedListener.onNothingSelected(EcoGalleryAdapterView.this);
			} else {
				int position = toAdapterPosition(selected);
				onItemSelectedListener.onItemSelected(EcoGalleryAdapterView.this, active.get(selected), position,
						adapter.getItemId(position));
			}
		}
	};

	public EcoGalleryAdapterView(Context context) {
		this(context, null);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.EcoGallery, defStyle, 0);
			gravity = a.getInt(Styleable.EcoGallery_eco_gravity, gravity);
			animationDuration = a.getInt(Styleable.EcoGallery_eco_animationDuration, animationDuration);
			spacing = a.getDimensionPixelOffset(Styleable.EcoGallery_eco_spacing, spacing);
			supportFling = a.getBoolean(Styleable.EcoGallery_eco_supportFling, supportFling);
			a.recycle();
		}
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	}

	/**
	 * Screen x of the anchor point.
	 */
	protected abstract int getAnchorX();

	/**
	 * Whether an item's centre (rather than its left edge) is put on the anchor point.
	 */
	protected abstract boolean isCentered();

	public T getAdapter() {
		return adapter;
	}

	public void setAdapter(T adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scroller.forceFinished(true);
		removeAllViewsInLayout();
		active.clear();
		scrap.clear();
		count = 0;
		scroll = 0;
		selected = NONE;
		// Position 0 is brought to the anchor once the new adapter is first laid out.
		pendingSelection = 0;
		dataChanged = true;
		requestLayout();
		invalidate();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		requestLayout();
	}

	/**
	 * The selected position; in infinite mode a virtual one.
	 */
	public int getSelectedItemPosition() {
		return selected == NONE ? -1 : selected;
	}

	/**
	 * Brings position to the anchor point, scrolling there when animate is set.
	 */
	public void setSelection(int position, boolean animate) {
		// Until a layout has measured the items there is no track, so the position is kept and
		// applied by layoutItems.
		if (dataChanged || count == 0 || getWidth() == 0) {
			pendingSelection = position;
			requestLayout();
			return;
		}
		position = clampIndex(position);
		if (animate) {
			smoothScrollTo(anchorOf(position));
		} else {
			scroller.forceFinished(true);
			setScroll(anchorOf(position));
		}
	}

	protected int toAdapterPosition(int virtual) {
		// The double modulo keeps negative virtual positions in range: count 5, virtual -1 gives
		// (-1 + 5) % 5 = 4.
		return count == 0 ? -1 : ((virtual % count) + count) % count;
	}

	private int clampIndex(int index) {
		return infinite ? index : Math.max(0, Math.min(index, count - 1));
	}

	private int startOf(int v) {
		int r = toAdapterPosition(v);
		// Needs count > 0. Floor division sends negative positions to earlier passes: with count
		// 3, cycle 300 and starts {0, 100, 200}, position -1 starts at -300 + 200 = -100, and
		// position 4 at 300 + 100 = 400.
		return (int) Math.floor((double) v / count) * cycle + starts[r];
	}

	private int anchorOf(int v) {
		return startOf(v) + (isCentered() ? widths[toAdapterPosition(v)] / 2 : 0);
	}

	/**
	 * The item whose anchor lies nearest to the track coordinate x.
	 */
	private int nearestIndex(int x) {
		int first = 0;
		int last = count - 1;
		// Only the pass holding x and one on each side are searched, 3 * count items; with cycle 0
		// it falls back to the first pass.
		if (infinite && cycle > 0) {
			int c = (int) Math.floor((double) x / cycle);
			first = (c - 1) * count;
			last = (c + 2) * count - 1;
		}
		int best = first;
		for (int v = first; v <= last; v++) {
			// Strict comparison, so a tie goes to the lower position.
			if (Math.abs(anchorOf(v) - x) < Math.abs(anchorOf(best) - x)) {
				best = v;
			}
		}
		return best;
	}

	private void setScroll(int x) {
		// Without infinite mode the track stops at the first and last item's anchors; in infinite
		// mode it is unbounded.
		if (!infinite && count > 0) {
			x = Math.max(anchorOf(0), Math.min(x, anchorOf(count - 1)));
		}
		if (x != scroll) {
			scroll = x;
			layoutItems();
			invalidate();
		}
	}

	private void smoothScrollTo(int x) {
		scroller.forceFinished(true);
		scroller.startScroll(scroll, 0, x - scroll, 0, animationDuration);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			setScroll(scroller.getCurrX());
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Height the whole item takes, drawn extras included, for an item view of height childHeight.
	 */
	protected int getItemBlockHeight(int childHeight) {
		return childHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || adapter == null
				|| adapter.getCount() == 0) {
			height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		} else {
			// The height comes from one item: the first child, or adapter item 0.
			View child = active.size() > 0 ? active.valueAt(0) : adapter.getView(0, takeScrap(0), this);
			measureItem(child, width, MeasureSpec.getSize(heightMeasureSpec));
			// A view fetched only for measuring is parked in scrap, so the next layout gets it
			// back for position 0.
			if (child.getParent() == null) {
				recycle(0, child);
			}
			height = getItemBlockHeight(child.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
		}
		setMeasuredDimension(width, height);
	}

	private void measureItem(View child, int width, int height) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
			child.setLayoutParams(lp);
		}
		// Clamped at 0, so padding wider than the gallery gives no negative size.
		int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		child.measure(childSpec(lp.width, innerWidth), childSpec(lp.height, innerHeight));
	}

	/**
	 * A fixed size is exact, MATCH_PARENT takes all the room, anything else may take up to all of
	 * it.
	 */
	private static int childSpec(int size, int available) {
		if (size >= 0) {
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		} else if (size == LayoutParams.MATCH_PARENT) {
			return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Item sizes may follow the gallery's, so they are measured anew.
		dataChanged = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * A view is handed back to getView only for the position it showed, so adapters that keep a
	 * view per position get their own back.
	 */
	private View takeScrap(int position) {
		View view = scrap.get(position);
		scrap.remove(position);
		return view;
	}

	private void recycle(int position, View view) {
		// Only one view is kept per position; a second is dropped.
		if (scrap.get(position) == null) {
			scrap.put(position, view);
		}
	}

	private void recycleAll() {
		for (int n = 0; n < active.size(); n++) {
			recycle(toAdapterPosition(active.keyAt(n)), active.valueAt(n));
		}
		active.clear();
		removeAllViewsInLayout();
	}

	private void computeStarts() {
		int x = 0;
		for (int r = 0; r < count; r++) {
			starts[r] = x;
			x += widths[r] + spacing;
		}
		// Example: widths {100, 80} and spacing 10 give starts {0, 110} and cycle 200.
		cycle = x;
	}

	/**
	 * Places the items that are on screen for the current scroll, creating, measuring and
	 * recycling child views as needed, and updates the selection.
	 */
	private void layoutItems() {
		// Nothing can be placed without a width; dataChanged stays set, so the layout after sizing
		// does the work.
		if (getWidth() == 0) {
			return;
		}
		if (dataChanged) {
			// A pending selection wins over the current one and is applied below, after the new
			// widths are known.
			int keep = pendingSelection != NONE ? pendingSelection : selected;
			recycleAll();
			count = adapter == null ? 0 : adapter.getCount();
			widths = new int[count];
			starts = new int[count];
			Arrays.fill(widths, -1);
			dataChanged = false;
			pendingSelection = keep == NONE ? 0 : keep;
		}
		if (count == 0) {
			recycleAll();
			if (selected != NONE) {
				selected = NONE;
				notifySelection();
			}
			return;
		}
		// Every item is measured once, so the track positions are known before it is on screen.
		for (int r = 0; r < count; r++) {
			if (widths[r] < 0) {
				View child = adapter.getView(r, takeScrap(r), this);
				measureItem(child, getWidth(), getHeight());
				widths[r] = child.getMeasuredWidth();
				recycle(r, child);
			}
		}
		computeStarts();
		// Assigned directly rather than through setScroll, which would run layoutItems again.
		if (pendingSelection != NONE) {
			int position = clampIndex(pendingSelection);
			pendingSelection = NONE;
			scroller.forceFinished(true);
			scroll = anchorOf(position);
		}
		// At most two passes: a width that changes again in the second is placed at the next
		// layout.
		for (int pass = 0; pass < 2; pass++) {
			if (!placeItems()) {
				break;
			}
		}
		// The selection always follows the scroll: it is the item nearest the anchor.
		int nearest = nearestIndex(scroll);
		if (nearest != selected) {
			selected = nearest;
			notifySelection();
		}
	}

	/**
	 * @return true when an item changed its width, so the track was recomputed and the items must
	 *         be placed again
	 */
	private boolean placeItems() {
		// Views not placed again stay in old and are removed and recycled below.
		SparseArray<View> old = active;
		active = new SparseArray<View>();
		int anchorX = getAnchorX();
		// Placing starts at the item nearest the anchor and goes left from it, then right from the
		// next one.
		int center = nearestIndex(scroll);
		int anchorBefore = anchorOf(center);
		boolean widthChanged = false;
		for (int dir = -1; dir <= 1; dir += 2) {
			int v = dir < 0 ? center : center + 1;
			for (int n = 0; n < MAX_ITEMS_PER_SIDE; n++, v += dir) {
				// Items without any width repeat no further than once.
				if ((!infinite || cycle <= 0) && (v < 0 || v >= count)) {
					break;
				}
				// Screen x is the anchor plus the item's distance from the scroll: anchorX 400,
				// scroll 1000, start 900 gives left 300.
				int left = anchorX + startOf(v) - scroll;
				int width = widths[toAdapterPosition(v)];
				// Uses the width recorded before this measure; a changed width is caught by the
				// next pass.
				boolean offScreen = dir < 0 ? left + width <= 0 : left >= getWidth();
				View child = old.get(v);
				if (child != null) {
					old.remove(v);
				} else {
					child = adapter.getView(toAdapterPosition(v), takeScrap(toAdapterPosition(v)), this);
					if (child.getLayoutParams() == null) {
						child.setLayoutParams(generateDefaultLayoutParams());
					}
					// preventRequestLayout is true, as this runs inside layout.
					addViewInLayout(child, -1, child.getLayoutParams(), true);
				}
				active.put(v, child);
				measureItem(child, getWidth(), getHeight());
				if (child.getMeasuredWidth() != width) {
					widths[toAdapterPosition(v)] = child.getMeasuredWidth();
					widthChanged = true;
				}
				int top = getChildTop(child);
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				// One item beyond each edge is kept, as drawing may pull items inwards.
				if (offScreen) {
					break;
				}
			}
		}
		for (int n = 0; n < old.size(); n++) {
			View child = old.valueAt(n);
			removeViewInLayout(child);
			recycle(toAdapterPosition(old.keyAt(n)), child);
		}
		if (widthChanged) {
			// The centre item stays where it was on screen.
			int offset = scroll - anchorBefore;
			computeStarts();
			scroll = anchorOf(center) + offset;
		}
		return widthChanged;
	}

	/**
	 * Top of an item view, by the gallery's vertical gravity.
	 */
	protected int getChildTop(View child) {
		int inner = getHeight() - getPaddingTop() - getPaddingBottom();
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				return getPaddingTop();
			case Gravity.BOTTOM:
				return getHeight() - getPaddingBottom() - child.getMeasuredHeight();
			default:
				return getPaddingTop() + (inner - child.getMeasuredHeight()) / 2;
		}
	}

	private void notifySelection() {
		// Several changes before the message runs give one callback, with the latest selection.
		removeCallbacks(selectionNotifier);
		post(selectionNotifier);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				startDragIfMoved(ev);
				break;
			default:
				break;
		}
		// A drag past the slop, or a touch that stops a running scroll, takes the gesture from the
		// children.
		return dragging;
	}

	private void startTouch(MotionEvent ev) {
		downX = lastX = ev.getX();
		// A touch that stops a scroll counts as a drag, so it ends in a snap, not a tap.
		dragging = !scroller.isFinished();
		scroller.forceFinished(true);
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.clear();
		velocityTracker.addMovement(ev);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
	}

	private void startDragIfMoved(MotionEvent ev) {
		if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
			// Reset so the row does not jump by the slop distance.
			lastX = ev.getX();
			if (getParent() != null) {
				// Keeps an enclosing scroller from taking the gesture back.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// An empty gallery leaves touches to its parent.
		if (count == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				boolean wasDragging = dragging;
				startTouch(ev);
				// A touch that stopped a scroll in onInterceptTouchEvent stays a drag.
				dragging |= wasDragging;
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				startDragIfMoved(ev);
				if (dragging) {
					// The finger moving left raises the track coordinate, bringing later items in.
					setScroll(scroll + (int) (lastX - ev.getX()));
					lastX = ev.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev);
				if (dragging) {
					// Pixels per second, capped at the system's maximum fling velocity.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					settle((int) velocityTracker.getXVelocity());
				} else {
					tap(ev.getX(), ev.getY());
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					// A cancelled drag snaps to the nearest item with no fling.
					settle(0);
				}
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	/**
	 * Snaps to an item at the end of a drag: where a fling would stop, or without fling support
	 * one item on in the fling's direction.
	 */
	private void settle(int velocity) {
		int target = nearestIndex(scroll);
		if (Math.abs(velocity) > minFlingVelocity) {
			if (supportFling) {
				// The scroller only works out where a fling would stop and is then stopped; the
				// snap runs as a normal smooth scroll. The velocity is negated as the track runs
				// against the finger, and the bounds are halved to keep clear of int overflow.
				scroller.fling(scroll, 0, -velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				target = nearestIndex(scroller.getFinalX());
				scroller.forceFinished(true);
			} else if (velocity < 0) {
				// Towards the later items, unless the drag already brought the next one closest.
				target = anchorOf(target) > scroll ? target : target + 1;
			} else {
				// Towards the earlier items, unless the drag already brought the previous one
				// closest.
				target = anchorOf(target) < scroll ? target : target - 1;
			}
		}
		// Outside infinite mode the target is kept within the items.
		smoothScrollTo(anchorOf(clampIndex(target)));
	}

	/**
	 * Clicks the item under (x, y); where items overlap, the one nearest the anchor (drawn on top).
	 */
	private void tap(float x, float y) {
		int hit = -1;
		for (int n = 0; n < active.size(); n++) {
			View child = active.valueAt(n);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
					&& (hit < 0 || Math.abs(active.keyAt(n) - selected) < Math.abs(active.keyAt(hit) - selected))) {
				hit = n;
			}
		}
		if (hit >= 0) {
			int v = active.keyAt(hit);
			int position = toAdapterPosition(v);
			// Scrolls to the tapped item even without a click listener; the sound plays only with
			// one.
			smoothScrollTo(anchorOf(v));
			if (onItemClickListener != null) {
				playSoundEffect(SoundEffectConstants.CLICK);
				onItemClickListener.onItemClick(this, active.valueAt(hit), position, adapter.getItemId(position));
			}
		}
	}
}
