package cn.brivovia.gamemanagerhd.ui.ecogallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

/**
 * Gallery whose selected item is locked at the left: items of any width follow each other with
 * the gallery's spacing, and scrolling snaps an item's left edge to the locked point (the left
 * padding plus eco_lockedPointOffset). Items other than the selected one are drawn with
 * eco_unselectedAlpha.
 */
public class EcoLeftLockedGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	private int lockedPointOffset;
	private float unselectedAlpha = 1f;

	public EcoLeftLockedGallery(Context context) {
		this(context, null);
	}

	public EcoLeftLockedGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EcoLeftLockedGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.EcoGallery, defStyle, 0);
			lockedPointOffset = a.getDimensionPixelOffset(Styleable.EcoGallery_eco_lockedPointOffset, 0);
			unselectedAlpha = a.getFloat(Styleable.EcoGallery_eco_unselectedAlpha, unselectedAlpha);
			a.recycle();
		}
	}

	@Override
	protected int getAnchorX() {
		return getPaddingLeft() + lockedPointOffset;
	}

	@Override
	protected boolean isCentered() {
		return false;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The selected item is the one whose left edge lies within half its own width (at least
		// 1px) of the locked point. For example, with the anchor at 40 and an item 200px wide, a
		// left edge from -60 to 140 counts.
		boolean atLock = Math.abs(child.getLeft() - getAnchorX()) <= Math.max(1, child.getWidth() / 2);
		// An alpha of 1 or more needs no offscreen layer, so every item is drawn directly.
		if (atLock || unselectedAlpha >= 1f) {
			return super.drawChild(canvas, child, drawingTime);
		}
		// The child is drawn into a layer the size of its bounds, then composited at the alpha.
		// For example, 0.5 gives (int) 127.5 = 127.
		int save = canvas.saveLayerAlpha(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
				(int) (unselectedAlpha * 255));
		boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		return more;
	}
}
