/*
 * Draws the wrapped drawable and then overlays a grid of rowCount by columnCount cells. Each
 * interior divider is a pair of lines lineWidth thick, in the first color on the near side and the
 * second color on the far side. The grid area is the bounds minus the wrapped drawable's padding,
 * read once at construction. It is offset by the inset values inherited from PaddedDrawable.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class GridDrawable extends PaddedDrawable {
	
	private int columnCount = 3;
	
	private int rowCount = 2;
	
	private int lineWidth = 1;
	
	private Paint firstPaint = new Paint();
	
	private Paint secondPaint;
	
	private Rect padding;

	public GridDrawable(Drawable wrapped, int color1, int color2, int lineWidth) {
		super(wrapped);
		firstPaint.setColor(color1);
		firstPaint.setStyle(Paint.Style.FILL);

		secondPaint = new Paint();
		secondPaint.setColor(color2);
		secondPaint.setStyle(Paint.Style.FILL);
		
		this.lineWidth = lineWidth;
		
		this.padding = new Rect();
		if(wrapped != null){
			// Padding is captured only here, so later padding changes in the wrapped drawable do
			// not move the grid.
			wrapped.getPadding(padding);
		}
	}
	
	public void setColumnCount(int count){
		this.columnCount = count;
	}
	
	public void setRowCount(int count){
		this.rowCount = count;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Drawable drawable = getWrappedDrawable();
		Rect bounds = null;
		if(drawable != null){
			bounds = drawable.getBounds();	
		} else {
			bounds = getBounds();
		}
		int width = bounds.width() - padding.left - padding.right;
		int height = bounds.height() - padding.top - padding.bottom;
		// The origin comes from the insets rather than bounds.left, so it matches the inset bounds
		// only when the outer bounds were set starting at zero.
		int left = getInsetLeft() + padding.left;
		int top = getInsetTop() + padding.top;
		// each divider is a pair of lines: one in the first color, one in the second
		float deltaY = ((float)height) / rowCount;
		for(int i=1;i<rowCount;i++){
			float currentY = i * deltaY;
			canvas.drawRect(left, top + currentY - lineWidth, left + width, top + currentY, firstPaint);
			canvas.drawRect(left, top + currentY, left + width, top + currentY + lineWidth, secondPaint);
		}
		float deltaX = ((float)width) / columnCount;
		for(int i=1;i<columnCount;i++){
			float currentX = i * deltaX;
			canvas.drawRect(left + currentX - lineWidth, top, left + currentX, top + height,firstPaint);
			canvas.drawRect(left + currentX, top, left + currentX + lineWidth, top + height,secondPaint);
		}

	}

}
