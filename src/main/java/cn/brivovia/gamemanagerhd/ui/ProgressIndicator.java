/*
 * Draws a row of copies of one image on a transparent surface and moves a highlight image across
 * them, one slot per frame. The constructor reads the two bitmaps, the frame delay and the slot
 * count from styled attributes. surfaceCreated registers a screen on/off receiver and starts a
 * background AnimationThread, and surfaceDestroyed unregisters the receiver and waits for the
 * thread to end. The thread paints every normal image once into a shared offscreen bitmap. Each
 * frame it copies that bitmap minus the current slot and draws the highlight in that slot. The
 * receiver stops the animation when the screen turns off and restarts it when the screen turns on
 * while the view is shown.
 */
package cn.brivovia.gamemanagerhd.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import cn.brivovia.gamemanagerhd.R;

public class ProgressIndicator extends SurfaceView implements SurfaceHolder.Callback {

	private Paint paint;

	private Bitmap bitmapNormal;
	private Bitmap bitmapHighlight;
	private Bitmap offscreenBitmap;

	private int displayImageCount;

	private int redrawDelay;

	private AnimationThread animationThread;

	private ScreenReceiver screenReceiver;

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		displayImageCount = 5;
		redrawDelay = 66;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		getHolder().addCallback(this);
		// Placing the surface on top with a transparent pixel format lets the cleared areas of
		// each frame show what lies behind the view.
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressIndicator);
		// Both drawables must be BitmapDrawable resources, because each is cast before its bitmap
		// is taken.
		bitmapNormal = ((BitmapDrawable) a.getDrawable(1)).getBitmap();
		bitmapHighlight = ((BitmapDrawable) a.getDrawable(2))
				.getBitmap();
		// These attribute defaults match the values assigned above, so a layout that omits them
		// gets a 66 ms delay and five slots.
		redrawDelay = a.getInt(0, 66);
		displayImageCount = a.getInt(3, 5);
		a.recycle();

		// One receiver instance is reused, and each surfaceCreated and surfaceDestroyed pair
		// registers and unregisters it.
		screenReceiver = new ScreenReceiver();
	}

	/**
	 * The offscreen buffer is built only when it is missing or recycled, so changing this bitmap
	 * later does not repaint the buffer.
	 */
	public void setBitmapNormal(Bitmap bitmap) {
		bitmapNormal = bitmap;
	}

	public void setBitmapHighlight(Bitmap bitmap) {
		bitmapHighlight = bitmap;
	}

	public void setDisplayImageCount(int count) {
		displayImageCount = count;
	}

	public void setRedrawDelay(int delay) {
		redrawDelay = delay;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		getContext().registerReceiver(screenReceiver, filter);

		startAnimation(holder);
	}

	private void startAnimation(SurfaceHolder holder) {
		// Every start creates a fresh thread, whose frame index begins at 0, while the offscreen
		// bitmap is kept across restarts.
		animationThread = new AnimationThread(holder);
		animationThread.setRunning(true);
		animationThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		getContext().unregisterReceiver(screenReceiver);

		stopAnimation();
	}

	private void stopAnimation() {
		if (animationThread != null) {
			animationThread.setRunning(false);
			// The join is retried after each interrupt, so this returns only once the thread has
			// left its loop and posted its last canvas.
			while (true) {
				try {
					animationThread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the height is not fixed exactly, it is forced to the taller of the two bitmaps,
		// while the width spec passes through unchanged.
		int maxHeight = Math.max(bitmapNormal.getHeight(), bitmapHighlight.getHeight());

		heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec
				.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY) : heightMeasureSpec;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	class AnimationThread extends Thread {

		private boolean running;
		private SurfaceHolder holder;

		private int frameIndex;

		public AnimationThread(SurfaceHolder holder) {
			this.holder = holder;

			// The thread runs at low priority so it yields to the UI thread, and as a daemon it
			// does not keep the process alive.
			setPriority(MIN_PRIORITY);
			setDaemon(true);
		}

		public void setRunning(boolean run) {
			running = run;
		}

		@Override
		public void run() {
			// The buffer takes the view's size at the moment the thread first runs.
			if (offscreenBitmap == null || offscreenBitmap.isRecycled()) {
				prepareBuffer();
			}

			while (running) {
				long startTime = System.currentTimeMillis();
				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						synchronized (holder) {
							drawFrame(canvas);
						}
					}
				} finally {
					// Unlocking in finally posts the canvas even if drawFrame throws, so the
					// surface is not left locked.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}

				long endTime = System.currentTimeMillis();
				long consumingTime = endTime - startTime;
				// Frame pacing: with a 66 ms delay and a frame that takes 10 ms to draw, the
				// thread sleeps 56 ms, which gives about 15 frames per second.
				if (consumingTime < redrawDelay) {
					try {
						Thread.sleep(redrawDelay - consumingTime);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// Renders all normal images once into an offscreen bitmap.
		private void prepareBuffer() {
			offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			offscreenBitmap.eraseColor(Color.TRANSPARENT);
			Canvas offscreenCanvas = new Canvas(offscreenBitmap);

			int maxWidth = Math.max(bitmapNormal.getWidth(), bitmapHighlight.getWidth());
			// Spreads the slots so the first starts at x 0 and the last ends at the right edge.
			// For example, a width of 300, a max width of 20 and 5 slots give a stride of 280 / 4
			// = 70 and lefts of 0, 70, 140, 210 and 280.
			float stridePerFrame = getWidth() / (displayImageCount - 1.0f) - maxWidth / (displayImageCount - 1.0f);
			float top = (getHeight() - bitmapNormal.getHeight()) / 2;

			int bitmapNormalWidth = bitmapNormal.getWidth();
			for (int i = 0; i < displayImageCount; i++) {
				float left = i * stridePerFrame;
				if (bitmapNormalWidth < maxWidth) {
					// A narrower normal image is centred in its slot. For example, a max width of
					// 20 and a width of 16 shift it right by 2.
					left += (maxWidth - bitmapNormalWidth) / 2;
				}

				offscreenCanvas.drawBitmap(bitmapNormal, left, top, paint);
			}
		}

		private void drawFrame(Canvas canvas) {
			int maxWidth = Math.max(bitmapNormal.getWidth(), bitmapHighlight.getWidth());
			float stridePerFrame = getWidth() / (displayImageCount - 1.0f) - maxWidth / (displayImageCount - 1.0f);

			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			canvas.save(Canvas.CLIP_SAVE_FLAG);

			float left = frameIndex * stridePerFrame;
			// The DIFFERENCE clip leaves out the current slot, so the normal image there is not
			// drawn under the highlight.
			canvas.clipRect(left, 0, left + bitmapNormal.getWidth(), getHeight(), Region.Op.DIFFERENCE);
			canvas.drawBitmap(offscreenBitmap, 0, 0, paint);

			canvas.restore();

			canvas.drawBitmap(bitmapHighlight, left, 0, paint);

			// The index wraps, so with 5 slots it runs 0 to 4 and then back to 0.
			if (++frameIndex == displayImageCount) {
				frameIndex = 0;
			}
		}

	}

	class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// A thread is started only when the view is visible and no thread is running,
				// which avoids a second thread drawing to the same holder.
				if (ProgressIndicator.this.isShown()
						&& (animationThread == null || !animationThread.running)) {
					startAnimation(getHolder());
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (animationThread != null && animationThread.running) {
					stopAnimation();
				}
			}
		}

	}

}
