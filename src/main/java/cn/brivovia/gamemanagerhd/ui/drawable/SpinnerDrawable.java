/*
 * Draws the wrapped drawable with the canvas rotated by currentDegrees round the pivot, and passes
 * bounds, visibility, alpha, colour filter, size and opacity on to it. start sets running and
 * schedules run through scheduleSelf, so frames need a host Callback; each run advances the angle,
 * invalidates and schedules the next frame, until stop or hiding removes the pending one.
 * setVisible leaves running as it is, so showing the drawable again resumes the turn.
 */
package cn.brivovia.gamemanagerhd.ui.drawable;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import cn.brivovia.gamemanagerhd.StyleableIds;

/**
 * Drawable that turns another drawable round its pivot in steps: each frame, framesDuration ms
 * long, turns it by degrees / framesCount, so one round of framesCount frames turns it by degrees.
 * A pivot is a fraction of the bounds when relative, else pixels. In XML it takes the
 * AnimatedRotateDrawable attrs.
 */
public class SpinnerDrawable extends Drawable implements Animatable, Runnable {

	private Drawable drawable;
	/**
	 * With the relative flag a pivot is a share of the bounds, else pixels from their top left
	 * corner: 0.5 of 48 px is 24 px.
	 */
	private float pivotX = 0.5f;
	private float pivotY = 0.5f;
	private boolean pivotXRelative = true;
	private boolean pivotYRelative = true;
	/**
	 * Defaults: 12 frames of 150 ms over 360 degrees, so 30 degrees a frame and one round in 1.8
	 * s.
	 */
	private int framesCount = 12;
	private int framesDuration = 150;
	private int degrees = 360;

	private float currentDegrees;
	/**
	 * Set only by start and stop; hiding leaves it set.
	 */
	private boolean running;

	public SpinnerDrawable() {
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		if (drawable != null) {
			// A drawable set after the bounds are known takes them at once.
			drawable.setBounds(getBounds());
		}
		invalidateSelf();
	}

	public void setFramesCount(int framesCount) {
		this.framesCount = framesCount;
	}

	public void setFramesDuration(int framesDuration) {
		this.framesDuration = framesDuration;
	}

	public void setPivotX(float pivotX) {
		this.pivotX = pivotX;
	}

	public void setPivotY(float pivotY) {
		this.pivotY = pivotY;
	}

	public void setPivotXRelative(boolean relative) {
		this.pivotXRelative = relative;
	}

	public void setPivotYRelative(boolean relative) {
		this.pivotYRelative = relative;
	}

	/**
	 * The turn of one round of frames.
	 */
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
			throws XmlPullParserException, IOException {
		TypedArray a = r.obtainAttributes(attrs, StyleableIds.Styleable.AnimatedRotateDrawable);
		// restart false keeps the current angle.
		setVisible(a.getBoolean(StyleableIds.Styleable.AnimatedRotateDrawable_visible, true), false);

		TypedValue tv = a.peekValue(StyleableIds.Styleable.AnimatedRotateDrawable_pivotX);
		if (tv != null) {
			// A fraction value such as 50% is relative and read as 0.5; any other type is read
			// with getFloat as pixels.
			pivotXRelative = tv.type == TypedValue.TYPE_FRACTION;
			pivotX = pivotXRelative ? tv.getFraction(1.0f, 1.0f) : tv.getFloat();
		}
		tv = a.peekValue(StyleableIds.Styleable.AnimatedRotateDrawable_pivotY);
		if (tv != null) {
			pivotYRelative = tv.type == TypedValue.TYPE_FRACTION;
			pivotY = pivotYRelative ? tv.getFraction(1.0f, 1.0f) : tv.getFloat();
		}
		framesCount = a.getInt(StyleableIds.Styleable.AnimatedRotateDrawable_framesCount, framesCount);
		framesDuration = a.getInt(StyleableIds.Styleable.AnimatedRotateDrawable_frameDuration, framesDuration);
		Drawable d = a.getDrawable(StyleableIds.Styleable.AnimatedRotateDrawable_drawable);
		a.recycle();
		if (d != null) {
			setDrawable(d);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (drawable == null) {
			return;
		}
		Rect bounds = getBounds();
		float px = pivotXRelative ? bounds.width() * pivotX : pivotX;
		float py = pivotYRelative ? bounds.height() * pivotY : pivotY;
		int saved = canvas.save();
		canvas.rotate(currentDegrees, bounds.left + px, bounds.top + py);
		drawable.draw(canvas);
		canvas.restoreToCount(saved);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		if (drawable != null) {
			drawable.setBounds(bounds);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return drawable != null ? drawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return drawable != null ? drawable.getIntrinsicHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (drawable != null) {
			drawable.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void start() {
		// A second start schedules nothing more; the first frame comes framesDuration ms later.
		if (!running) {
			running = true;
			nextFrame();
		}
	}

	@Override
	public void stop() {
		running = false;
		// The angle is kept, so start goes on from it.
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * One frame: the next step of the turn, back to 0 after a full round.
	 */
	@Override
	public void run() {
		// With 360 degrees and 12 frames the step is 30; a count of 0 or less turns by the whole
		// amount each frame.
		float step = framesCount > 0 ? degrees / (float) framesCount : degrees;
		currentDegrees += step;
		// After 330 the next step makes 360, which is above 330, so the angle goes back to 0:
		// twelve angles per round.
		if (currentDegrees > degrees - step) {
			currentDegrees = 0.0f;
		}
		invalidateSelf();
		nextFrame();
	}

	private void nextFrame() {
		// At most one frame is pending.
		unscheduleSelf(this);
		scheduleSelf(this, SystemClock.uptimeMillis() + framesDuration);
	}

	/**
	 * A hidden spinner schedules no frames; shown again it goes on if it was running.
	 */
	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (drawable != null) {
			drawable.setVisible(visible, restart);
		}
		if (!visible) {
			// Only the pending frame is dropped.
			unscheduleSelf(this);
		} else if (changed || restart) {
			if (restart) {
				// restart starts the turn over from 0.
				currentDegrees = 0.0f;
			}
			if (running) {
				nextFrame();
			}
		}
		return changed;
	}
}
