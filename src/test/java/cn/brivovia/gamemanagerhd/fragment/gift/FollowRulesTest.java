/*
 * Checks two follow rules against the harness server: how many games can be followed, and how
 * often gift notices come. The test opens a gift detail through an alink and fills the follow list
 * directly through InterestedGameManager. It then taps the detail's follow button, expecting a
 * refusal dialog, frees one slot and taps again. After that it runs the server event check twice
 * and counts the notifications posted each time. The helper game builds the bare items to follow,
 * checkEvents waits until the server has been asked again, and scenesNoticed counts matching
 * notifications.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.InterestedGameMsgHandler;
import cn.brivovia.gamemanagerhd.service.NetGameNotifications;

/**
 * At most ten games can be followed (the eleventh is refused in the dialog), and a followed
 * game's gift notices come at most twice a day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class FollowRulesTest {

	/**
	 * Runs before the test so the gift features, which need a device identity, are shown.
	 */
	@Before
	public void giveDeviceAnImei() {
		GiftTests.giveDeviceAnImei();
	}

	/**
	 * Fills only the value-map keys the follow call reads here. For example, id 1005 gives the
	 * name "Game 1005" and a download URL ending in "1005.apk".
	 */
	private static GameItem game(int id) {
		GameItem item = new GameItem();
		item.getValueMap().put("game:id", id);
		item.getValueMap().put("game:name", "Game " + id);
		item.getValueMap().put("gpkg:downUrl", "http://127.0.0.1/files/apk/" + id + ".apk");
		return item;
	}

	/**
	 * Counts the shown notifications whose title begins with the Legend Online prefix.
	 * String.valueOf turns a null title into text, so such a notification is skipped instead of
	 * throwing.
	 */
	private static int scenesNoticed() {
		int n = 0;
		for (Notification shown : NetGameNotifications.shown()) {
			n += String.valueOf(NetGameNotifications.title(shown)).startsWith("Legend Online: Legend Online") ? 1 : 0;
		}
		return n;
	}

	private static void checkEvents() throws Exception {
		// Takes the count before the check, so the wait below passes only on a new request.
		// Counting by frequency still works because the request log keeps earlier requests.
		final int asked = Collections.frequency(AppHarness.server().requests, "/api/game.msg.getNetGameInfoList");
		InterestedGameMsgHandler.getInstance().checkGameEventsFromServer();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return Collections.frequency(AppHarness.server().requests, "/api/game.msg.getNetGameInfoList") > asked;
			}
		}, 30000);
		// Seeing the request is not the same as having handled its answer, so the main looper runs
		// a little longer for the notices to be posted.
		GiftTests.idle(1500);
	}

	@Test
	public void tenFollowsAtMostAndTwoGiftNoticesADay() throws Exception {
		// Starts on the detail of gift 1020, scene 502. Its game is Legend Online, which is the
		// game the follow button acts on.
		MainActivity main = AppHarness.start("module=detail&src=gift&gid=1020&sceneid=502");
		final DialogFragment detail = GiftDetailTest.waitForButton(main, "领取");
		// Waits for the game's name to appear in the detail before the follow button is tapped.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(detail.getView(), "Legend Online") != null;
			}
		}, 30000);
		// Ids 1001 to 1010 make ten follows, and each must succeed. Id 1020 is not among them, so
		// the detail's game would be the eleventh.
		for (int id = 1001; id <= 1010; id++) {
			assertTrue(InterestedGameManager.getInstance().followGame(game(id)));
		}
		// The eleventh follow is refused. The dialog's message must mention the limit of 10, and
		// after confirming it, 1020 is still not followed.
		detail.getView().findViewById(R.id.btn_follow).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(((TextView) alert.findViewById(android.R.id.message)).getText()).contains("10"));
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(InterestedGameManager.getInstance().isFollowingId(1020));

		// Dropping 1010 leaves nine follows, so the same tap is now accepted.
		InterestedGameManager.getInstance().unfollowById(1010);
		detail.getView().findViewById(R.id.btn_follow).performClick();
		assertTrue(InterestedGameManager.getInstance().isFollowingId(1020));

		// Legend Online has two gifts: both are noticed; the same day they are not again.
		checkEvents();
		// One notice for each of the two gifts.
		assertEquals(2, scenesNoticed());
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The notifications were cancelled just before, so this count sees only what the second
		// check posts on the same day, which must be none.
		checkEvents();
		assertEquals(0, scenesNoticed());
	}
}
