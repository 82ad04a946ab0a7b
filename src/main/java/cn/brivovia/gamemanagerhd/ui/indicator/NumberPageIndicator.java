/*
 * Adds page numbers to the slideshow indicator's dots by wrapping the dot layers in text
 * drawables. setDotDrawable replaces the chosen layers of a copy of the template with
 * TextDrawables, and copyDotDrawable then writes each dot's one-based number into them. The base
 * constructor calls setDotDrawable before this class's field initializers run, so the flags and
 * text settings are still Java defaults at that point. The drawable is therefore parked in
 * pendingDotDrawable and applied again by finishConstruction once the real settings are in place.
 * Changing the flags, size or colour affects only later setDotDrawable calls.
 */
package cn.brivovia.gamemanagerhd.ui.indicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.ui.drawable.TextDrawable;

public class NumberPageIndicator extends SlideShowPageIndicator {

    private boolean needNumberOnUnselected = false;
    private boolean needNumberOnSelected = true;

    /**
     * Passed unchanged to TextDrawable for the number text.
     */
    private float numberTextSize = 12f;
    private int numberTextColor = Color.WHITE;

    // No initializers: these keep what the base constructor's setDotDrawable call stored.
    private boolean constructed;
    private TransitionDrawable pendingDotDrawable;

    public NumberPageIndicator(Context context) {
        super(context);
        finishConstruction();
    }

    public NumberPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        finishConstruction();
    }

    public NumberPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        finishConstruction();
    }

    /**
     * Must run last in each constructor, after the field initializers. It re-applies any drawable
     * the base constructor set, now with the real flag and text values.
     */
    private void finishConstruction() {
        constructed = true;
        if (pendingDotDrawable != null) {
            TransitionDrawable drawable = pendingDotDrawable;
            pendingDotDrawable = null;
            setDotDrawable(drawable);
        }
    }

    /**
     * Takes effect only on the next setDotDrawable call, because the text layers are built there.
     */
    public void setNeedNumberOnUnselected(boolean needNumber) {
        needNumberOnUnselected = needNumber;
    }

    public void setNeedNumberOnSelected(boolean needNumber) {
        needNumberOnSelected = needNumber;
    }

    public float getNumberTextSize() {
        return numberTextSize;
    }

    public void setNumberTextSize(float numberTextSize) {
        this.numberTextSize = numberTextSize;
    }

    public int getNumberTextColor() {
        return numberTextColor;
    }

    public void setNumberTextColor(int numberTextColor) {
        this.numberTextColor = numberTextColor;
    }

    @Override
    public void setDotDrawable(TransitionDrawable drawable) {
        // During base construction the call still continues below with default settings;
        // finishConstruction later replaces that result.
        if (!constructed) {
            pendingDotDrawable = drawable;
        }
        // A null drawable, or one with fewer than two layers, leaves the previously set template
        // unchanged.
        if (drawable != null && drawable.getNumberOfLayers() >= 2) {
            // Works on a new instance from the template's constant state rather than on the passed
            // drawable itself.
            TransitionDrawable numberDrawable = (TransitionDrawable) drawable.getConstantState().newDrawable();
            if (needNumberOnUnselected) {
                applyNumberDrawable(numberDrawable, R.id.page_indicator_unselected);
            }
            if (needNumberOnSelected) {
                applyNumberDrawable(numberDrawable, R.id.page_indicator_selected);
            }
            super.setDotDrawable(numberDrawable);
        }
    }

    private void applyNumberDrawable(TransitionDrawable drawable, int index) {
        Drawable tempDrawable = drawable.findDrawableByLayerId(index);
        // The layer becomes a TextDrawable built from the original layer and the current text size
        // and colour.
        drawable.setDrawableByLayerId(index, new TextDrawable(tempDrawable, numberTextSize, numberTextColor));
    }

    /**
     * Each dot gets its own copy, so each can carry its own number.
     */
    @Override
    protected TransitionDrawable copyDotDrawable(TransitionDrawable drawable, int position) {
        TransitionDrawable copiedDrawable = super.copyDotDrawable(drawable, position);
        if (needNumberOnUnselected) {
            setLayerNumber(copiedDrawable, R.id.page_indicator_unselected, position);
        }
        if (needNumberOnSelected) {
            setLayerNumber(copiedDrawable, R.id.page_indicator_selected, position);
        }
        return copiedDrawable;
    }

    private void setLayerNumber(TransitionDrawable drawable, int index, int number) {
        Drawable tempDrawable = drawable.findDrawableByLayerId(index);
        // Layers that were not wrapped, for example because a flag was turned on after
        // setDotDrawable, are skipped.
        if (tempDrawable instanceof TextDrawable) {
            TextDrawable textDrawable = (TextDrawable) tempDrawable;
            // Numbers are one-based: the dot at position 0 shows "1".
            textDrawable.setText(String.valueOf(number + 1));
        }
    }
}
