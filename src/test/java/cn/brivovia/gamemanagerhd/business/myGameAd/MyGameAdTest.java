package cn.brivovia.gamemanagerhd.business.myGameAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.GameLauncherActivity;
import cn.brivovia.gamemanagerhd.GameLauncherActivityTest;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.pojo.MyGameAd;
import cn.brivovia.gamemanagerhd.service.NotificationsPushService;
import cn.brivovia.gamemanagerhd.ui.myGameAd.MyGameAdView;

/**
 * A type-10 notice from the hourly notice fetch becomes a game ad in my_game_ad, which the
 * "My Games" launcher shows in its ad strip; a tap opens the ad's page in the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = GameLauncherActivityTest.DeviceWallpaper.class)
public class MyGameAdTest {

	@Test
	@SuppressWarnings("unchecked")
	public void anAdNoticeBecomesTheLaunchersAd() throws Exception {
		AppHarness.installGame("com.example.game01", "skyracer", 1);
		AppHarness.start(null);
		final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// installed two days ago, so the notice service no longer waits out its first day
		app.getSharedPreferences("Pref_NotificationsPushService", 0).edit()
				.putLong("pre_key_client_start_up_fisrt_time", System.currentTimeMillis() - 2 * 86400000L).commit();
		// Built and started directly with the push action, so the notice fetch runs now rather
		// than on its hourly schedule.
		NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class).create().get();
		service.onStartCommand(new Intent("cn.brivovia.gamemanagerhd.notifications.push"), 0, 1);
		// An array, so the callable can hand the list out.
		final List<MyGameAd>[] ads = new List[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ads[0] = MyGameAdLocalDataHelper.getMyGameAds(5);
				return !ads[0].isEmpty();
			}
		}, 30000);
		MyGameAd ad = ads[0].get(0);
		assertEquals(1004, ad.gameId);
		assertEquals("Star Defender", ad.name);
		assertTrue(ad.isPrivileged() && !ad.isShown());
		assertTrue(ad.slogan.endsWith("/files/ad/mygame1004.png"));
		assertEquals("module=detail&src=game&gid=1004&privilege=1", ad.url);
		// the ad notice was used up, and never shown on the bar
		assertTrue(app.getDbManager().getNotificationTable().queryByType(10, null).isEmpty());

		GameLauncherActivity launcher = GameLauncherActivityTest.openLauncher();
		MyGameAdView strip = (MyGameAdView) launcher.findViewById(R.id.ad_pager);
		// The strip and its border both show once an ad exists.
		assertTrue(strip.isShown() && launcher.findViewById(R.id.border).isShown());
		View page = ((ViewGroup) strip).getChildAt(0);
		assertTrue(AppHarness.findText(page, "Star Defender") != null);
		AppHarness.screenshot(launcher, "f6-launcher-ad");
		// Displaying the ad in the launcher marks it shown.
		assertTrue(MyGameAdLocalDataHelper.getMyGameAds(5).get(0).isShown());

		// a tap hands the ad's link to NotifyReceiver, which opens it in MainActivity
		page.performClick();
		// Runs the work the click posted, which finishes the launcher and starts MainActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The request carries the ad's name, its URL and the source "mygamead".
		assertEquals(Arrays.asList("Star Defender", ad.url, "mygamead"), Arrays.asList(opened.getStringArrayExtra("request_param")));

		// Order of the strip: privileged and not shown, then not shown, then shown; once all have
		// been shown, they all count as not shown again.
		MyGameAdLocalDataHelper.addMyGameAdToDb(Arrays.asList(
				new MyGameAd("Block Builder", null, null, "module=detail&src=game&gid=1003", 0, 7.4, 1003, 0, Long.MAX_VALUE),
				new MyGameAd("Ninja Run", null, null, "module=detail&src=game&gid=1006&privilege=1", 1, 7, 1006, 0, Long.MAX_VALUE)));
		// 1006 is privileged and not shown, 1003 not shown, 1004 already shown by the launcher:
		// hence 1006, 1003, 1004.
		List<MyGameAd> order = MyGameAdManager.getInstance().getAdsForShow(5);
		assertEquals(Arrays.asList(1006, 1003, 1004), Arrays.asList(order.get(0).gameId, order.get(1).gameId, order.get(2).gameId));
		// Marks all three shown; the next getAdsForShow finds none unshown and resets them all.
		MyGameAdLocalDataHelper.updateAdShowState(order, 1);
		MyGameAdManager.getInstance().getAdsForShow(5);
		for (MyGameAd stored : MyGameAdLocalDataHelper.getMyGameAds(5)) {
			assertTrue(stored.name, !stored.isShown());
		}
	}
}
