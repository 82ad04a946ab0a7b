/*
 * An ImageView that clips its image to a rounded rectangle inside its padding, with an optional
 * drop shadow and an optional translucent mask over the image. draw fills the shadowed shape,
 * opens a layer holding the rounded-rectangle shape, and opens a second layer with an SRC_IN paint
 * into which the image and mask are drawn. Restoring both layers keeps only the pixels inside the
 * shape. The shadow setters rebuild the paints at once, and the corner radius and mask color are
 * read at draw time.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import cn.brivovia.gamemanagerhd.R;

public class RoundRectImageView extends ImageView {

	private int cornerRadius;
	private float shadowRadius;
	private float shadowX;
	private float shadowY;

	private int shadowColor;
	private int maskColor;

	private boolean needShowMask;

	private BitmapDrawable bitmapDrawable;

	private Paint shapePaint;
	private Paint maskXferPaint;
	private Paint shadowPaint;
	private RectF bounds;

	public RoundRectImageView(Context context) {
		super(context);
		init(context, null);
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public int getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * No redraw is requested, so a new radius shows at the next draw.
	 */
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public float getShadowRadius() {
		return shadowRadius;
	}

	public void setShadowRadius(float shadowRadius) {
		this.shadowRadius = shadowRadius;

		initPaints();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		if (drawable != null && (drawable instanceof BitmapDrawable)) {
			bitmapDrawable = (BitmapDrawable) drawable;
		} else {
			bitmapDrawable = null;
		}
	}

	public float getShadowX() {
		return shadowX;
	}

	public void setShadowX(float shadowX) {
		this.shadowX = shadowX;

		initPaints();
	}

	public float getShadowY() {
		return shadowY;
	}

	public void setShadowY(float shadowY) {
		this.shadowY = shadowY;

		initPaints();
	}

	public int getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(int shadowColor) {
		this.shadowColor = shadowColor;

		initPaints();
	}

	public int getMaskColor() {
		return maskColor;
	}

	public void setMaskColor(int maskColor) {
		this.maskColor = maskColor;
	}

	/**
	 * Unlike the other setters, this one invalidates, so toggling the mask redraws at once.
	 */
	public synchronized void setNeedShowMask(boolean need) {
		needShowMask = need;
		invalidate();
	}

	private void init(Context context, AttributeSet attrs) {
		cornerRadius = 10;
		shadowRadius = 0.0f;
		shadowX = 0.0f;
		shadowY = 0.0f;
		shadowColor = Color.BLACK;

		// The default mask is black at 0x80 alpha, which dims the image by about half.
		maskColor = 0x80000000;

		needShowMask = false;

		// Software rendering is used so the shadow layer on the rounded rectangle is drawn,
		// because hardware acceleration on older API levels applies shadow layers only to text.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if (attrs != null) {
			readAttributes(context, attrs);
		}

		initPaints();
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView);
		// Only the attributes present in the layout are visited, so absent ones keep the defaults
		// set in init.
		for (int i = 0, N = a.getIndexCount(); i < N; i++) {
			switch (a.getIndex(i)) {
			case 0:
				cornerRadius = a.getDimensionPixelOffset(0, 10);
				break;
			case 1:
				shadowRadius = a.getDimension(1, 0.0f);
				break;
			case 2:
				shadowX = a.getDimension(2, 0.0f);
				break;
			case 3:
				shadowY = a.getDimension(3, 0.0f);
				break;
			case 4:
				shadowColor = a.getColor(4, shadowColor);
				break;
			case 5:
				maskColor = a.getColor(5, maskColor);
				break;
			case 6:
				needShowMask = a.getBoolean(6, false);
				break;
			}
		}
		a.recycle();
	}

	private void initPaints() {
		// With a radius of 0 no shadow paint is created here, so draw skips the shadow.
		if (shadowRadius > 0.0f) {
			shadowPaint = new Paint();
			// The shadow is cast by a white rounded rectangle drawn under the image, so
			// transparent parts of the image show white.
			shadowPaint.setColor(Color.WHITE);
			shadowPaint.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
		}

		shapePaint = new Paint();
		shapePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		maskXferPaint = new Paint();
		maskXferPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// SRC_IN keeps the source pixels only where the destination is opaque. When the inner
		// layer is restored, it therefore survives only inside the rounded shape below it.
		PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		maskXferPaint.setXfermode(xferMode);
	}

	@Override
	public void draw(Canvas canvas) {
		if (cornerRadius > 0) {
			// Bounds are refreshed on every draw, so later changes to size or padding are picked up.
			if (bounds == null) {
				bounds = new RectF();
			}
			bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
					- getPaddingBottom());

			if (shadowPaint != null) {
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint);
			}

			// The first layer is clipped to the bounds and receives the opaque rounded shape that
			// later acts as the mask.
			final int layoutCount = canvas.saveLayer(bounds, null,
					Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shapePaint);

			canvas.saveLayer(bounds, maskXferPaint, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
					| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			// The image and the optional mask go into the inner layer. Restoring to the first
			// count composites that layer with SRC_IN and then the outer layer onto the canvas, so
			// the mask is also clipped to the rounded corners.
			drawImage(canvas);

			if (needShowMask) {
				canvas.drawColor(maskColor);
			}

			// restore to save layer.
			canvas.restoreToCount(layoutCount);
		} else {
			// A radius of 0 or less draws plainly, with no shadow, clipping or mask.
			drawImage(canvas);
		}
	}

	private void drawImage(Canvas canvas) {
		// For a bitmap drawable whose bitmap is missing or recycled, super.draw is skipped
		// entirely, which also skips the background it would draw. Other drawables always draw.
		if (bitmapDrawable != null) {
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				super.draw(canvas);
			}
		} else {
			super.draw(canvas);
		}
	}

}
