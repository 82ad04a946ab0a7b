/*
 * Surrounds a wrapped drawable with four insets. setBounds shrinks the rectangle by the insets
 * before applying it. The intrinsic size, minimum size and padding grow by the same amounts, so
 * layouts reserve room for them. Inset values changed through setInsets only reach the wrapped
 * bounds on the next setBounds call.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PaddedDrawable extends WrapperDrawable {
	
	protected int insetLeft = 0;
	
	protected int insetRight = 0;
	
	protected int insetTop = 0;
	
	protected int insetBottom = 0;

	public PaddedDrawable(Drawable wrapped) {
		super(wrapped);
	}
	
	public int getInsetLeft(){
		return insetLeft;
	}
	
	public int getInsetTop(){
		return this.insetTop;
	}
	
	public void setInsets(int left, int top, int right, int bottom){
		// Redraws only when at least one inset actually changed. Bounds are not recomputed here.
		boolean invalidate = false;
		if(this.insetLeft != left){
			this.insetLeft = left;
			invalidate = true;
		}
		if(this.insetTop != top){
			this.insetTop = top;
			invalidate = true;
		}
		if(this.insetRight != right){
			this.insetRight = right;
			invalidate = true;
		}
		if(this.insetBottom != bottom){
			this.insetBottom = bottom;
			invalidate = true;
		}		
		if(invalidate){
			invalidateSelf();
		}
	}
	
	@Override
	public int getIntrinsicWidth() {
		int cpacity = super.getIntrinsicWidth();
		// Zero or negative sizes, such as -1 for no intrinsic size, pass through unchanged instead
		// of becoming a small positive value.
		if(cpacity > 0){
			cpacity += insetLeft + insetRight;
		}
		return cpacity;
	}

	@Override
	public int getIntrinsicHeight() {
		int cpacity = super.getIntrinsicHeight();
		if(cpacity > 0){
			cpacity += insetTop + insetBottom;
		}
		return cpacity;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		Drawable drawable = getWrappedDrawable();
		if(drawable != null){
			// Only the wrapped drawable receives the inset rectangle, and this drawable's own
			// bounds are left as they were.
			drawable.setBounds(left + insetLeft, top + insetTop, right-insetRight, bottom-insetBottom);
		} else {
			super.setBounds(left + insetLeft, top + insetTop, right-insetRight, bottom-insetBottom);
		}
	}

	@Override
	public int getMinimumWidth() {
		int minWidth = 0;
		Drawable drawable = getWrappedDrawable();
		if(drawable != null){
			minWidth = drawable.getMinimumWidth();
			// A wrapped minimum of zero stays zero; without a wrapped drawable the minimum is
			// always zero.
			if(minWidth > 0){
				minWidth += insetLeft + insetRight;
			}			
		}
		return minWidth;
	}

	@Override
	public int getMinimumHeight() {
		int minHeight = 0;
		Drawable drawable = getWrappedDrawable();
		if(drawable != null){
			minHeight = drawable.getMinimumHeight();
			if(minHeight > 0){
				minHeight += insetTop + insetBottom;
			}
		}
		return minHeight;
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		if(super.getPadding(padding)){
			// Insets add to the wrapped padding, so a wrapped left padding of 4 plus an insetLeft
			// of 2 reports 6. Both branches return true.
			padding.set(padding.left + insetLeft, padding.top + insetTop, padding.right + insetRight, padding.bottom + insetBottom);
		} else {			
			padding.set(insetLeft, insetTop, insetRight, insetBottom);
		}
		return true;
	}

}
