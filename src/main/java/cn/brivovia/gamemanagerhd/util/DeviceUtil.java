package cn.brivovia.gamemanagerhd.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * Device capabilities the settings ask about.
 */
public class DeviceUtil {

	/**
	 * Whether the device has the accelerometer that shake-to-screenshot (ShakeDetector) listens to.
	 */
	public static boolean hasShakeSensor() {
		SensorManager sm = (SensorManager) BrivoViaClientApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service counts as no accelerometer.
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
}
