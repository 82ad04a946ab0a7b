/*
 * Drives the settings dialog of one started MainActivity from end to end: it opens the dialog
 * through the more button's popup, then works each control in turn and checks what follows in the
 * "BrivoViaClient" preferences and elsewhere (toasts, message boxes, requested orientation, cache
 * files, broadcasts, the content fragment). Every step shares the same activity, dialog root and
 * preferences object, so the order matters; the Wi-Fi step, for one, expects that switch to be on
 * when it starts. The press and idle helpers give posted work a few polling rounds of
 * AppHarness.waitFor before each check.
 */
package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.GameLauncherActivity;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;

/**
 * The settings dialog opened from the ⋮ menu. Each switch writes its preference; silent
 * install stays off without root, leaving Wi-Fi-only asks first, the orientation choice turns the
 * screen, the shake sensitivity is kept, the cache and search history are cleared, the "My Games"
 * shortcut is sent to the launcher and the debug entry opens DebugFragment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SettingDialogTest {

	/**
	 * Parallel arrays: pressing SWITCHES[i] must write the boolean KEYS[i], so both must keep the
	 * same length and order.
	 */
	private static final int[] SWITCHES = { R.id.tb_prompt_tone, R.id.tb_prompt_install, R.id.tb_del_apk_file,
			R.id.tb_del_data, R.id.tb_notice, R.id.tb_book_news, R.id.tb_screen_shot };
	private static final String[] KEYS = { "prefs_key_ring", "auto_install", "auto_delete_apk_file",
			"pref_uninstall_auto_delete_pkg", "pref_receive_notifications", "pref_book_news", "pref_screen_shot" };

	@Test
	public void switchesWriteTheirSettingsAndTheEntriesAct() throws Exception {
		// The accelerometer is added to the shadow sensor manager before AppHarness.start, so any
		// sensor lookup made while the activity starts already finds one.
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final MainActivity main = AppHarness.start(null);
		// Fetched once and read straight after each step, so every assert sees what the dialog has
		// written by then.
		SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);

		main.findViewById(R.id.btn_more).performClick();
		idle();
		// The more button opens a popup window rather than a fragment; its settings entry is
		// reached through the shadow application's latest popup.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.setting).performClick();
		idle();
		SettingDialogFragment settings = (SettingDialogFragment) main.getFragmentManager()
				.findFragmentByTag("SettingDialogFragment");
		final View root = settings.getView();
		assertTrue(root.isShown());
		AppHarness.screenshot(settings.getDialog().getWindow().getDecorView(), "settings");

		// Each read falls back to the switch's old state, so a switch that writes nothing fails: a
		// switch that was off must leave true stored, and a missing key would return false.
		for (int i = 0; i < SWITCHES.length; i++) {
			CompoundButton button = (CompoundButton) root.findViewById(SWITCHES[i]);
			boolean was = button.isChecked();
			press(button);
			assertEquals(KEYS[i], !was, prefs.getBoolean(KEYS[i], was));
		}

		// Silent install needs root, which this device lacks: the switch goes back off.
		final CompoundButton rootSwitch = (CompoundButton) root.findViewById(R.id.tb_root);
		// The root check may finish after the click, so the switch is polled until it turns back
		// off instead of being checked at once.
		press(rootSwitch);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !rootSwitch.isChecked();
			}
		}, 5000);
		assertFalse(prefs.getBoolean("silent_install", false));
		assertEquals("手机未获得root权限", ShadowToast.getTextOfLatestToast());

		// Leaving Wi-Fi-only asks first: cancelling keeps it on, confirming turns it off.
		CompoundButton wifi = (CompoundButton) root.findViewById(R.id.tb_wifi_download);
		// The preference is still true after the press because the switch waits for the MessageBox
		// answer before it writes.
		press(wifi);
		assertTrue(prefs.getBoolean("none_wifi_alert", false));
		main.getFragmentManager().findFragmentByTag("MessageBox").getView().findViewById(R.id.btn_cancel).performClick();
		idle();
		assertTrue(wifi.isChecked());
		assertTrue(prefs.getBoolean("none_wifi_alert", false));
		// A second press brings up a new MessageBox, which is found again by its tag.
		press(wifi);
		main.getFragmentManager().findFragmentByTag("MessageBox").getView().findViewById(R.id.btn_confirm).performClick();
		idle();
		assertFalse(wifi.isChecked());
		assertFalse(prefs.getBoolean("none_wifi_alert", true));

		// Screen orientation: portrait is kept and the main screen turns.
		root.findViewById(R.id.layout_screen_orientation).performClick();
		idle();
		// List item 1 must be the portrait choice: the test expects that index stored and
		// SENSOR_PORTRAIT requested.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
		}, 5000);
		assertEquals(1, prefs.getInt("pref_screen_orientation", -1));

		// Shake sensitivity: the slider's complement is kept.
		root.findViewById(R.id.shake_sensor_layout).performClick();
		idle();
		Dialog shake = ShadowDialog.getLatestDialog();
		SeekBar seekBar = (SeekBar) shake.findViewById(R.id.seekBar);
		// The stored value is max minus progress, so setting progress to max − 900 must store 900;
		// with a max of 1000, progress is 100.
		seekBar.setProgress(seekBar.getMax() - 900);
		shake.findViewById(R.id.btn_confirm).performClick();
		// There is no idle before this check, so the write must already be done when the confirm
		// click returns.
		assertEquals(900, prefs.getInt("pref_shake_sensor_value", 0));

		// Clear cache and search history.
		final File cached = new File(app.getCacheDir(), "page.tmp");
		// The empty file gives the cache clear something to delete. commit writes at once, so the
		// later contains check does not race a pending write.
		cached.createNewFile();
		prefs.edit().putString("search_history", "[\"sky\"]").commit();
		root.findViewById(R.id.clear_cache).performClick();
		// Polls until the file is gone and the success toast has shown, rather than asserting
		// right after the click.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !cached.exists() && "清除缓存成功".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000);
		root.findViewById(R.id.clear_search_history).performClick();
		assertFalse(prefs.contains("search_history"));

		// The "My Games" shortcut goes to the launcher.
		root.findViewById(R.id.create_mygame_shortcut).performClick();
		// Earlier steps may have sent broadcasts too, so only the latest one is taken as the
		// shortcut.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		// The shortcut's own intent is what the launcher icon starts, and its component must be
		// GameLauncherActivity.
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(GameLauncherActivity.class.getName(), target.getComponent().getClassName());
		assertTrue(prefs.getBoolean("has_created_mygame_shortcut", false));

		// Debug mode opens DebugFragment over the tabs.
		root.findViewById(R.id.debug_mode_button).performClick();
		idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof DebugFragment);
	}

	/** A person's tap: the switch is pressed while it toggles. */
	private static void press(CompoundButton button) {
		// Idles after the click so the dialog's posted work runs before the caller asserts.
		button.setPressed(true);
		button.performClick();
		button.setPressed(false);
		idle();
	}

	private static void idle() {
		// The callable returns false for rounds 0 to 3 and true on the fifth call, so this waits a
		// fixed number of polling rounds whatever the app's state; 5000 is only the upper bound.
		AppHarness.waitFor(new Callable<Boolean>() {
			private int rounds;

			@Override
			public Boolean call() {
				return rounds++ > 3;
			}
		}, 5000);
	}
}
