package cn.brivovia.gamemanagerhd.ui.autoscroll;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Timer on the main thread that calls scrollNext every interval ms from start until stop.
 */
public abstract class AutoScrollHandler extends Handler {

	private static final int MSG_SCROLL = 1;

	private long interval = 3000L;

	public AutoScrollHandler() {
		// Bound to the main looper, so scrollNext runs on the UI thread whichever thread built the
		// handler.
		super(Looper.getMainLooper());
	}

	public void setInterval(long interval) {
		// Takes effect from the next step that is queued; a step already queued keeps its old
		// delay.
		this.interval = interval;
	}

	/**
	 * The first step comes one interval from now; a running timer starts over.
	 */
	public void start() {
		removeMessages(MSG_SCROLL);
		sendEmptyMessageDelayed(MSG_SCROLL, interval);
	}

	public void stop() {
		removeMessages(MSG_SCROLL);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_SCROLL) {
			scrollNext();
			// The next step is queued only after scrollNext returns, so steps are one interval
			// apart plus the step's own time.
			sendEmptyMessageDelayed(MSG_SCROLL, interval);
		}
	}

	/**
	 * One step of the scroll.
	 */
	protected abstract void scrollNext();
}
