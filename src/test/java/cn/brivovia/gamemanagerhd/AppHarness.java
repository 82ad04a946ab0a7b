package cn.brivovia.gamemanagerhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.service.BackgroundService;
import cn.brivovia.gamemanagerhd.service.BackgroundServiceConnection;
import cn.brivovia.standin.ApiStandIn;

/**
 * Starts the program the way a device does: the stand-in API server on the port R.string.api_host
 * names, the Application, then the launcher activity UserGuideActivity through its splash into
 * MainActivity, running the main looper while the app's background work answers.
 */
public final class AppHarness {

	private static ApiStandIn server;

	private AppHarness() {
	}

	/** The stand-in server; one per JVM, shared by every test class. */
	public static synchronized ApiStandIn server() throws IOException {
		if (server == null) {
			try {
				server = ApiStandIn.start(ApiStandIn.DEFAULT_PORT);
			} catch (BindException e) {
				// Already started by another Robolectric sandbox of this JVM.
				return null;
			}
		}
		return server;
	}

	/**
	 * Launches UserGuideActivity as the launcher would, with an alink handed on as the request
	 * extras a notification tap gives, and returns MainActivity once the splash has started it.
	 */
	public static MainActivity start(String alink) throws IOException {
		server();
		startBackgroundService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), UserGuideActivity.class);
		if (alink != null && !alink.isEmpty()) {
			launch.putExtra("request", "request_handle_notification");
			launch.putExtra("request_param", new String[] {"", alink});
		}
		final ActivityController<UserGuideActivity> guide = Robolectric.buildActivity(UserGuideActivity.class, launch).setup();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// On the first start the guide shows; its start button is what a person presses.
				View startButton = guide.get().findViewById(R.id.btn_start);
				if (startButton != null && startButton.isShown()) {
					startButton.performClick();
				}
				next[0] = shadowOf(guide.get()).getNextStartedActivity();
				return next[0] != null;
			}
		}, 20000);
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
	}

	/**
	 * The host's part of the Application's startService/bindService: creates BackgroundService and
	 * hands its binder to the connection, as Android would.
	 */
	public static BackgroundService startBackgroundService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BackgroundService.class);
		BackgroundService service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(intent));
		BackgroundServiceConnection.getInstance(app).bind();
		return service;
	}

	/** Runs the main looper, advancing its clock, until the condition holds; fails after timeoutMs. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Draws the activity's window into a PNG under target/. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View v = activity.getWindow().getDecorView();
		int w = v.getWidth() > 0 ? v.getWidth() : 1280;
		int h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File out = new File("target", name + ".png");
		FileOutputStream os = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return out;
	}

	/** The first TextView under root showing exactly text, or null. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
