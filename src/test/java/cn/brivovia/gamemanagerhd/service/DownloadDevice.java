package cn.brivovia.gamemanagerhd.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.widget.GamePromptItemView;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;

/**
 * The device around the download jobs' tests: storage and network as Robolectric's shadows give
 * them, and what a person sees of a download (a game item's button, the prompt, the notification).
 */
public final class DownloadDevice {

	/**
	 * Static helpers only, so it has no instances.
	 */
	private DownloadDevice() {
	}

	/** Mounted storage with room, and the given network type connected. */
	public static void device(int networkType) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage gets 1000000 blocks in all, with 900000 free and 900000 available, so
		// no download is refused for space.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
		setNetwork(networkType);
	}

	/** Connects the given network type (ConnectivityManager.TYPE_*), or none with -1. */
	public static void setNetwork(int networkType) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 leaves no active network, which reads as disconnected.
		NetworkInfo info = networkType < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType,
				networkType == ConnectivityManager.TYPE_MOBILE ? 13 : 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The app's settings file. */
	public static SharedPreferences prefs() {
		// The file name and mode must match what the app opens, or the flags set through here
		// would go unseen.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
	}

	/** The action button of the game item showing the given name, once it shows the label. */
	public static Button gameButton(final MainActivity main, final String name, final String label) {
		final Button[] button = new Button[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Finds the name anywhere in the window, then climbs to the enclosing
				// GamePromptItemView.
				View item = AppHarness.findText(main.getWindow().getDecorView(), name);
				while (item != null && !(item instanceof GamePromptItemView)) {
					// Stops at the root, whose parent is not a View.
					item = item.getParent() instanceof View ? (View) item.getParent() : null;
				}
				button[0] = item == null ? null : (Button) item.findViewById(R.id.button);
				// Waits for the button to be enabled as well as for the label, so the caller's
				// click lands on a button that accepts it.
				return button[0] != null && button[0].isEnabled() && label.contentEquals(button[0].getText());
			}
		}, 30000);
		return button[0];
	}

	/**
	 * Runs the app, with BackgroundService receiving what is started for it, until the game's
	 * download record has the state and the button the label.
	 */
	public static DownloadRecord waitForRecord(final int gameId, final String pkg, final int state, final Button button, final String label) {
		// One-element array so the Callable can return the record it found.
		final DownloadRecord[] record = new DownloadRecord[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AppHarness.deliverServiceStarts();
				record[0] = BrivoViaClientApplication.getInstance().getDbManager().findDownloadRecord(gameId, pkg);
				return record[0] != null && record[0].state == state && label.contentEquals(button.getText());
			}
		}, 30000);
		return record[0];
	}

	/** The message box MainActivity shows, once it is up. */
	public static Fragment prompt(final MainActivity main) {
		final Fragment[] box = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				box[0] = main.getFragmentManager().findFragmentByTag("MessageBox");
				return box[0] != null && box[0].getView() != null;
			}
		}, 10000);
		return box[0];
	}

	/** The posted notification whose ticker text is the given one, or null. */
	public static Notification notification(String ticker) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Notifications without a ticker are skipped. contentEquals compares text whether the
			// ticker is a String or styled text.
			if (n.tickerText != null && ticker.contentEquals(n.tickerText)) {
				return n;
			}
		}
		return null;
	}

	/** The notification's custom view as the status bar would show it. */
	public static View notificationView(Notification n) {
		Context app = RuntimeEnvironment.getApplication();
		FrameLayout bar = new FrameLayout(app);
		// RemoteViews.apply inflates the custom layout under a real parent, so its buttons can be
		// found and clicked.
		bar.addView(n.contentView.apply(app, bar));
		return bar;
	}

	/** Taps the notification's button with the label, as in the status bar. */
	public static void clickNotificationButton(Notification n, String label) {
		// shownText ignores hidden views, so only a button a person could see is tapped.
		TextView button = shownText(notificationView(n), label);
		assertNotNull(label, button);
		button.performClick();
	}

	/** The state of the game's download record, or -1 without one. */
	public static int recordState(int gameId, String pkg) {
		DownloadRecord r = BrivoViaClientApplication.getInstance().getDbManager().findDownloadRecord(gameId, pkg);
		return r == null ? -1 : r.state;
	}

	/** Switches the connected network and lets the system announce it. */
	public static void changeNetwork(int networkType) {
		setNetwork(networkType);
		// setNetwork alone changes only what ConnectivityManager reports. The broadcast is what
		// makes the app react.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * The system installer's part: installs the downloaded APK of the record as its package (with a
	 * launcher activity) and announces it with PACKAGE_ADDED.
	 */
	public static PackageInfo installDownloaded(DownloadRecord record) {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = record.pkgName;
		info.versionCode = record.versionCode;
		info.versionName = record.versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = record.pkgName;
		info.applicationInfo.nonLocalizedLabel = record.appName;
		// Both source paths point at the downloaded file.
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = record.appDestPath;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(record.pkgName, record.pkgName + ".MainActivity");
		// A MAIN/LAUNCHER activity makes the package launchable like a real install.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		// The data is "package:" plus the name, as the system sends it.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", record.pkgName, null)));
		return info;
	}

	/** The system's part of an uninstall: removes the package and announces PACKAGE_REMOVED. */
	public static void uninstall(String pkg) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).deletePackage(pkg);
		// The package is deleted before the broadcast, so receivers already see it gone.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
	}

	/** The first view under root showing the text, with it and its parents visible; or null. */
	public static TextView shownText(View root, String text) {
		// A hidden view hides its whole subtree, so the search stops there. Children are searched
		// in order, depth first.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = shownText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
