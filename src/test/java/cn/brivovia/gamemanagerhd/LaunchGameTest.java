/*
 * Downloads game02 through the DownloadDevice helpers with auto install off, installs the file by
 * hand, and then uses the same card button twice. The first click runs with the game's
 * MainActivity present and checks the started component. The second runs after that activity is
 * removed from the package manager and checks the failure toast. After each click,
 * assertLaunchServiceStarted looks only at services started after the count taken just before that
 * click.
 */
package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.service.AppLaunchService;
import cn.brivovia.gamemanagerhd.service.DownloadDevice;

/**
 * An installed game's "打开" button (LAUNCH_APP) starts the game's launch intent and
 * AppLaunchService; without a launch intent it shows "启动应用失败!" and still starts the service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class LaunchGameTest {

	private static final String PKG = "com.example.game02";

	@Test
	public void opensTheGameOrSaysItCannot() throws Exception {
		DownloadDevice.device(ConnectivityManager.TYPE_WIFI);
		// With auto install off, the finished download stays at 安装, so the test installs it itself
		// through installDownloaded.
		DownloadDevice.prefs().edit().putBoolean("auto_install", false).commit();
		final MainActivity main = AppHarness.start(null);
		final Button button = DownloadDevice.gameButton(main, "Dragon Quest Lite", "下载");
		button.performClick();
		// Waits for record 1002 of this package to reach state 3, with the button reading 安装.
		DownloadRecord record = DownloadDevice.waitForRecord(1002, PKG, 3, button, "安装");
		DownloadDevice.installDownloaded(record);
		DownloadDevice.gameButton(main, "Dragon Quest Lite", "打开");

		final Application app = RuntimeEnvironment.getApplication();
		// The count is taken before the click so services started earlier, for example by the
		// download, are not counted.
		int services = shadowOf(app).getAllStartedServices().size();
		button.performClick();
		Intent launched = AppHarness.waitForStartedActivity(app);
		// The expected component is com.example.game02.MainActivity, named after the package.
		assertEquals(new ComponentName(PKG, PKG + ".MainActivity"), launched.getComponent());
		assertLaunchServiceStarted(app, services);

		// Removing this activity leaves the package without a launch intent, which is the failing
		// case.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName(PKG, PKG + ".MainActivity"));
		services = shadowOf(app).getAllStartedServices().size();
		button.performClick();
		// Only the latest toast text is read, so it is polled until it matches.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "启动应用失败!".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertLaunchServiceStarted(app, services);
	}

	/** A Game_Launch intent after the first `before` started services, resolving to AppLaunchService. */
	private static void assertLaunchServiceStarted(Application app, int before) {
		List<Intent> started = shadowOf(app).getAllStartedServices();
		boolean found = false;
		// subList(before, size) skips the earlier services, so before must not be larger than the
		// current count.
		for (Intent intent : started.subList(before, started.size())) {
			// resolveService maps an intent that only names the action to a component. Such an
			// intent still counts when it resolves to AppLaunchService.
			ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
			// The |= keeps found true once any intent matches. A null target fails the check
			// instead of throwing.
			found |= "cn.brivovia.gamemanagerhd.action.Game_Launch".equals(intent.getAction()) && target != null
					&& AppLaunchService.class.getName().equals(target.serviceInfo.name);
		}
		assertTrue(found);
	}
}
