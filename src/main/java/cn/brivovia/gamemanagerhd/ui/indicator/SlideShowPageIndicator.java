/*
 * A view group that shows a row of up to 20 dot image views, one per page, and highlights the
 * current dot. Each dot holds its own TransitionDrawable copied from a template set from XML or
 * through setDotDrawable. Highlighting starts the transition over 200 ms, and unhighlighting
 * resets it. The template's intrinsic size fixes each dot's size, and layout centres the row
 * horizontally. The template must be set before setItemCount creates dots, and dot views are
 * cached and reused so they keep their first copy.
 */
package cn.brivovia.gamemanagerhd.ui.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.StyleableIds;

public class SlideShowPageIndicator extends ViewGroup {

    private final static int MAX_COUNT = 20;
    /**
     * Cache indexed by position; views removed from the group stay here and are reused when the
     * count grows.
     */
    private ImageView[] dotViews = new ImageView[MAX_COUNT];

    private TransitionDrawable dotDrawable;
    private int itemMargin;
    /**
     * The dot currently in its transitioned state, or null when there are no dots.
     */
    private ImageView selectedDot;

    /**
     * Without attributes, itemMargin stays 0 and there is no template until setDotDrawable is
     * called.
     */
    public SlideShowPageIndicator(Context context) {
        super(context);
    }

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public SlideShowPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // The spacing comes from a dimension resource, not from the view's attributes.
        itemMargin = getResources().getDimensionPixelSize(R.dimen.slideshow_indicator_item_margin);
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.SlideShowPageIndicator);
        // index 0: the dot drawable
        if (array.hasValue(0)) {
            // The attribute must resolve to a TransitionDrawable, or the cast throws.
            setDotDrawable((TransitionDrawable) array.getDrawable(0));
        }
        array.recycle();
    }

    /**
     * Only stores the template: dots already created keep their copies, and only newly created
     * positions use it.
     */
    public void setDotDrawable(TransitionDrawable dotDrawable) {
        this.dotDrawable = dotDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        // Without a template the view measures 0 by 0, whatever the specs say.
        if (dotDrawable != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                // Any mode other than EXACTLY, AT_MOST included, uses the content width. Example:
                // 3 dots 10 px wide, margin 4 and padding 2 + 2 give 4 + 30 + 8 = 42.
                int count = getChildCount();
                width = getPaddingLeft() + getPaddingRight()
                        + dotDrawable.getIntrinsicWidth() * count + (count - 1) * itemMargin;
            }

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                height = getPaddingTop() + dotDrawable.getIntrinsicHeight() + getPaddingBottom();
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dotDrawable != null) {
            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int childCount = getChildCount();
            int childWidth = dotDrawable.getIntrinsicWidth();
            int childHeight = dotDrawable.getIntrinsicHeight();
            int totalWidth = childWidth * childCount + (childCount - 1) * itemMargin;
            // Centres the dot row within the view's width minus the left and right padding.
            int startX = (r - l - paddingLeft - getPaddingRight() - totalWidth) / 2 + paddingLeft;
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                // Every dot gets the template's size and sits at the top padding, with no vertical
                // centring.
                childView.layout(startX, paddingTop, startX + childWidth, paddingTop + childHeight);
                startX += (childWidth + itemMargin);
            }
        }
    }

    public int getItemCount() {
        return getChildCount();
    }

    public void setItemCount(int count) {
        // Clamped because the dotViews cache has a fixed size of MAX_COUNT.
        if (count > MAX_COUNT) {
            count = MAX_COUNT;
        }
        int oldChildCount = getChildCount();
        if (count != oldChildCount) {
            int childCount = getChildCount();
            if (count > childCount) {
                for (int i = childCount; i < count; i++) {
                    ImageView childView = dotViews[i];
                    if (childView == null) {
                        childView = new ImageView(getContext());
                        // A new position needs a template here, since copyDotDrawable reads its
                        // constant state.
                        childView.setImageDrawable(copyDotDrawable(dotDrawable, i));
                        dotViews[i] = childView;
                    }
                    // Adds without an immediate layout request; the requestLayout below covers the
                    // whole batch.
                    addViewInLayout(childView, i, null, true);
                }
            } else {
                // Removes from the last child down to count, and the removed views stay cached.
                for (int i = --childCount; i >= count; i--) {
                    removeViewAt(i);
                }
            }
            requestLayout();
            invalidate();
        }
        // Runs on every call, even when the count is unchanged, so the selection always returns to
        // the first dot.
        if (this.selectedDot != null) {
            ((TransitionDrawable) this.selectedDot.getDrawable()).resetTransition();
        }
        // Re-selects the first dot, or none when the count is zero.
        this.selectedDot = count > 0 ? dotViews[0] : null;
        if (this.selectedDot != null) {
            ((TransitionDrawable) this.selectedDot.getDrawable()).startTransition(200);
        }
    }

    /**
     * Returns a fresh instance from the template's constant state; the position is unused here and
     * is meant for subclasses.
     */
    protected TransitionDrawable copyDotDrawable(TransitionDrawable drawable, int position) {
        return (TransitionDrawable) drawable.getConstantState().newDrawable();
    }

    /**
     * Ignores positions at or beyond the child count. Any child exists only after setItemCount
     * with a positive count, which has already set selectedDot.
     */
    public void setCurrentItem(int position) {
        if (position < getChildCount()) {
            // 改变被选中的点
            if (selectedDot != dotViews[position]) {
                // 要取消上个的状态
                ((TransitionDrawable) selectedDot.getDrawable()).resetTransition();
                // 当前的状态改变
                this.selectedDot = dotViews[position];
                ((TransitionDrawable) this.selectedDot.getDrawable()).startTransition(200);
            }
        }
    }
}
