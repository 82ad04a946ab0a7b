package cn.brivovia.gamemanagerhd.share.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.service.DownloadDevice;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLaunchMonitor;

/**
 * Launching a catalogued game starts the shake detector; a shake counts only above the
 * threshold (the setting's, not under 500) while a catalogued game is in front, and without root
 * (as on this host) it stops listening and records that. The next launch listens again, unless
 * the shake-screenshot setting is off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ShakeScreenshotTest {

	private static final String PKG = "com.example.game01";

	private SensorManager sensors;
	private Sensor accelerometer;
	/**
	 * Running x reading; each move adds its dx to the last value.
	 */
	private float x;

	@Test
	public void shakeWithoutRootStopsListening() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The detector listens to the accelerometer, so one is registered first.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		AppHarness.installGame(PKG, "skyracer", 1);
		final MainActivity main = AppHarness.start(null);
		final Button open = DownloadDevice.gameButton(main, "Sky Racer", "打开");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The launch only works once the monitor has the game's launcher info.
				return GameLaunchMonitor.findLauncherInfo(PKG) != null;
			}
		}, 20000);
		// Nothing listens before the first launch.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		launch(open, true);
		SharedPreferences prefs = DownloadDevice.prefs();
		// Set true so the false after a real shake shows the detector recorded it.
		prefs.edit().putBoolean("pref_try_get_root", true).commit();

		// Another app in front: even a hard shake is ignored.
		setForeground(app, "com.other.notes");
		// A zero move gives a baseline reading for the later moves.
		move(0);
		move(80);
		assertTrue(listening());

		// The game in front: a small move, or one under the 500 floor of a lower setting, or under
		// a higher setting, is no shake.
		setForeground(app, PKG);
		move(1);
		// 100 is under the 500 floor, so 500 applies and a move of 5 stays under it.
		prefs.edit().putInt("pref_shake_sensor_value", 100).commit();
		move(5);
		// A high setting raises the threshold past what a move of 80 reaches.
		prefs.edit().putInt("pref_shake_sensor_value", 20000).commit();
		move(80);
		assertTrue(listening());
		// No shake counted yet, so the root flag is untouched.
		assertTrue(prefs.getBoolean("pref_try_get_root", false));

		// Above the threshold, without root: it stops listening and records that.
		prefs.edit().putInt("pref_shake_sensor_value", 1200).commit();
		move(80);
		assertFalse(listening());
		assertFalse(prefs.getBoolean("pref_try_get_root", true));

		// The next launch listens again; with the setting off it does not.
		prefs.edit().putBoolean("pref_screen_shot", false).commit();
		launch(open, false);
		prefs.edit().putBoolean("pref_screen_shot", true).commit();
		launch(open, true);
	}

	private void launch(Button open, final boolean listens) {
		// Counted before the click; the wait needs a rise past this number.
		int started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
		open.performClick();
		final int before = started;
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// the launch ends by starting AppLaunchService
				return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() > before;
			}
		}, 10000);
		assertEquals(listens, listening());
	}

	private boolean listening() {
		return !shadowOf(sensors).getListeners().isEmpty();
	}

	private static void setForeground(Context app, String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The detector goes by the top activity's package.
		task.topActivity = new ComponentName(pkg, pkg + ".MainActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** A reading dx further along x than the last one, at least 150 ms (of real time, which the detector reads) later. */
	private void move(float dx) throws InterruptedException {
		// The detector reads real time, so the gap between readings must really pass.
		Thread.sleep(150);
		x += dx;
		// Only x changes; y stays 0 and z a steady 9.8.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x, 0, 9.8f}).setTimestamp(System.nanoTime()).build());
	}
}
