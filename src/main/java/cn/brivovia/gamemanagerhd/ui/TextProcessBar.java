/*
 * A ProgressBar that draws a text label centered over the bar, with an optional icon to its left.
 * setText updates the progress and picks the label: the given text when no progress value is known
 * or progress is 100, otherwise the percentage. onDraw draws the label on top after the bar. The
 * text color comes from the first styleable attribute and the size from a dimension resource. The
 * constructor that takes attributes also builds a darkened copy of the progress drawable.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

public class TextProcessBar extends ProgressBar
{
    private Paint textPaint;
    private String displayText = "";
    private String text = "";
    /**
     * Null until setText gets a value; while null, a given text is shown as it is.
     */
    private Integer progressValue;

    private Bitmap iconBitmap;

    private Drawable progressDrawable;
    private Drawable filteredDrawable;

    public TextProcessBar(Context context)
    {
        super(context);
        initPaint(Color.WHITE);
    }

    public TextProcessBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.TextProcessBar);
        if(a != null) {
            initPaint(a.getColor(0, Color.WHITE));

            a.recycle();
        }

        progressDrawable = getProgressDrawable();
        filteredDrawable = createFilteredDrawable(progressDrawable);
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        Rect rect = new Rect();
        textPaint.getTextBounds(displayText, 0, displayText.length(), rect);
        if(iconBitmap != null) {
            // Subtracting centerX centers the glyphs rather than their start point, and half the
            // icon width shifts the text right to make room, e.g. width 200, text center 40 and
            // icon 24 give 100 - 40 + 12 = 72.
            int left = getWidth() / 2 - rect.centerX() + iconBitmap.getWidth() / 2;
            // centerY is negative for text above the baseline, so this baseline centers the text
            // vertically.
            int bottom = getHeight() / 2 - rect.centerY();
            canvas.drawText(displayText, left, bottom, textPaint);

            // The icon sits its own width plus a 4 px gap left of the text and is centered
            // vertically.
            int textLeft = left - iconBitmap.getWidth() - 4;
            int textBottom = getHeight() / 2 - iconBitmap.getHeight() / 2;
            canvas.drawBitmap(iconBitmap, textLeft, textBottom, textPaint);
        } else {
            int left = getWidth() / 2 - rect.centerX();
            int bottom = getHeight() / 2 - rect.centerY();
            canvas.drawText(displayText, left, bottom, textPaint);
        }
    }

    private void initPaint(int color)
    {
        textPaint = new Paint();
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(
                getResources().getDimensionPixelSize(R.dimen.game_detail_download_text_size));
    }

    public void setText(Integer progressValue, String text)
    {
        // A null progress keeps the last value.
        if(progressValue != null) {
            this.progressValue = progressValue;
            setProgress(this.progressValue);
        }

        // E.g. with text "Download", progress 42 shows "42%" and progress 100 shows "Download"; a
        // null text shows the percentage and keeps the stored text.
        if(text != null) {
            this.text = text;

            if(this.progressValue == null)
                displayText = text;
            else if(getProgress() == 100)
                displayText = text;
            else
                displayText = getProgress() + "%";
        } else {
            displayText = getProgress() + "%";
        }

        // postInvalidate lets this be called from threads other than the UI thread.
        postInvalidate();
    }

    public void setBitmap(Bitmap bitmap)
    {
        iconBitmap = bitmap;
        postInvalidate();
    }

    public String getText()
    {
        return text;
    }

    /**
     * The copy comes from the constant state and is mutated, so its filter does not reach other
     * drawables that share the state.
     */
    private Drawable createFilteredDrawable(Drawable drawable) {
        Drawable filteredDrawable = drawable.getConstantState().newDrawable();
        filteredDrawable.mutate();

        // Takes 20 off each of red, green and blue and leaves alpha unchanged.
        ColorMatrix colorMatrix = new ColorMatrix(new float[] {
                1, 0, 0, 0, -20,
                0, 1, 0, 0, -20,
                0, 0, 1, 0, -20,
                0, 0, 0, 1, 0
        });
        filteredDrawable.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        return filteredDrawable;
    }
}
