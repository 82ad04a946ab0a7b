package cn.brivovia.gamemanagerhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.List;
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

	private static BackgroundService backgroundService;

	/** How many of the app's started-service intents deliverServiceStarts has looked at. */
	private static int deliveredStarts;

	private AppHarness() {
	}

	/** The stand-in server; one per JVM, shared by every test class. */
	public static synchronized ApiStandIn server() throws IOException {
		if (server == null) {
			try {
				// On a BindException the field stays null, so each later call tries to bind again
				// and returns null.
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
		// Order matters: the decode warm-up before any background image load, the server and the
		// service before the app starts calling them.
		warmUpNativeGraphics();
		server();
		startBackgroundService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), UserGuideActivity.class);
		if (alink != null && !alink.isEmpty()) {
			launch.putExtra("request", "request_handle_notification");
			// The alink goes at index 1 of request_param, as in the notification's extras.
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
				// getNextStartedActivity hands each started intent out once, so the loop polls
				// until the splash has started MainActivity.
				next[0] = shadowOf(guide.get()).getNextStartedActivity();
				return next[0] != null;
			}
		}, 20000);
		// Built from the started intent, so its extras reach MainActivity.
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
	}

	/**
	 * Robolectric's native graphics look up their JNI classes on the first file decode and abort
	 * the JVM ("Class not found: java/nio/FloatBuffer") when that first decode runs on a background
	 * thread, as the app's image loaders do; so one decode is done on the test thread first.
	 */
	public static void warmUpNativeGraphics() throws IOException {
		File file = File.createTempFile("warmup", ".png");
		FileOutputStream os = new FileOutputStream(file);
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		BitmapFactory.decodeFile(file.getPath());
		file.delete();
	}

	/**
	 * The host's part of the Application's startService/bindService: creates BackgroundService and
	 * hands its binder to the connection, as Android would.
	 */
	public static BackgroundService startBackgroundService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BackgroundService.class);
		// Flags 0, startId 1.
		BackgroundService service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
		// Makes bindService for BackgroundService connect to this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(intent));
		BackgroundServiceConnection.getInstance(app).bind();
		backgroundService = service;
		// Starts made so far, the Application's own included, count as delivered: this service has
		// already had its start.
		deliveredStarts = shadowOf(app).getAllStartedServices().size();
		return service;
	}

	/** The BackgroundService the last startBackgroundService created. */
	public static BackgroundService backgroundService() {
		return backgroundService;
	}

	/**
	 * The host's part of startService for BackgroundService: each intent the app has started for it
	 * since the last call (a new download, a notification button's PendingIntent) is handed to the
	 * running service's onStartCommand, as Android would.
	 */
	public static void deliverServiceStarts() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started = shadowOf(app).getAllStartedServices();
		while (deliveredStarts < started.size()) {
			Intent intent = started.get(deliveredStarts++);
			// Resolving drops intents for other services.
			ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
			if (target != null && BackgroundService.class.getName().equals(target.serviceInfo.name)) {
				// The startId is the running count of intents seen.
				backgroundService.onStartCommand(intent, 0, deliveredStarts);
			}
		}
	}

	/**
	 * Installs a package on the shadow PackageManager as the device would have it: a third-party
	 * app with its label, version, an APK file and a launcher activity (so it has a launch intent).
	 */
	public static PackageInfo installGame(String pkg, String label, int versionCode) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		// Example: version code 3 gives "0.3".
		info.versionName = "0." + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		File apk = new File(app.getCacheDir(), pkg + ".apk");
		// An empty file, there only so sourceDir names an existing file.
		apk.createNewFile();
		info.applicationInfo.sourceDir = apk.getPath();
		info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		// A launcher activity gives the package a launch intent.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		return info;
	}

	/**
	 * Runs the main looper, advancing its clock, until the condition holds; fails after timeoutMs,
	 * or a minute at least, since a loaded machine can be slow to answer.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
		// The floor of a minute also overrides shorter timeouts, such as 10000 or 20000 passed by
		// the helpers here.
		long end = System.currentTimeMillis() + Math.max(timeoutMs, 60000);
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// idleFor advances the looper clock and runs due tasks; the sleep gives worker
				// threads real time to answer.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the context starts, and returns its intent. */
	public static Intent waitForStartedActivity(final ContextWrapper context) {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadowOf(context).getNextStartedActivity();
				return started[0] != null;
			}
		}, 10000);
		return started[0];
	}

	/** Draws the activity's window into a PNG under target/. */
	public static File screenshot(Activity activity, String name) throws IOException {
		return screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Draws a view, e.g. a dialog window's decor view, into a PNG under target/. */
	public static File screenshot(View v, String name) throws IOException {
		// A view not laid out is drawn at 1280 x 800.
		int w = v.getWidth() > 0 ? v.getWidth() : 1280;
		int h = v.getHeight() > 0 ? v.getHeight() : 800;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Relative to the working directory; the stream fails when target/ does not exist.
		File out = new File("target", name + ".png");
		FileOutputStream os = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return out;
	}

	/**
	 * A page's bridge call: prompt(call) in the page reaches the WebView's chrome client as
	 * onJsPrompt (Robolectric's WebView runs no script); returns the value the prompt gives back.
	 */
	public static String prompt(WebView view, String call) {
		// The receiver does nothing; the result is read as soon as onJsPrompt returns.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		});
		shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), call, "", result);
		return result.getStringResult();
	}

	/**
	 * Robolectric's own TabHost shadow keeps the tabs in a list of its own and looks the TabWidget
	 * up in the Activity's layout only, so a TabHost in a dialog (the game detail) gets no tab bar.
	 * A test that opens such a dialog names RealTabHost and RealTabSpec in @Config(shadows=...),
	 * and TabHost runs its own code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** See RealTabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The first TextView under root showing exactly text, or null. */
	public static TextView findText(View root, String text) {
		// Compares the text's characters regardless of its CharSequence type; hidden views never
		// match. The search is depth-first in child order.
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
