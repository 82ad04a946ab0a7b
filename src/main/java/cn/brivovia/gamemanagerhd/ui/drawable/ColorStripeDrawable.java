/*
 * Paints a set of colored stripes, one per entry in the color array, stacked either down or across
 * its bounds. draw steps one pixel at a time along the bounds' height for VERTICAL, or along the
 * width for any other orientation. At each step i below the color count it fills a rectangle
 * `thickness` pixels deep that starts i pixels in. The intrinsic size along the chosen orientation
 * equals the number of colors. createDefault builds a two-color vertical stripe from app
 * resources, or returns null when the context is null.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.brivovia.gamemanagerhd.R;

public class ColorStripeDrawable extends Drawable {
	
	private int[] colors;
	
	private Paint paint;
	
	private int alpha = 255;
	
	/**
	 * When false, the value stored by setAlpha is ignored and each color keeps its own alpha
	 * channel.
	 */
	private boolean useAlpha = false;
	
	private int startInset = 0;
	
	private int endInset = 0;
	
	private int thickness = 1;
	
	/**
	 * draw treats every value other than VERTICAL as horizontal, but getIntrinsicWidth checks for
	 * HORIZONTAL exactly.
	 */
	private int orientation = VERTICAL;
	
	public static final int VERTICAL = 0;
	
	public static final int HORIZONTAL = 1;
	
	public ColorStripeDrawable(int[] colors, boolean useAlpha){
		super();
		this.colors = colors; 
		this.useAlpha = useAlpha;
	}
	
	public void setThickness(int thickness){
		this.thickness = thickness;
	}
	
	public void setOrientation(int orientation){
		this.orientation = orientation;
	}
	
	public ColorStripeDrawable(int[] colors, int orientation, int thickness){
		this(colors,false);
		setOrientation(orientation);
		setThickness(thickness);
	}

	@Override
	public void draw(Canvas canvas) {
		if(this.colors != null){
			// Created on the first draw and reused afterwards, so each stripe only changes its
			// color and alpha.
			if(paint == null){
				paint = new Paint();
			}
			Rect bounds = getBounds();
			// one stripe per color, stacked along the orientation
			if(orientation == VERTICAL){
				int height = bounds.bottom - bounds.top;
				// Stripe i starts one pixel after stripe i-1 whatever the thickness, so thicker
				// stripes overlap and later colors cover earlier ones; with two colors and
				// thickness 3, rows 0–3 get color 0, then rows 1–4 get color 1, leaving only row 0
				// in color 0.
				for(int i=0;i<height;i++){
					if(i<colors.length){
						paint.setColor(colors[i]);
						if(useAlpha){
							paint.setAlpha(alpha);
						}
						canvas.drawRect(bounds.left+startInset, bounds.top+i, bounds.right-endInset, bounds.top+i+thickness, paint);
					}
				}				
			} else {
				int width = bounds.right - bounds.left;
				for(int i=0;i<width;i++){
					if(i<colors.length){
						paint.setColor(colors[i]);
						if(useAlpha){
							paint.setAlpha(alpha);
						}
						// Horizontal stripes span the full height and ignore startInset and
						// endInset.
						canvas.drawRect(bounds.left+i, bounds.top, bounds.left+i+thickness, bounds.bottom, paint);
					}
				}
			}
		}

	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getIntrinsicHeight() {
		// A vertical stripe reports one pixel of height per color; otherwise the Drawable default
		// is used.
		return orientation == VERTICAL&&colors!=null ? colors.length : super.getIntrinsicHeight();
	}
	
	@Override
	public int getIntrinsicWidth() {
		return orientation == HORIZONTAL&&colors!=null ? colors.length : super.getIntrinsicWidth();
	}
	
	public static ColorStripeDrawable createDefault(Context context) {
		ColorStripeDrawable drawable = null;
		if (context != null) {
			Resources res = context.getResources();
			// The divider thickness resource becomes the stripe thickness, so two colors with a
			// thickness of 1 give a two-pixel divider.
			drawable = new ColorStripeDrawable(new int[]{
					res.getColor(R.color.divider_color_first),
					res.getColor(R.color.divider_color_second)
			}, ColorStripeDrawable.VERTICAL, res.getDimensionPixelSize(R.dimen.grid_divider_thickness));
		}
		return drawable;
	}
}
