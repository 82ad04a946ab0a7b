/*
 * Draws a circular progress indicator made of a full background ring, a progress arc that starts
 * at the top and sweeps clockwise, and an optional centred percent label. While downloading below
 * 100 percent, or while silently installing, the spinner drawable is drawn over the arc through a
 * SRC_IN layer, so it shows only where the arc is. The synchronized setters store progress,
 * download and install state and invalidate, and onDraw reads that state on the next pass. Silent
 * installing forces the progress to 100 when drawn and is cleared when the view becomes GONE.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.StyleableIds;
import cn.brivovia.gamemanagerhd.ui.drawable.SpinnerDrawable;

public class CircularProgressBar extends View {

    /**
     * Ring thickness in pixels; half of it insets the ring so the stroke stays inside the padded
     * area.
     */
    private int strokeWidth;
    private Paint xfermodePaint;
    
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;	          // 进度
    private boolean percentVisible = true;	// 指示进度百分比文字是否有出
    private SpinnerDrawable spinner;	//"加载中" Drawable
    private boolean silentInstalling;	//是否应用程序默默安装时watch
    /**
     * With progress below 100, this turns on the spinner overlay in onDraw.
     */
    private boolean downloading;
    
    public CircularProgressBar(Context context) {
        super(context);
        initPaints((int) dpToPx(8),
        		Color.GRAY,
        		Color.BLACK,
                Color.BLACK,
                (int) dpToPx(14),
                Typeface.NORMAL);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Styleable entries are read by index: 0 stroke width, 1 background colour, 2 progress
        // colour, 3 text colour, 4 text size, 5 text style, each with the same default as the
        // one-argument constructor.
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableIds.Styleable.CircularProgressBar);
        
        // Extract custom attributes into member variables
        int strokeWidth = a.getDimensionPixelSize(0, (int) dpToPx(8));
        int bckColor = a.getColor(1, Color.GRAY);
        int progressColor = a.getColor(2, Color.BLACK);
        int textColor = a.getColor(3, Color.BLACK);
        int textSize = a.getDimensionPixelSize(4, (int) dpToPx(14));
        int textStyle = a.getInt(5, Typeface.NORMAL);

        a.recycle();

        initPaints(strokeWidth, bckColor, progressColor, textColor, textSize, textStyle);
    }
    
    /**
     * 初始化相关Paint,Spinner,Xfermode
     */
    private void initPaints(int strokeWidth, int bckColor, 
    		int progressColor, int textColor, int textSize, 
    		int textStyle) {
    	setBackgroundColor(Color.TRANSPARENT);
        this.strokeWidth = strokeWidth;
        this.backgroundPaint.setStrokeWidth(strokeWidth);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
        this.backgroundPaint.setColor(bckColor);
        this.progressPaint.setStrokeWidth(strokeWidth);
        this.progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setColor(progressColor);
        this.textPaint.setColor(textColor);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // Only BOLD changes the typeface; any other style keeps the paint's default.
        if (textStyle == Typeface.BOLD) {
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        
		Drawable drawable = getResources().getDrawable(R.drawable.circle_shape);
		
		spinner = new SpinnerDrawable();
		spinner.setDrawable(drawable);
		spinner.setFramesCount(40);
		spinner.setFramesDuration(120);
		spinner.setPivotX(0.5f);
		spinner.setPivotY(0.5f);
		spinner.setPivotYRelative(true);
		spinner.setPivotXRelative(true);
		
		// SRC_IN keeps the spinner only where the layer beneath already has pixels, which onDraw
		// fills with the progress arc.
		xfermodePaint = new Paint();
		xfermodePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }
    
    /**
     * 显示进度
     */
    public void showPercent(){
    	percentVisible = true;
    	invalidate();
    }
    
    /**
     * 隐藏进度
     */
    public void hidePercent(){
    	percentVisible = false;
    	invalidate();
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	// Leaving the view GONE ends silent installing, so showing it again does not force 100
    	// percent.
    	if(visibility == GONE){
    		silentInstalling = false;
    	}
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size;
        // When both sides give only an upper bound, the view takes a fixed 60dp square. Otherwise
        // it takes the smaller padded side: width 200 with 10px padding on each side and height
        // 300 give min(180, 300) = 180.
        if( MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
        		&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
        	size = (int) dpToPx(60);
        } else {
        	int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        	int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        	size = Math.min(width, height);
        }
        super.onMeasure(
        		MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
        		MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
    	//准备尺寸
    	int currentWidth = getWidth();
        int half = strokeWidth/2;
        
        if(silentInstalling) {
			progress = 100;
		}
        
        //背景
        float radius = (currentWidth - getPaddingLeft() - getPaddingRight())/2 - half;
        // Integer maths in the radius: width 100, no padding and stroke 8 give half 4 and radius
        // 46, so the centre sits at 50 and the stroke's outer edge reaches exactly 100.
        canvas.drawCircle(half+getPaddingLeft()+radius, half+getPaddingTop()+radius, radius, backgroundPaint);
        
        //包围盒
        RectF innerRect = new RectF(
        		half+getPaddingLeft(),
        		half+getPaddingTop(),
        		half+radius+getPaddingLeft()+radius,
        		half+radius+getPaddingTop()+radius);
        RectF outterRect = new RectF(
        		getPaddingLeft(),
        		getPaddingTop(),
        		half+radius+getPaddingLeft()+radius+half*2,
        		half+radius+getPaddingTop()+radius+half*2);
        
        //画进度
        canvas.drawArc(innerRect, 270, 360*progress/100, false, progressPaint);

        //反色加载中动画
        int saved = canvas.saveLayer(outterRect, null, Canvas.ALL_SAVE_FLAG);
        
        //Spinner动画
        if((downloading&&progress<100) || silentInstalling) {
        	// Progress 25 sweeps 90 integer degrees clockwise from 270, the top. Redrawing that
        	// arc into the plain layer gives the SRC_IN layer opened next pixels to mask against.
        	canvas.drawArc(innerRect, 270, 360*progress/100, false, progressPaint);
        	canvas.saveLayer(outterRect, xfermodePaint, Canvas.ALL_SAVE_FLAG);
		    
	        spinner.setBounds(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
	        // With this view as callback and verifyDrawable accepting every drawable,
	        // invalidations from the spinner redraw this view.
	        spinner.setCallback(this);
	        spinner.setDegrees(360);
	        spinner.draw(canvas);
	        spinner.start();
        }
        
        // also pops the xfermode layer saved above
        canvas.restoreToCount(saved);
        
        //文字
        if (percentVisible) {
	        // Baseline that centres the text vertically: ascent is negative, so subtracting the
	        // mean of descent and ascent moves the baseline below the middle by half the glyph
	        // height.
	        int textHeight = (int) (getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2); 
	        canvas.drawText(progress+"%", half+getPaddingLeft()+radius, textHeight, textPaint);
        }
    }

    public synchronized void setProgress(int progress, boolean downloading) {
        if (progress != this.progress) {
            // Values above 100 are clamped to 100; negative values pass through unchanged.
            if (progress > 100) {
                this.progress = 100;
            } else {
                this.progress = progress;
            }
            invalidate();
        }
        // The download flag is stored even when progress is unchanged, and a change to it alone
        // does not invalidate.
        this.downloading = downloading;
    }
    
    public synchronized void setSilentInstalling(boolean install) {
    	silentInstalling = install;
    	invalidate();
    }
    
    public synchronized void setDownloadState(boolean downloading) {
    	this.downloading  = downloading;
    	invalidate();
    }
    
    /**
     * 下载模式: 显示百分比, 清除静默安装状态
     */
    public synchronized void switchToDownloadMode() {
    	silentInstalling = false;
    	showPercent();
    }
    
    /**
     * 解压模式: 进度由解压状态图标说明, 不显示百分比
     */
    public synchronized void switchToUnzipMode() {
    	silentInstalling = false;
    	hidePercent();
    }
    
    @Override
    protected boolean verifyDrawable(Drawable who) {
    	return true;
    }

    private float dpToPx(float dp) {
        // The added 0.5 makes the callers' int cast round: 8dp at density 1.33 gives 11.14, which
        // casts to 11.
        return getContext().getResources().getDisplayMetrics().density * dp + 0.5f;
    }
}
