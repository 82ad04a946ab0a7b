/*
 * A horizontal row of text labels, one per item, in which one label is shown selected by animating
 * its colour and switching its text size. The item list and the style values change only between
 * beginConfig and endConfig. Setters and removeItem silently ignore calls outside that window, and
 * endConfig rebuilds every label from the current list and clears the selection. Clicks pass the
 * tapped label's index and text to a listener without changing the selection, so the caller
 * decides whether to call setSelected.
 */
package cn.brivovia.gamemanagerhd.ui.indicator;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.StyleableIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextIndicator extends LinearLayout implements View.OnClickListener {

    /**
     * Filled from the text-array attribute, and each entry becomes one label.
     */
    private List<CharSequence> items;
    private ArgbEvaluator colorEvaluator;

    private OnItemSelectedListener itemSelectedListener;

    /**
     * Gate for the setters and removeItem; true only between beginConfig and endConfig.
     */
    private boolean configuring = false;

    /**
     * Sizes are in pixels, because they are applied with COMPLEX_UNIT_PX.
     */
    private float textSizeUnselected = 12;
    private float textSizeSelected = 12;

    private int textColorUnselected = 0xAA000000;
    private int textColorSelected = 0xFF000000;

    /**
     * Split in half as left and right padding of each label.
     */
    private int itemMargin = 0;

    /**
     * -1 means no label is selected.
     */
    private int selectedIndex = -1;

    /**
     * Without attributes, no labels exist until a beginConfig and endConfig pair runs.
     */
    public TextIndicator(Context context) {
        super(context);
        init(context);
    }

    public TextIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        loadAttributes(context, attrs);
    }

    public TextIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        loadAttributes(context, attrs);
    }

    private void init(Context context) {
        items = new ArrayList<CharSequence>(4);
        colorEvaluator = new ArgbEvaluator();
        setOrientation(HORIZONTAL);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Opens the config window so the setters below actually store their values.
        beginConfig();
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.TextIndicator);
        if (array != null) {
            // Visits only the attributes that are present; the case values are positions in the
            // styleable array.
            int count = array.getIndexCount();
            // Stays 0 when the attribute is absent, so the first label starts selected.
            int selectedPosition = 0;
            for (int i = 0; i < count; i++) {
                int index = array.getIndex(i);
                switch (index) {
                    case 0: // item texts
                        CharSequence[] entries = array.getTextArray(index);
                        if (entries != null) {
                            Collections.addAll(items, entries);
                        }
                        break;
                    case 1:
                        setTextColorUnselected(array.getColor(index, 0xAA000000));
                        break;
                    case 2:
                        setTextColorSelected(array.getColor(index, 0xFF000000));
                        break;
                    case 3:
                        // The default of 12 is in pixels.
                        setTextSizeUnselected(array.getDimensionPixelSize(index, 12));
                        break;
                    case 4:
                        setTextSizeSelected(array.getDimensionPixelSize(index, 12));
                        break;
                    case 5:
                        setItemMargin(array.getDimensionPixelOffset(index, 0));
                        break;
                    case 6: // initially selected position
                        selectedPosition = array.getInteger(index, -1);
                        break;
                }
            }
            array.recycle();
            // endConfig must come before setSelected so that the labels exist to be styled.
            endConfig();
            setSelected(selectedPosition);
        }
    }

    public void beginConfig() {
        configuring = true;
    }

    /**
     * Out-of-range positions are ignored; the labels change only at the next endConfig.
     */
    public void removeItem(int position) {
        if (configuring && position >= 0 && position < items.size()) {
            items.remove(position);
        }
    }

    public float getTextSizeUnselected() {
        return textSizeUnselected;
    }

    public void setTextSizeUnselected(float textSizeUnselected) {
        if (configuring) {
            this.textSizeUnselected = textSizeUnselected;
        }
    }

    public float getTextSizeSelected() {
        return textSizeSelected;
    }

    public void setTextSizeSelected(float textSizeSelected) {
        if (configuring) {
            this.textSizeSelected = textSizeSelected;
        }
    }

    public int getTextColorUnselected() {
        return textColorUnselected;
    }

    public void setTextColorUnselected(int textColorUnselected) {
        if (configuring) {
            this.textColorUnselected = textColorUnselected;
        }
    }

    public int getTextColorSelected() {
        return textColorSelected;
    }

    public void setTextColorSelected(int textColorSelected) {
        if (configuring) {
            this.textColorSelected = textColorSelected;
        }
    }

    public int getItemMargin() {
        return itemMargin;
    }

    public void setItemMargin(int itemMargin) {
        if (configuring) {
            this.itemMargin = itemMargin;
        }
    }

    public void endConfig() {
        configuring = false;
        // The old labels are discarded below, so the old selection index would point at a new
        // unstyled view.
        selectedIndex = -1;
        rebuildViews();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Overloads View.setSelected(boolean) instead of overriding it. getChildAt returns null out of
     * range, so index -1 is skipped. Example: from -1 to 2, only label 2 animates, and
     * selectedIndex becomes 2. An out-of-range position still gets stored.
     */
    public void setSelected(int position) {
        if (selectedIndex != position && selectedIndex < items.size()) {
            TextView selectedView = (TextView) getChildAt(selectedIndex);
            if (selectedView != null) {
                animateTextStyle(selectedView, textColorSelected, textColorUnselected, textSizeUnselected);
            }
            TextView task = (TextView) getChildAt(position);
            if (task != null) {
                animateTextStyle(task, textColorUnselected, textColorSelected, textSizeSelected);
            }
            selectedIndex = position;
        }
    }

    private void animateTextStyle(TextView view, int fromColor, int toColor, float textSize) {
        // Animates through setTextColor with ArgbEvaluator blending between the two colours, while
        // the size below changes at once without animation.
        ObjectAnimator.ofObject(view, "textColor", colorEvaluator, fromColor, toColor).start();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void rebuildViews() {
        removeAllViews();
        // Example: a margin of 20 gives 10 px on each side, so neighbours are 20 px apart; an odd
        // margin loses a pixel to integer division.
        int margin = itemMargin / 2;
        for (CharSequence it : items) {
            TextView textView = new TextView(getContext());
            textView.setText(it);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeUnselected);
            textView.setTextColor(textColorUnselected);
            textView.setPadding(margin, 0, margin, 0);
            // Every label shares this view as its click listener.
            textView.setOnClickListener(this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(textView, params);
        }
    }

    @Override
    public void onClick(View v) {
        if (itemSelectedListener != null) {
            // The child index equals the item position because the labels are always rebuilt
            // together, in list order.
            int position = indexOfChild(v);
            if (position >= 0) {
                TextView textView = (TextView) v;
                itemSelectedListener.onItemSelected(this, textView, position, textView.getText());
            }
        }
    }

    public static interface OnItemSelectedListener {
        public void onItemSelected(TextIndicator indicator, TextView view, int position, CharSequence text);
    }
}
