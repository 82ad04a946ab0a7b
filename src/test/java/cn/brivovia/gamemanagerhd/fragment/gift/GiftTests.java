package cn.brivovia.gamemanagerhd.fragment.gift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;

/** What the gift tests share: the device identity the gift features need, and the dialogs they show. */
final class GiftTests {

	/**
	 * Static helpers only; never instantiated.
	 */
	private GiftTests() {
	}

	/** An IMEI, so CommonUtil.hasDeviceIdentity lets the gift features show. */
	static void giveDeviceAnImei() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// From here on, the shadowed TelephonyManager reports this device id for the test.
		shadowOf(tm).setDeviceId("860000000000001");
	}

	/** All text shown under root, one TextView a line. */
	static String text(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden views and everything under them are skipped, so text holds only what is shown.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The shown dialog fragment with this tag, or null. */
	static DialogFragment dialog(Activity activity, String tag) {
		Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
		// Null unless the fragment is a visible DialogFragment whose dialog exists, so callers can
		// use getDialog() directly.
		return f instanceof DialogFragment && f.isVisible() && ((DialogFragment) f).getDialog() != null ? (DialogFragment) f : null;
	}

	/** Waits for the message box (MessageBoxDialog) to show text containing part; returns it. */
	static DialogFragment waitForMessageBox(final Activity activity, final String part) {
		final DialogFragment[] box = new DialogFragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				box[0] = dialog(activity, "MessageBox");
				// Polled until the text appears, since a box with this tag may show before its
				// text does.
				return box[0] != null && text(box[0].getDialog().getWindow().getDecorView()).contains(part);
			}
		}, 30000);
		return box[0];
	}

	/** Runs the main looper for ms. */
	static void idle(long ms) {
		// Waiting on a wall-clock deadline keeps waitFor turning. The extra 1000 ms in the timeout
		// lets it end on the deadline, not by timing out.
		final long end = System.currentTimeMillis() + ms;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		}, ms + 1000);
	}
}
