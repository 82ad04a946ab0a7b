package cn.brivovia.gamemanagerhd.share.screenshot.cropper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.brivovia.gamemanagerhd.share.screenshot.cropper.handle.Handle;
import cn.brivovia.gamemanagerhd.share.screenshot.util.CropHandleUtil;

/**
 * The crop window drawn over the screenshot: the picture outside it is dimmed, its corners and
 * edges carry handles, and dragging a handle or the window's inside resizes or moves it within
 * the picture's bounds.
 */
public class CropOverlayView extends View
{
	/**
	 * Whether a touch near an edge takes that edge before the window's inside takes the touch (see
	 * CropHandleUtil). It is on when the window reaches a side of the picture or is too small to be
	 * taken by its inside, since then an edge could not be taken from outside the window.
	 */
	private static boolean edgePriority;

	/**
	 * Also sets the corner dot and edge bar sizes in onDraw, and the size below which edge
	 * priority turns on.
	 */
	private final float handleSize;
	private final float minSize;

	private final Paint dimPaint = new Paint();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Where the picture is shown, in this view's coordinates; the window stays inside it. */
	private RectF bitmapRect;
	private RectF cropRect;

	private Handle pressedHandle;
	private Pair<Float, Float> touchOffset;

	public CropOverlayView(Context context)
	{
		this(context, null);
	}

	public CropOverlayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		handleSize = CropHandleUtil.getDefaultHandleSize(context);
		// The window is never narrower or shorter than two handle sizes, so opposite handles stay
		// apart.
		minSize = handleSize * 2;

		dimPaint.setColor(0xAA000000);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The border is a twelfth of a handle size thick.
		borderPaint.setStrokeWidth(handleSize / 12);
		handlePaint.setColor(0xFFFFFFFF);
	}

	/**
	 * The field is static, so this is the value from whichever overlay last updated it.
	 */
	public static boolean isEdgePriority()
	{
		return edgePriority;
	}

	/**
	 * Sets where the picture is shown and starts the window a tenth inside each of its sides.
	 */
	public void setBitmapRect(Rect rect)
	{
		// Each call resets the window. For example, a 1000 by 600 picture at (0, 0) gives a window
		// from (100, 60) to (900, 540).
		bitmapRect = new RectF(rect);
		float insetX = bitmapRect.width() / 10;
		float insetY = bitmapRect.height() / 10;
		cropRect = new RectF(bitmapRect.left + insetX, bitmapRect.top + insetY, bitmapRect.right - insetX,
				bitmapRect.bottom - insetY);
		updateEdgePriority();
		invalidate();
	}

	/**
	 * The crop window in this view's coordinates.
	 */
	public RectF getCropRect()
	{
		// Returns a copy, so callers can't move the window by changing the result.
		return new RectF(cropRect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first size change sets the bounds to the whole view; once setBitmapRect has
		// run, later size changes leave the window where it is.
		if (bitmapRect == null)
		{
			setBitmapRect(new Rect(0, 0, w, h));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (cropRect == null)
		{
			return;
		}

		float w = getWidth();
		float h = getHeight();
		RectF r = cropRect;
		// These are four bands: top and bottom span the full width, while left and right lie only
		// between them, so no area is dimmed twice.
		canvas.drawRect(0, 0, w, r.top, dimPaint);
		canvas.drawRect(0, r.bottom, w, h, dimPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint);

		canvas.drawRect(r, borderPaint);

		// Corner handles as dots, edge handles as short bars at the edges' middles.
		float dot = handleSize / 4;
		canvas.drawCircle(r.left, r.top, dot, handlePaint);
		canvas.drawCircle(r.right, r.top, dot, handlePaint);
		canvas.drawCircle(r.left, r.bottom, dot, handlePaint);
		canvas.drawCircle(r.right, r.bottom, dot, handlePaint);
		float bar = handleSize / 2;
		canvas.drawRect(r.centerX() - bar, r.top - dot / 2, r.centerX() + bar, r.top + dot / 2, handlePaint);
		canvas.drawRect(r.centerX() - bar, r.bottom - dot / 2, r.centerX() + bar, r.bottom + dot / 2, handlePaint);
		canvas.drawRect(r.left - dot / 2, r.centerY() - bar, r.left + dot / 2, r.centerY() + bar, handlePaint);
		canvas.drawRect(r.right - dot / 2, r.centerY() - bar, r.right + dot / 2, r.centerY() + bar, handlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false lets the touch reach the views beneath.
		if (!isEnabled() || cropRect == null)
		{
			return false;
		}

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			pressedHandle = CropHandleUtil.getHandleAt(x, y, cropRect.left, cropRect.top, cropRect.right,
					cropRect.bottom, handleSize);
			if (pressedHandle == null)
			{
				// A down event away from every handle is not consumed, so the rest of that gesture
				// doesn't come here.
				return false;
			}
			// The offset keeps the finger at the same distance from the handle's anchor, so the
			// window doesn't jump to the finger on the first move.
			touchOffset = CropHandleUtil.getHandleDelta(pressedHandle, x, y, cropRect.left, cropRect.top,
					cropRect.right, cropRect.bottom);
			return true;

		case MotionEvent.ACTION_MOVE:
			if (pressedHandle == null)
			{
				return false;
			}
			// This keeps a parent from taking over the drag as a scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			moveHandle(x + touchOffset.first, y + touchOffset.second);
			// Reaching or leaving a side of the picture during a drag changes which part takes the
			// next touch.
			updateEdgePriority();
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			pressedHandle = null;
			touchOffset = null;
			return true;

		default:
			return false;
		}
	}

	/**
	 * Moves the pressed handle's anchor to (x, y): a corner or edge resizes the window, keeping it
	 * inside the picture and at least minSize wide and high; the center moves the whole window.
	 */
	private void moveHandle(float x, float y)
	{
		RectF r = cropRect;
		RectF b = bitmapRect;
		switch (pressedHandle)
		{
		case TOP_LEFT:
			r.left = clamp(x, b.left, r.right - minSize);
			r.top = clamp(y, b.top, r.bottom - minSize);
			break;
		case TOP_RIGHT:
			r.right = clamp(x, r.left + minSize, b.right);
			r.top = clamp(y, b.top, r.bottom - minSize);
			break;
		case BOTTOM_LEFT:
			r.left = clamp(x, b.left, r.right - minSize);
			r.bottom = clamp(y, r.top + minSize, b.bottom);
			break;
		case BOTTOM_RIGHT:
			r.right = clamp(x, r.left + minSize, b.right);
			r.bottom = clamp(y, r.top + minSize, b.bottom);
			break;
		case LEFT:
			r.left = clamp(x, b.left, r.right - minSize);
			break;
		case RIGHT:
			r.right = clamp(x, r.left + minSize, b.right);
			break;
		case TOP:
			r.top = clamp(y, b.top, r.bottom - minSize);
			break;
		case BOTTOM:
			r.bottom = clamp(y, r.top + minSize, b.bottom);
			break;
		case CENTER:
			// The window keeps its size and its centre follows the finger, clamped so that the
			// whole window stays within the picture.
			float w = r.width();
			float h = r.height();
			float left = clamp(x - w / 2, b.left, b.right - w);
			float top = clamp(y - h / 2, b.top, b.bottom - h);
			r.set(left, top, left + w, top + h);
			break;
		}
	}

	/**
	 * When min exceeds max, min wins.
	 */
	private static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}

	private void updateEdgePriority()
	{
		RectF r = cropRect;
		RectF b = bitmapRect;
		boolean atSide = r.left <= b.left || r.top <= b.top || r.right >= b.right || r.bottom >= b.bottom;
		// For example, with a 30 px handle size a window under 90 px wide or high counts as small.
		boolean small = r.width() < handleSize * 3 || r.height() < handleSize * 3;
		edgePriority = atSide || small;
	}
}
