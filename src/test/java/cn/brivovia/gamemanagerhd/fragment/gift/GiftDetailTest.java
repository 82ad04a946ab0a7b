/*
 * Opens a gift detail the way a notification's alink does, gets the gift, and checks that the code
 * is shown, stored and copied. waitForButton is shared with the other gift tests in this package.
 * The code shown in the message box, the code in GiftLocalDataHelper and the clipboard text are
 * all compared against one another.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

/**
 * The gift detail dialog an alink opens (as a notification tap does); its action button gets
 * the gift's code, shows it in a dialog to copy and stores the gift locally.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class GiftDetailTest {

	/**
	 * Gives the device an identity before the test, so the gift features are shown.
	 */
	@Before
	public void giveDeviceAnImei() {
		GiftTests.giveDeviceAnImei();
	}

	/**
	 * Polls for up to 30 seconds for the fragment tagged GiftDetailFragment to be shown with its
	 * action button enabled and containing the label. The one-element array carries the fragment
	 * out of the anonymous Callable, whose captured locals must be final.
	 */
	static DialogFragment waitForButton(final MainActivity main, final String label) {
		final DialogFragment[] detail = new DialogFragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				detail[0] = GiftTests.dialog(main, "GiftDetailFragment");
				if (detail[0] == null) {
					return false;
				}
				View button = detail[0].getView().findViewById(R.id.btn_get);
				return GiftTests.text(button).contains(label) && button.isEnabled();
			}
		}, 30000);
		return detail[0];
	}

	@Test
	public void gettingAGiftShowsItsCodeToCopyAndStoresIt() throws Exception {
		// The alink opens gift 1001, scene 501, and the stored record is later looked up by the
		// scene id.
		MainActivity main = AppHarness.start("module=detail&src=gift&gid=1001&sceneid=501");
		DialogFragment detail = waitForButton(main, "领取");
		AppHarness.screenshot(detail.getDialog().getWindow().getDecorView(), "gift-detail");
		detail.getView().findViewById(R.id.btn_get).performClick();

		// The box is matched on the code's prefix alone, and the stored code must begin with the
		// same prefix.
		DialogFragment box = GiftTests.waitForMessageBox(main, "SKY-AAAA-");
		AppHarness.screenshot(box.getDialog().getWindow().getDecorView(), "gift-code");
		MyGiftInfo stored = GiftLocalDataHelper.getInstance().queryMyGiftInfo(501L);
		assertNotNull(stored);
		assertTrue(stored.code.startsWith("SKY-AAAA-"));
		// Confirming the box copies the code, so the clipboard's first item must equal the stored
		// code.
		box.getView().findViewById(R.id.btn_confirm).performClick();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(stored.code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
