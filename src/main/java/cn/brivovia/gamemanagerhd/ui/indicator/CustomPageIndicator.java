/*
 * Lets callers replace the unselected or selected layer of individual dots of the slideshow
 * indicator with their own drawables. Per-position drawables are kept in two sparse maps and
 * applied when the base class copies the template dot for a new dot view. The base class copies a
 * position only when it first creates that dot view, so a drawable must be registered before that
 * position's dot exists.
 */
package cn.brivovia.gamemanagerhd.ui.indicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import cn.brivovia.gamemanagerhd.R;

public class CustomPageIndicator extends cn.brivovia.gamemanagerhd.ui.indicator.SlideShowPageIndicator {

    /**
     * Keyed by dot position; positions with no entry keep the template's unselected layer.
     */
    private SparseArray<Drawable> unselectedDrawables;
    private SparseArray<Drawable> selectedDrawables;

    public CustomPageIndicator(Context context) {
        super(context);
        initDrawableArrays();
    }

    public CustomPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawableArrays();
    }

    public CustomPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawableArrays();
    }

    private void initDrawableArrays() {
        // Initial capacity 4; the maps grow as more positions are registered.
        unselectedDrawables = new SparseArray<Drawable>(4);
        selectedDrawables = new SparseArray<Drawable>(4);
    }

    public void setUnselectedCustomDrawable(int position, Drawable drawable) {
        // Negative positions are ignored, since no dot can have them.
        if (position >= 0) {
            unselectedDrawables.put(position, drawable);
        }
    }

    public void setSelectedCustomDrawable(int position, Drawable drawable) {
        if (position >= 0) {
            selectedDrawables.put(position, drawable);
        }
    }

    @Override
    protected TransitionDrawable copyDotDrawable(TransitionDrawable drawable, int position) {
        // The base copy is made first; only the layers with a registered drawable are then swapped
        // by layer id, and the rest stay as in the template.
        TransitionDrawable copiedDrawable = super.copyDotDrawable(drawable, position);
        Drawable unselectedDrawable = unselectedDrawables.get(position);
        if (unselectedDrawable != null) {
            copiedDrawable.setDrawableByLayerId(R.id.page_indicator_unselected, unselectedDrawable);
        }
        Drawable selectedDrawable = selectedDrawables.get(position);
        if (selectedDrawable != null) {
            copiedDrawable.setDrawableByLayerId(R.id.page_indicator_selected, selectedDrawable);
        }
        return copiedDrawable;
    }
}
