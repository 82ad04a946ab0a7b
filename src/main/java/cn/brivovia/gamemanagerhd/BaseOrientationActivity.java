/*
 * Sets this activity's requested screen orientation from the stored setting when it is created,
 * then listens on the shared message pump for four orientation message types until it is
 * destroyed. A message changes the orientation only when its data equals the simple class name of
 * the receiving activity, so one post can retarget a single screen and leave the others alone. The
 * listener registration in onCreate and its removal in onDestroy must stay paired, or a destroyed
 * activity stays registered with the pump.
 */
package cn.brivovia.gamemanagerhd;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

/**
 * 处理横竖屏的Activity基类.
 */
public class BaseOrientationActivity extends Activity implements MessageReceiver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored preference is applied before the listeners are registered, so it sets the
        // starting orientation and later messages override it.
        applyOrientation();
        registerMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same four types that registerMessages adds, so a new type has to be added to
        // both lists.
        unregisterMessages();
    }

    private void registerMessages() {
        MessagePump messsagePump = MessagePump.getInstance();
        messsagePump.addListener(Message.Type.SCREEN_ORIENTATION_BEHIND, this);
        messsagePump.addListener(Message.Type.SCREEN_ORIENTATION_LOCKED, this);
        messsagePump.addListener(Message.Type.SCREEN_ORIENTATION_LANDSCAPE, this);
        messsagePump.addListener(Message.Type.SCREEN_ORIENTATION_PORTRAIT, this);
    }

    private void unregisterMessages() {
        MessagePump messsagePump = MessagePump.getInstance();
        messsagePump.removeListener(Message.Type.SCREEN_ORIENTATION_BEHIND, this);
        messsagePump.removeListener(Message.Type.SCREEN_ORIENTATION_LOCKED, this);
        messsagePump.removeListener(Message.Type.SCREEN_ORIENTATION_LANDSCAPE, this);
        messsagePump.removeListener(Message.Type.SCREEN_ORIENTATION_PORTRAIT, this);
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.type) {
            case SCREEN_ORIENTATION_LOCKED:
                if (isTargetMessage(msg)) {
                    // Locking picks the sensor variant that matches the current screen shape, so a
                    // portrait screen stays portrait and a landscape screen stays landscape.
                    if (ViewUtil.isPortraitScreen2(this)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                    else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                break;
            case SCREEN_ORIENTATION_BEHIND:
                if (isTargetMessage(msg)) {
                    // BEHIND is applied only while the stored setting is also behind-system;
                    // otherwise the message is ignored.
                    if (SettingHelper.getScreenOrientation() == SettingHelper.ScreenOrientation.SCREEN_ORIENTATION_BEHIND_SYSTEM) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                    }
                }
                break;
            case SCREEN_ORIENTATION_LANDSCAPE:
                if (isTargetMessage(msg)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                if (isTargetMessage(msg)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                break;
        }
    }

    private boolean isTargetMessage(Message msg) {
        // The match is exact and case-sensitive against the runtime subclass name, not this base
        // class name, and null data never matches.
        if (msg.data != null && this.getClass().getSimpleName().equals(msg.data)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 根据配置应用横竖屏
     */
    protected void applyOrientation() {
        SettingHelper.ScreenOrientation orientation;
        // On a non-tablet with no stored choice, behind-system is written as the default, so later
        // reads (including the BEHIND message check) see it; tablets take whatever
        // getScreenOrientation returns.
        if (!ViewUtil.isTablet2(getApplicationContext()) && !SettingHelper.hasPreference("pref_screen_orientation")) {
            orientation = SettingHelper.ScreenOrientation.SCREEN_ORIENTATION_BEHIND_SYSTEM;
            SettingHelper.setInt("pref_screen_orientation", orientation.ordinal());
        }
        else {
            orientation = SettingHelper.getScreenOrientation();
        }

        // Any other orientation value leaves the requested orientation unchanged.
        switch (orientation) {
            case SCREEN_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case SCREEN_ORIENTATION_BEHIND_SYSTEM:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
                break;
        }
    }
}
