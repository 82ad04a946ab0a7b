/*
 * Draws a wrapped drawable with a line of text centered over it. The constructor sizes the wrapped
 * drawable to its intrinsic size and copies that rectangle into this drawable's bounds.
 * getConstantState caches the wrapped drawable, the text color and the text size, so copies share
 * the same wrapped instance.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends WrapperDrawable {
	
	private Paint paint;
	
	private String text = "";
	
	private TextState constantState;
	
	public TextDrawable(Drawable wrapped, float textSize, int textColor){
		super(wrapped);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		
		// wrapped is dereferenced here, so a null drawable throws NullPointerException.
		wrapped.setBounds(0, 0, wrapped.getIntrinsicWidth(), wrapped.getIntrinsicHeight());
		setBounds(wrapped.getBounds());
	}
	
	public void setText(String text){
		this.text = text;
		invalidateSelf();
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Drawable wrapped = getWrappedDrawable();
		if(wrapped != null){
			// With a text size of 30, the baseline sits 10 pixels below the vertical center.
			Rect bounds = wrapped.getBounds();
			// shift the baseline down so the text appears vertically centered
			canvas.drawText(this.text, bounds.centerX(), bounds.centerY() + paint.getTextSize() / 3, paint);
		}	
	}
	
	@Override
	public ConstantState getConstantState() {
		// Built once and cached, and the text is not stored, so drawables created from this state
		// start with empty text. Each of them also resets the bounds of the shared wrapped
		// drawable.
		if(constantState == null){
			constantState = new TextState();
			constantState.drawable = getWrappedDrawable();
			constantState.textColor = paint.getColor();
			constantState.textSize = paint.getTextSize();
		}
		return constantState;
	}
	
	static class TextState extends ConstantState {
		
		private Drawable drawable = null;
		
		private float textSize = 10;
		
		private int textColor = -1;
	
		@Override
		public Drawable newDrawable() {
			return new TextDrawable(drawable, textSize, textColor);
		}

		@Override
		public int getChangingConfigurations() {
			// Reports the wrapped drawable's configuration changes as its own.
			return drawable.getChangingConfigurations();
		}
	}

}
