/*
 * Watches the accelerometer and treats a large enough change in acceleration over a sampled
 * interval as a shake. On a shake while the foreground app is a known game, it notifies the
 * listener if root is available and records that result in a preference. Without root it records
 * that too and stops listening. The constructor registers at once, so setListener has to be called
 * before the first qualifying shake, because onShake is invoked without a null check.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLaunchMonitor;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.RootChecker;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

public class ShakeDetector
        implements SensorEventListener {
    /**
     * Overwritten on every sample with the stored preference, so after the first sample it no
     * longer holds 1200.
     */
    private int threshold = 1200;
    private int fallbackThreshold = 2200;
    private int minThreshold = 500;
    private OnShakeListener listener;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastTime;
    private Context context;

    public ShakeDetector(Context context) {
        this.context = context;
        register();
    }

    public void register() {
        sensorManager = ((SensorManager) context.getSystemService("sensor"));
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(1);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, 1);
        }
    }

    /**
     * Removes this listener from every sensor, and no shakes are reported again until register is
     * called.
     */
    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(OnShakeListener l) {
        listener = l;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long deltaTime = now - lastTime;
        // Limits evaluation to one sample per 100 ms. Skipped samples do not update the stored
        // readings, so the delta spans the whole interval. On the first sample lastTime is 0, the
        // interval is huge and the value is near 0.
        if (deltaTime < 100L) {
            return;
        }
        lastTime = now;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // Change of acceleration per elapsed millisecond, scaled up for comparison with the threshold
        double value = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / deltaTime * 10000.0D;

        // A change of magnitude 12 over 100 ms gives 12 / 100 * 10000 = 1200, which meets a
        // threshold of 1200. On tablets the default is the current field value, which is the
        // previously read preference after the first sample.
        int defaultValue = ViewUtil.isTablet2(context) ? threshold : fallbackThreshold;
        // Reading the preference on each sample lets a changed setting apply without
        // re-registering, and the clamp below keeps it at 500 or more.
        threshold = SettingHelper.getInt("pref_shake_sensor_value", defaultValue);

        if (threshold < minThreshold) {
            threshold = minThreshold;
        }

        if (value >= threshold) {
            // Acts only when the foreground package has launcher info, and otherwise ignores the
            // shake.
            if (GameLaunchMonitor.findLauncherInfo(PackageUtil.getForegroundPackage(context)) != null) {
                if (RootChecker.hasRoot()) {
                    listener.onShake();
                    SettingHelper.setBoolean("pref_try_get_root", true);
                } else {
                    SettingHelper.setBoolean("pref_try_get_root", false);
                    unregister();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static abstract interface OnShakeListener {
        public abstract void onShake();
    }
}
