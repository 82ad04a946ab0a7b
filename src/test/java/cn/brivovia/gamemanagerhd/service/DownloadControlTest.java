package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.download.DownloadListener2;
import cn.brivovia.gamemanagerhd.download.DownloadManager;
import cn.brivovia.gamemanagerhd.download.DownloadTask;
import cn.brivovia.gamemanagerhd.util.TaskQueueThread;
import cn.brivovia.standin.ApiStandIn;

/**
 * A download over a slow link is paused and resumed from the game's button and from the
 * notification's buttons, and by the network going to mobile data ("Wi-Fi only") and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
// the test that starts the app runs first: the Application sets itself up once per process
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadControlTest {

	/**
	 * This is the package of game 1003, used both by the UI test and by the partial-file test.
	 */
	private static final String PKG = "com.example.game03";

	@Test
	public void pausesAndResumesFromButtonNotificationAndNetwork() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).commit();
		MainActivity main = AppHarness.start(null);
		ApiStandIn server = AppHarness.server();
		// The gate stalls the package transfer so the download stays pausable through every step
		// below. It is opened in finally.
		CountDownLatch gate = new CountDownLatch(1);
		server.packageGate = gate;
		try {
			Button button = DownloadDevice.gameButton(main, "Block Builder", "下载");
			button.performClick();
			waitFor(button, "暂停", 1, "Block Builder 等待下载");

			// pause from the notification, resume from the game's button
			DownloadDevice.clickNotificationButton(notification("Block Builder 等待下载"), "暂停");
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			button.performClick();
			waitFor(button, "暂停", -1, "Block Builder 等待下载");

			// pause from the game's button, resume from the notification
			button.performClick();
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			DownloadDevice.clickNotificationButton(notification("Block Builder 已暂停"), "继续");
			waitFor(button, "暂停", -1, "Block Builder 等待下载");

			// mobile data with "Wi-Fi only" pauses everything, Wi-Fi resumes it
			DownloadDevice.changeNetwork(ConnectivityManager.TYPE_MOBILE);
			waitFor(button, "继续", 2, "Block Builder 已暂停");
			DownloadDevice.changeNetwork(ConnectivityManager.TYPE_WIFI);
			// No ticker is given: after Wi-Fi returns, only the button and the record are checked.
			waitFor(button, "暂停", -1, null);
			AppHarness.screenshot(main, "c2-resumed");
		} finally {
			// The gate is cleared first so no later request is held, then opened so the held
			// download can finish.
			server.packageGate = null;
			gate.countDown();
		}
		Button button = DownloadDevice.gameButton(main, "Block Builder", "安装");
		assertEquals(3, DownloadDevice.waitForRecord(1003, PKG, 3, button, "安装").state);
	}

	/**
	 * DownloadController's DownloadTask: a download the last run left at 400 of 1000 bytes,
	 * resumed and paused again before its slow server has answered, still asks for the rest only.
	 */
	@Test
	public void resumedDownloadPausedBeforeTheServerAnswersKeepsItsPart() throws Exception {
		// A slow mirror: it takes each request and answers none.
		final BlockingQueue<String> ranges = new LinkedBlockingQueue<String>();
		// This is released in finally so the blocked handler threads end.
		final CountDownLatch end = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back with getAddress() for the
		// URL.
		HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mirror.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				// String.valueOf turns a missing Range header into "null", so a request without
				// one fails the equality check instead of throwing.
				ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
				try {
					end.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				ex.close();
			}
		});
		// Each request blocks in the handler, so the second request needs its own thread while the
		// first is still held.
		mirror.setExecutor(Executors.newCachedThreadPool());
		mirror.start();
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), PKG + ".apk");
		// These are the 400 bytes the earlier run left on disk.
		Files.write(apk.toPath(), new byte[400]);
		DataOutputStream cfg = new DataOutputStream(new FileOutputStream(apk.getPath() + ".cfg"));
		// The .cfg next to the file holds five longs. Here 1000 is the full size and 400 is what
		// is on disk, matching the 400-byte file.
		for (long v : new long[] { 1, 1000, 1000, 400, 1000 }) {
			cfg.writeLong(v);
		}
		cfg.close();
		try {
			// started, paused and resumed as DownloadController does
			DownloadTask task = new DownloadManager("test", 6).createTask("http://127.0.0.1:" + mirror.getAddress().getPort() + "/" + PKG + ".apk",
					apk.getPath(), new Listener(), false, true, true);
			// The first request must start at byte 400, not at 0.
			assertEquals("bytes=400-", ranges.poll(10, TimeUnit.SECONDS));
			task.pause();
			// The task is paused before any answer. The resumed request must still start at 400,
			// so the pause must not reset the downloaded count.
			task.resume(true);
			assertEquals("bytes=400-", ranges.poll(10, TimeUnit.SECONDS));
			// The task is cancelled so it stops before the mirror is shut down.
			task.cancel();
		} finally {
			end.countDown();
			mirror.stop(0);
		}
	}

	/** DownloadController's worker goes on with its queue after a task that threw. */
	@Test
	public void workerGoesOnAfterATaskThatThrew() throws Exception {
		TaskQueueThread worker = new TaskQueueThread(20);
		// an escaped exception would reach the app's CrashReporter, which ends the process
		worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
			}
		});
		// The handler is set before start so it is in place for the worker's first task.
		worker.start();
		final CountDownLatch ran = new CountDownLatch(1);
		worker.enqueue(new Runnable() {
			@Override
			public void run() {
				// The test passes only if the worker survives this and then runs the next task.
				throw new IllegalStateException("a task failed");
			}
		});
		worker.enqueue(new Runnable() {
			@Override
			public void run() {
				ran.countDown();
			}
		});
		// The 5 s bound keeps a stuck worker from hanging the test.
		assertTrue("the task after the failing one never ran", ran.await(5, TimeUnit.SECONDS));
		// The worker is quit so its thread does not outlive the test.
		worker.quit();
	}

	/** The task's listener: the test looks only at what the server is asked. */
	private static class Listener implements DownloadListener2 {
		public void onProgress(long downloaded, long fileSize) {
		}

		public void onProgressDetailed(long downloaded, long fileSize, int speed) {
		}

		public void onError(long downloaded, Exception e) {
		}

		public void onFinished(long downloaded, long fileSize, int averageSpeed) {
		}

		public void onStart() {
		}
	}

	/** The notification showing the ticker, once it is posted. */
	private static Notification notification(final String ticker) {
		// A one-element array lets the Callable hand out what it found.
		final Notification[] n = new Notification[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				n[0] = DownloadDevice.notification(ticker);
				return n[0] != null;
			}
		}, 10000);
		assertNotNull(n[0]);
		return n[0];
	}

	/**
	 * Runs the app until the game's button shows the label, its record the state (any with -1)
	 * and, when given, a notification with the ticker is posted.
	 */
	private static void waitFor(final Button button, final String label, final int state, final String ticker) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Pending service starts are delivered on each poll, so clicks and notification
				// actions reach the service.
				AppHarness.deliverServiceStarts();
				int s = DownloadDevice.recordState(1003, PKG);
				// contentEquals is used because getText returns a CharSequence that need not be a
				// String.
				return label.contentEquals(button.getText()) && (state < 0 || s == state)
						&& (ticker == null || DownloadDevice.notification(ticker) != null);
			}
		}, 20000);
	}
}
