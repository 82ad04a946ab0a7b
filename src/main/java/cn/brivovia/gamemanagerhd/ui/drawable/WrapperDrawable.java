/*
 * Forwards drawing, intrinsic size, alpha, color filter, dither, bitmap filtering, padding and
 * mutation to a wrapped drawable. The wrapped drawable may be null. In that case the sizes are -1,
 * the opacity is transparent, padding is reported as absent and the setters do nothing. Bounds are
 * not forwarded here, so subclasses must pass them to the wrapped drawable themselves.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class WrapperDrawable extends Drawable {
	
	private Drawable wrapped;
	
	/**
	 * Ensures the wrapped drawable is mutated at most once through this wrapper.
	 */
	private boolean mutated;
	
	public WrapperDrawable(Drawable wrapped){
		this.wrapped = wrapped;
	}
	
	public Drawable getWrappedDrawable(){
		return this.wrapped;
	}

	@Override
	public void draw(Canvas canvas) {
		if(wrapped != null){
			wrapped.draw(canvas);
		}

	}
	
	@Override
	public int getIntrinsicWidth() {
		return wrapped != null ? wrapped.getIntrinsicWidth() : -1;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return wrapped != null ? wrapped.getIntrinsicHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		if(wrapped != null){
			wrapped.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if(wrapped != null){
			wrapped.setColorFilter(cf);
		}

	}

	@Override
	public int getOpacity() {
		return wrapped != null ? wrapped.getOpacity() : PixelFormat.TRANSPARENT;
	}
	
	@Override
	public void setDither(boolean dither) {
		if(wrapped != null){
			wrapped.setDither(dither);
		}

	}
	
	@Override
	public void setFilterBitmap(boolean filter) {
		if(wrapped != null){
			wrapped.setFilterBitmap(filter);
		}

	}

	@Override
	public Drawable mutate() {
		// The wrapped drawable is mutated only when the base mutate returns this same object.
		// Otherwise the call returns this without changes.
		if(wrapped != null && !mutated && super.mutate() == this){
			wrapped.mutate();
			mutated = true;
		}
		return this;
	}
	
	@Override
	public boolean getPadding(Rect padding) {
		return wrapped != null ? wrapped.getPadding(padding) : false;
	}

}
