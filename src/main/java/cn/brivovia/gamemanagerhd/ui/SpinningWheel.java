/*
 * Draws a bitmap turning around its own center on a SurfaceView, from a background thread that
 * redraws about every redrawDelay milliseconds. The surface callbacks drive the lifecycle:
 * surfaceCreated registers a screen on/off receiver and starts a RenderThread, and
 * surfaceDestroyed unregisters the receiver and stops the thread. The receiver stops drawing when
 * the screen turns off and restarts it when the screen comes on while the view is shown. The angle
 * and the settings are fields of the view that the render thread reads and updates.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.brivovia.gamemanagerhd.StyleableIds.Styleable;

public class SpinningWheel extends SurfaceView implements SurfaceHolder.Callback {
	private Bitmap iconBitmap;

	/**
	 * Target frame period in milliseconds.
	 */
	private int redrawDelay = 66;

	/**
	 * Degrees added to or taken from the angle each frame.
	 */
	private int rotateDegree = 15;
	private RotateDirection rotateDirection = RotateDirection.RIGHT;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private RenderThread renderThread;
	private ScreenReceiver screenReceiver;
	/**
	 * Current angle in degrees, changed only by drawFrame on the render thread.
	 */
	private int rotation;

	public SpinningWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		getHolder().addCallback(this);
		// Puts the surface above the window and makes it transparent, so the pixels cleared each
		// frame show what lies behind.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		TypedArray a = context.obtainStyledAttributes(attrs,
				Styleable.SpinningWheel);
		// The drawable at styleable index 1 is cast to BitmapDrawable, so the attribute has to
		// name a bitmap resource.
		iconBitmap = ((BitmapDrawable) a
				.getDrawable(1)).getBitmap();
		redrawDelay = a.getInt(0, 66);
		rotateDegree = a.getInt(2, 15);
		// Any stored value other than RIGHT's ordinal selects LEFT.
		rotateDirection = a
				.getInt(3,
						RotateDirection.RIGHT.ordinal()) == RotateDirection.RIGHT
				.ordinal() ? RotateDirection.RIGHT : RotateDirection.LEFT;
		a.recycle();

		screenReceiver = new ScreenReceiver();
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	public void setRedrawDelay(int redrawDelay) {
		this.redrawDelay = redrawDelay;
	}

	/**
	 * A non-positive step falls back to 15 degrees.
	 */
	public void setRotateDegree(int rotateDegree) {
		if (rotateDegree > 0)
			this.rotateDegree = rotateDegree;
		else
			this.rotateDegree = 15;
	}

	public void setRotateDirection(RotateDirection rotateDirection) {
		this.rotateDirection = rotateDirection;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		getContext().registerReceiver(screenReceiver, filter);

		startRendering(holder);
	}

	/**
	 * A new thread is made on each start, because a Java Thread cannot be started twice.
	 */
	private void startRendering(SurfaceHolder holder) {
		renderThread = new RenderThread(holder);
		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getContext().unregisterReceiver(screenReceiver);

		stopRendering();
	}

	/**
	 * Clears the flag, then blocks until the thread finishes its current frame and exits, retrying
	 * join when interrupted, so drawing has ended before the surface goes away.
	 */
	private void stopRendering() {
		if (renderThread != null) {
			renderThread.setRunning(false);
			while (true) {
				try {
					renderThread.join();
					break;
				} catch (InterruptedException e) {
					// try again and again ...
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Without an exact spec, the view takes the bitmap's size.
		if (specWidthMode != MeasureSpec.EXACTLY) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					iconBitmap.getWidth(), MeasureSpec.EXACTLY);
		}
		if (specHeightMode != MeasureSpec.EXACTLY) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					iconBitmap.getHeight(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class RenderThread extends Thread {
		private SurfaceHolder holder;
		private boolean running;

		public RenderThread(SurfaceHolder holder) {
			this.holder = holder;
			// Lowest priority; as a daemon thread it does not keep the JVM alive.
			setPriority(Thread.MIN_PRIORITY);
			setDaemon(true);
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override
		public void run() {
			// Each frame sleeps only for the remaining time, e.g. a 66 ms delay with a 10 ms draw
			// sleeps 56 ms, and a slower frame does not sleep.
			while (running) {
				long startTime = System.currentTimeMillis();

				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas();
					if (canvas != null)
						synchronized (holder) {
							drawFrame(canvas);
						}
				} finally {
					// The finally block posts the canvas even if drawFrame throws, so the surface
					// is not left locked.
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}

				long timeCost = System.currentTimeMillis() - startTime;

				if (timeCost < redrawDelay) {
					try {
						Thread.sleep(redrawDelay - timeCost);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		private void drawFrame(Canvas canvas) {
			// Clears to transparent so the previous frame leaves no trace.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			// Clockwise steps wrap once the angle passes 360, e.g. with 15 degrees 345, 360, then
			// 15; the counterclockwise branch mirrors this below -360.
			if (rotateDirection == RotateDirection.RIGHT) {
				rotation += rotateDegree;
				if (rotation > 360)
					rotation = rotateDegree;
			} else {
				rotation -= rotateDegree;
				if (rotation < -360)
					rotation = -rotateDegree;
			}
			// Rotates about the bitmap's center, and the bitmap is drawn at the origin, so it
			// turns in place in the top-left corner.
			final int px = iconBitmap.getWidth() / 2;
			final int py = iconBitmap.getHeight() / 2;
			canvas.rotate(rotation, px, py);
			canvas.drawBitmap(iconBitmap, 0, 0, paint);
		}
	}

	class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Restarts only when the view is shown and no thread is running, and stops only a
			// running thread.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				if (isShown()
						&& (renderThread == null || !renderThread.running))
					startRendering(getHolder());
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (renderThread != null && renderThread.running)
					stopRendering();
			}
		}
	}

	public enum RotateDirection {
		RIGHT, LEFT
	}
}
