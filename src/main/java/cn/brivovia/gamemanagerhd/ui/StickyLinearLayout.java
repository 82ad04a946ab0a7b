/*
 * Lays children out in one row, measuring every visible child tagged "sticky" first and then the
 * others, so sticky children claim width before the rest share what is left. Each child gets an
 * AT_MOST spec of the remaining width, which shrinks by that child's margins and measured width
 * before the next child is measured. onLayout then places visible children in their plain child
 * order, each at its measured size and shifted by its margins, so a sticky child keeps its place
 * in the row. The generate and check methods make sure every child carries StickyLayoutParams,
 * which the measure code casts to.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 保持一个View为sticky状态的线性布局，另外的View为尽可能不换行全显示
 * 
 * 1. 多于2个child时并无软换行，保持sticky状态并不换行
 * 2. 不需要child有weight属性
 */
public class StickyLinearLayout extends ViewGroup {
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}

	/**
	 * sticky is written on every measure from the child's tag, so the value passed to the
	 * constructor does not decide which children are measured first.
	 */
	public class StickyLayoutParams extends MarginLayoutParams {
		boolean sticky = false;

		// 1. 构造函数们
		public StickyLayoutParams(int width, int height, boolean sticky) {
			super(width, height);
			this.sticky = sticky;
		}

		public StickyLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public StickyLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		@Override
		public String toString() {
			return "LayoutParams{" + "sticky=" + sticky + ", w=" + width
					+ ", h=" + height + "}";
		}
	}

	/**
	 * 为View创建自定义属性
	 */
	public StickyLayoutParams createLayoutParams(AttributeSet attrs) {
		return new StickyLayoutParams(getContext(), attrs);
	}

	// 0: horizontal, 1: vertical
	private int orientation = 0;

	/**
	 * The horizontal default wraps both sides, the vertical one fills the parent's width, and any
	 * other orientation value gives null.
	 */
	protected StickyLayoutParams createDefaultLayoutParams() {
		if (orientation == 0) {
			return new StickyLayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, false);
		} else if (orientation == 1) {
			return new StickyLayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT, false);
		}
		return null;
	}

	protected StickyLayoutParams createLayoutParams(
			ViewGroup.LayoutParams params) {
		return new StickyLayoutParams(params);
	}

	/**
	 * Returning false makes the framework convert foreign params through generateLayoutParams(p),
	 * so the casts in onMeasure hold.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof StickyLayoutParams;
	}

	public StickyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StickyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure Padding
		int marginH = getPaddingLeft() + getPaddingRight();
		int marginV = getPaddingTop() + getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// is Infinite
		boolean isInfinite = (widthMode == MeasureSpec.UNSPECIFIED);

		// calculate remain size for child
		int remainW = widthSize - marginH;

		// layout child
		int childHeightMax = 0;
		int count = getChildCount();

		// Measure Sticky Child
		for (int i = 0; i < count; i++) {
			// A child counts as sticky when the toString of its tag equals "sticky".
			View cc = getChildAt(i);
			if (cc != null && cc.getVisibility() != View.GONE) {
				Object t = cc.getTag();
				if (t != null && "sticky".equals(t.toString())) {
					StickyLayoutParams lp = (StickyLayoutParams) cc
							.getLayoutParams();
					// Margins are taken off before measuring, so the AT_MOST bound leaves room for
					// them, e.g. width 400, padding 20 and margins 10 give at most 370; if the
					// child measures 100, the others share 270.
					remainW -= (lp.leftMargin + lp.rightMargin);
					// measure child
					measureChild(cc, lp, heightMeasureSpec, marginV,
							isInfinite, remainW, true);
					remainW -= cc.getMeasuredWidth();
					childHeightMax = Math.max(cc.getMeasuredHeight()
							+ lp.topMargin + lp.bottomMargin, childHeightMax);
				}
			}
		}

		// Measure Other View
		for (int i = 0; i < count; i++) {
			View cc = getChildAt(i);
			if (cc != null && cc.getVisibility() != View.GONE) {
				Object t = cc.getTag();
				// Non-sticky children take what remains in child order, so a child late in the
				// order can get little or no width.
				if (t == null || !"sticky".equals(t.toString())) {
					StickyLayoutParams lp = (StickyLayoutParams) cc
							.getLayoutParams();
					remainW -= (lp.leftMargin + lp.rightMargin);
					// measure child
					measureChild(cc, lp, heightMeasureSpec, marginV,
							isInfinite, remainW, false);
					remainW -= cc.getMeasuredWidth();
					childHeightMax = Math.max(cc.getMeasuredHeight()
							+ lp.topMargin + lp.bottomMargin, childHeightMax);
				}
			}
		}

		// set self Dimension
		int measuredW = widthSize;
		// Under AT_MOST or UNSPECIFIED the width is what was used, widthSize minus the leftover,
		// e.g. 400 - 120 = 280, padding included.
		if (widthMode != MeasureSpec.EXACTLY) {
			// AT_MOST or UNSPECIFIED
			measuredW = widthSize - remainW;
		}
		int measuredH = heightSize;
		// Height is the tallest child plus its margins and the padding, capped at heightSize under
		// AT_MOST.
		if (heightMode != MeasureSpec.EXACTLY) {
			// AT_MOST or UNSPECIFIED
			measuredH = getPaddingTop() + childHeightMax + getPaddingBottom();
			if (heightMode != MeasureSpec.UNSPECIFIED) {
				measuredH = Math.min(heightSize, measuredH);
			}
		}

		setMeasuredDimension(measuredW, measuredH);
	}

	/**
	 * Width is unspecified when the parent is unbounded and AT_MOST remainW otherwise; height goes
	 * through getChildMeasureSpec with the padding and vertical margins taken out.
	 */
	private void measureChild(View child, StickyLayoutParams lp,
			int heightMeasureSpec, int marginV, boolean isInfinite,
			int remainW, boolean sticky) {
		// child width
		int childWidthSpec = isInfinite ? MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(remainW,
				MeasureSpec.AT_MOST);

		// child height
		int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, marginV
				+ lp.topMargin + lp.bottomMargin, lp.height);

		// measure child
		child.measure(childWidthSpec, childHeightSpec);
		// Only the sticky flag is recorded in the layout params; onLayout reads the
		// measured size.
		lp.sticky = sticky;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offsetX = getPaddingLeft();
		int offsetY = getPaddingTop();

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child != null && child.getVisibility() != GONE) {
				MarginLayoutParams lp = (MarginLayoutParams) child
						.getLayoutParams();
				// "+ margin.left"
				int childL = offsetX + lp.leftMargin;
				int childT = offsetY + lp.topMargin;
				// The child's frame spans exactly its measured size; the far margins only
				// advance the offset.
				int childR = childL + child.getMeasuredWidth();
				int childB = childT + child.getMeasuredHeight();

				child.layout(childL, childT, childR, childB);
				// Orientation 0 moves right by the child's full margin box; any other value moves
				// down.
				if (orientation == 0) {
					int widthSpace = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
					offsetX += widthSpace;
				} else {
					int heightSapce = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
					offsetY += heightSapce;
				}
			}
		}
	}
}
