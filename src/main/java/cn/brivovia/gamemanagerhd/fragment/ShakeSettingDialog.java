/*
 * A dialog that edits two shared settings: the shake sensor value, defaulting to 1500, and whether
 * shake screenshots are enabled, defaulting to true. The values are loaded from SettingHelper when
 * the dialog is created and edited in memory. They are written back only when the confirm button
 * is clicked, and a statistic is recorded only if the screenshot choice changed.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;

public class ShakeSettingDialog extends Dialog implements View.OnClickListener {

	private boolean screenShotEnabled;
	private int shakeSensorValue;
	private CheckBox screenShotBox;
	/**
	 * Set by the two-argument constructor before the dialog is created, so initViews sees it when
	 * it decides whether to hide the checkbox.
	 */
	private boolean hideScreenShotOption;

	public ShakeSettingDialog(Context context) {
		super(context);

	}

	public ShakeSettingDialog(Context context, boolean hideScreenShotOption) {
		this(context);
		this.hideScreenShotOption = hideScreenShotOption;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		setContentView(R.layout.adjust_senor_value_dialog);
		initViews();
	}

	private void initViews() {
		shakeSensorValue = SettingHelper.getInt("pref_shake_sensor_value",
				1500);

		screenShotBox = (CheckBox) findViewById(R.id.screen_shot_checkBox);
		if (hideScreenShotOption) {
			screenShotBox.setVisibility(View.GONE);
		}
		
		screenShotEnabled = SettingHelper.getBoolean(
				"pref_screen_shot", true);
		screenShotBox.setChecked(screenShotEnabled);

		findViewById(R.id.btn_confirm).setOnClickListener(this);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		// The seek bar runs inverted: progress is max minus the sensor value. With a max of 2000,
		// a value of 1500 shows as 500, and moving the thumb right lowers the value.
		seekBar.setProgress(seekBar.getMax() - shakeSensorValue);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				shakeSensorValue = seekBar.getMax() - progress;

			}
		});
	}

	@Override
	public void onClick(View v) {
		// A hidden checkbox still holds the loaded value, so saving it leaves the screenshot
		// setting unchanged.
		SettingHelper.setInt("pref_shake_sensor_value",
				shakeSensorValue);
		SettingHelper.setBoolean(
				"pref_screen_shot",
				screenShotBox.isChecked());

		// Compares against the value read when the dialog was created, not the one just saved.
		if (screenShotEnabled != screenShotBox.isChecked()) {
			if (screenShotBox.isChecked()) {
				DemoStatistics.recordWithArgs("btn_turnon", "shake_screen_shot");
			} else {
				DemoStatistics
						.recordWithArgs("btn_turnoff", "shake_screen_shot");
			}
		}

		dismiss();
	}
}
