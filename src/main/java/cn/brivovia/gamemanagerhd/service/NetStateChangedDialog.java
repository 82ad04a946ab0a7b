/*
 * Shows a blocking prompt when the network changes during downloads, offering to open wireless
 * settings, continue the mobile-network tasks, or pause them; any button closes it.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;

public class NetStateChangedDialog extends Dialog implements View.OnClickListener {

    public NetStateChangedDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // TYPE_SYSTEM_ALERT lets the dialog appear from a non-activity context such as a service;
        // this needs the system alert window permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Back and outside touches do nothing, so one of the three buttons must be used.
        setCancelable(false);
        setContentView(R.layout.netstate_chaged_alart_dialog);

        findViewById(R.id.btn_wifi_reconnect).setOnClickListener(this);
        findViewById(R.id.btn_mobile_continue).setOnClickListener(this);
        findViewById(R.id.btn_pause).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_wifi_reconnect:
                // 跳转到系统的无线网络设置页面
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // Needed because the dialog's context may not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            case R.id.btn_mobile_continue:
                DownloadServiceHelper.resumeAllMobileTasks();
                break;
            case R.id.btn_pause:
                DownloadServiceHelper.pauseAllMobileTasks();
                break;
            default:
                break;
        }
        // Runs after every branch, including unknown ids.
        dismiss();
    }
}
