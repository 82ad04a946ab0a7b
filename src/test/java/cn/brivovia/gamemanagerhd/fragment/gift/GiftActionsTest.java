/*
 * Walks one gift detail through each kind of action on a single MainActivity. After each action it
 * checks the local gift store and the request log of the harness server. The helper open
 * dispatches an alink and waits for the expected button label. The helper tapAndWait taps the
 * detail's action button and waits for the message box with the given text. The helper close
 * dismisses a dialog and lets the looper run.
 */
package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.business.gift.GiftLocalDataHelper;
import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

/**
 * The gift detail's action by the gift's status: reserve (10) then cancel (25), register (a
 * form gift), dredge (40), and dredging a gift with no codes left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class GiftActionsTest {

	/**
	 * Gives the device an identity before the test, so the gift features are shown.
	 */
	@Before
	public void giveDeviceAnImei() {
		GiftTests.giveDeviceAnImei();
	}

	/**
	 * Returns the detail dialog once its action button shows the label and is enabled. Waiting for
	 * both means a tap made before loading finishes is never attempted.
	 */
	private static DialogFragment open(MainActivity main, String alink, String label) {
		ActionDispatcher.getInstance().startPage(main, alink);
		return GiftDetailTest.waitForButton(main, label);
	}

	/**
	 * The part argument is any text expected in the box that the tap leads to.
	 */
	private static DialogFragment tapAndWait(MainActivity main, DialogFragment detail, String part) {
		detail.getView().findViewById(R.id.btn_get).performClick();
		return GiftTests.waitForMessageBox(main, part);
	}

	/**
	 * Dialogs are found by tag, so a box still attached could satisfy the next wait. The short
	 * idle lets the dismissal finish first.
	 */
	private static void close(DialogFragment dialog) {
		dialog.dismiss();
		GiftTests.idle(300);
	}

	@Test
	public void eachStatusHasItsActionStoredOnSuccess() throws Exception {
		// A null alink starts on the default page, and each gift below is then opened by
		// dispatching its own alink.
		final MainActivity main = AppHarness.start(null);

		// Reserve: the booking is stored and the button turns to cancelling it.
		DialogFragment detail = open(main, "module=detail&src=gift&gid=1013&sceneid=503", "预约");
		close(tapAndWait(main, detail, "预约成功"));
		// Scene 503 is stored with bookType 1 once the reservation succeeds.
		assertEquals(1, GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L).bookType);
		// The button's label switches to the cancel-booking string. Waiting for that label also
		// returns the detail once it is ready again.
		detail = GiftDetailTest.waitForButton(main, main.getString(R.string.gift_msg_cancel_book));
		// The cancel asks for confirmation first; confirming sends the cancel request, and the
		// stored record is then removed.
		DialogFragment box = tapAndWait(main, detail, "确定取消预约");
		box.getView().findViewById(R.id.btn_confirm).performClick();
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GiftLocalDataHelper.getInstance().queryMyGiftInfo(503L) == null;
			}
		}, 30000);
		assertTrue(AppHarness.server().requests.contains("/api/op.ka.activity.cancel"));
		close(detail);

		// Register: a form asks for the gift's values, a second dialog confirms them, and they
		// are sent and kept as the gift's code; a form with an empty field is refused unsent.
		detail = open(main, "module=detail&src=gift&gid=1020&sceneid=502", "领取");
		box = tapAndWait(main, detail, "游戏资料");
		List<EditText> inputs = new ArrayList<EditText>();
		// The form must hold exactly two inputs, in layout order.
		findInputs(box.getView(), inputs);
		assertEquals(2, inputs.size());
		// Only the first field is filled. The form still passes to the confirm step, but the final
		// confirm is refused, nothing is sent and nothing is stored for scene 502.
		inputs.get(0).setText("Alice");
		box.getView().findViewById(R.id.btn_confirm).performClick();
		box = GiftTests.waitForMessageBox(main, "请确认以下信息是否正确");
		box.getView().findViewById(R.id.btn_confirm).performClick();
		close(GiftTests.waitForMessageBox(main, "请输入完整信息"));
		assertFalse(AppHarness.server().requests.contains("/api/op.ka.activity.register"));
		assertNull(GiftLocalDataHelper.getInstance().queryMyGiftInfo(502L));
		// The form is a fresh dialog, so its inputs are collected again after clearing the list.
		box = tapAndWait(main, detail, "游戏资料");
		inputs.clear();
		findInputs(box.getView(), inputs);
		inputs.get(0).setText("Alice");
		inputs.get(1).setText("S1");
		box.getView().findViewById(R.id.btn_confirm).performClick();
		// The confirm box lists each value after its label, for example "Role name：Alice".
		box = GiftTests.waitForMessageBox(main, "Role name：Alice");
		box.getView().findViewById(R.id.btn_confirm).performClick();
		box = GiftTests.waitForMessageBox(main, "领取成功");
		assertTrue(GiftTests.text(box.getView()).contains("Server：S1"));
		// The stored code is the form's values joined by a tab, in field order: "Alice" and "S1"
		// give "Alice\tS1".
		assertEquals("Alice\tS1", GiftLocalDataHelper.getInstance().queryMyGiftInfo(502L).code);
		close(box);
		close(detail);

		// Dredge: a gift whose codes are all given out hands out one given before.
		detail = open(main, "module=detail&src=gift&gid=1020&sceneid=505", "淘号");
		// Scene 505's gift hands out a code given before, and that same code is stored.
		close(tapAndWait(main, detail, "LEG-TAO-0001"));
		assertEquals("LEG-TAO-0001", GiftLocalDataHelper.getInstance().queryMyGiftInfo(505L).code);
		close(detail);

		// No codes left: the server's answer is told, and nothing is stored.
		detail = open(main, "module=detail&src=gift&gid=1007&sceneid=504", "淘号");
		// Scene 504 has no codes left, so the box shows the dredge-out string; the test waits for
		// it and then checks that nothing was stored.
		box = tapAndWait(main, detail, main.getString(R.string.gift_error_dredge_out));
		AppHarness.screenshot(box.getDialog().getWindow().getDecorView(), "gift-no-codes");
		assertNull(GiftLocalDataHelper.getInstance().queryMyGiftInfo(504L));
	}

	/**
	 * Collects every EditText under v, depth first, in child order. That order is what makes index
	 * 0 the first field of the form and index 1 the second.
	 */
	private static void findInputs(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				findInputs(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
