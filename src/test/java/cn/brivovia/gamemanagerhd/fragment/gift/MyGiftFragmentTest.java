/*
 * Gets a gift from its detail dialog, then opens the download page and switches to its my-gift
 * tab. The test waits for the gift's stored code to be listed there. It then enters manage mode
 * and deletes the gift, checking that it leaves both the screen and GiftLocalDataHelper.
 * Screenshots are taken at the listed, managing and empty stages.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;

/**
 * A gift got in its detail dialog shows under My Games → gifts with its code; manage mode
 * deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class MyGiftFragmentTest {

	/**
	 * Gives the device an identity before the test, so the gift features are shown.
	 */
	@Before
	public void giveDeviceAnImei() {
		GiftTests.giveDeviceAnImei();
	}

	@Test
	public void aGiftGotShowsWithItsCodeAndManageModeDeletesIt() throws Exception {
		// The gift is got as in GiftDetailTest. Its code is then read back from the store, so the
		// list can be matched on the exact text.
		final MainActivity main = AppHarness.start("module=detail&src=gift&gid=1001&sceneid=501");
		DialogFragment detail = GiftDetailTest.waitForButton(main, "领取");
		detail.getView().findViewById(R.id.btn_get).performClick();
		GiftTests.waitForMessageBox(main, "SKY-AAAA-").dismiss();
		detail.dismiss();
		final String code = GiftLocalDataHelper.getInstance().queryMyGiftInfo(501L).code;

		// The my-gift tab is clicked only once it is shown on the download page.
		ActionDispatcher.getInstance().startPage(main, "module=apppage&src=tab&name=download");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View tab = main.findViewById(R.id.tab_my_gift);
				return tab != null && tab.isShown();
			}
		}, 30000);
		main.findViewById(R.id.tab_my_gift).performClick();
		final View root = main.getWindow().getDecorView();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list shows the code prefixed with "code:".
				return GiftTests.text(root).contains("code:" + code);
			}
		}, 30000);
		assertNotNull(AppHarness.findText(root, "Sky Racer starter pack"));
		AppHarness.screenshot(main, "my-gifts");

		// Manage mode is switched on and given half a second, after which the delete control must
		// be visible.
		main.findViewById(R.id.btn_gift_manager).performClick();
		GiftTests.idle(500);
		View delete = main.findViewById(R.id.delete_gift);
		assertTrue(delete.isShown());
		AppHarness.screenshot(main, "my-gifts-manage");
		delete.performClick();
		// Deleting is confirmed on screen first and then in the store, which must be left with no
		// gifts.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppHarness.findText(root, "Sky Racer starter pack") == null;
			}
		}, 30000);
		assertTrue(GiftLocalDataHelper.getInstance().getAllMyGiftInfoList().isEmpty());
		AppHarness.screenshot(main, "my-gifts-empty");
	}
}
