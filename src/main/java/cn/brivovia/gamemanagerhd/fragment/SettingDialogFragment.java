/*
 * initViews copies each stored value into its toggle and, for most toggles, writes that value back
 * through one editor, so defaults end up stored. Toggle listeners are set before setChecked, but
 * onCheckedChanged acts only on pressed buttons, so neither that setup nor the code's own reverts
 * store anything. Clicks are dispatched through onClick by view id, and toggles through
 * onCheckedChanged. The root and Wi-Fi toggles are handed to helpers that can undo the change. The
 * root check and cache clearing are handed to TaskExecutor.execute2 and report back through
 * app.addInitCallback, where they touch the toggle or show a toast.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.util.DeviceUtil;
import cn.brivovia.gamemanagerhd.util.RootChecker;
import cn.brivovia.gamemanagerhd.util.ShortcutHelper;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.gamemanagerhd.fragment.util.SearchHistory;

import java.io.File;

/**
 * Settings dialog: reads and writes the "BrivoViaClient" shared preferences, records a statistics
 * event for most toggles, and runs cache clearing on a background task. Shown through showIn so
 * that only one instance is ever attached.
 */
public class SettingDialogFragment extends OrientationAwareFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Fragment tag under which showIn looks for an earlier instance and replaces it.
	 */
	private String TAG = "SettingDialogFragment";

	public BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();

	/**
	 * Loaded in onCreate; entries 0 to 2 line up with the indices used by getOrientationIndex and
	 * applyOrientation.
	 */
	private String[] screenOrientations;

	private TextView orientationText;

	/** 是否点击创建了桌面我的游戏按钮 */
	private boolean shortcutCreated = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog_NoFrame_NoInput);
		screenOrientations = getResources().getStringArray(R.array.screen_orientation_select);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_dialogfragment, null);
		initViews(rootView);
		return rootView;
	}
	
	/**
	 * A null manager shows nothing. The earlier instance is removed in the same transaction that
	 * adds this one, and the back-stack entry lets the back key pop the dialog.
	 */
	public void showIn(FragmentManager fragmentManager) {
		if(fragmentManager != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag(TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			// Create and show the dialog.
			ft.addToBackStack("dialog");
			this.show(ft, TAG);
		}
	}

	private void initViews(View root) {
		// One editor gathers the write-backs below; they reach storage only with the commit on the
		// notification key.
		final SharedPreferences sharedPreferences = app.getSharedPreferences("BrivoViaClient", 4);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		root.findViewById(R.id.clear_cache).setOnClickListener(this);
		root.findViewById(R.id.clear_search_history).setOnClickListener(this);
		root.findViewById(R.id.create_mygame_shortcut).setOnClickListener(this);
		root.findViewById(R.id.debug_mode_button).setOnClickListener(this);
		TextView titleView = (TextView) root.findViewById(R.id.tv_title);
		titleView.setText("设置");
		
		ToggleButton promptToneView = (ToggleButton)root.findViewById(R.id.tb_prompt_tone);
		promptToneView.setOnCheckedChangeListener(this);
		// setChecked fires the listener set just above, but onCheckedChanged ignores the call
		// because the button is not pressed.
		promptToneView.setChecked(
				sharedPreferences.getBoolean("prefs_key_ring", true));
		editor.putBoolean("prefs_key_ring", promptToneView.isChecked());
		
		ToggleButton promptInstallView = (ToggleButton)root.findViewById(R.id.tb_prompt_install);
		promptInstallView.setOnCheckedChangeListener(this);
		promptInstallView.setChecked(sharedPreferences.getBoolean("auto_install", true));
		editor.putBoolean("auto_install", promptInstallView.isChecked());
		
		ToggleButton root_install = (ToggleButton)root.findViewById(R.id.tb_root);
		root_install.setOnCheckedChangeListener(this);
		root_install.setChecked(sharedPreferences.getBoolean("silent_install", false));
		
		ToggleButton delApkFile = (ToggleButton)root.findViewById(R.id.tb_del_apk_file);
		delApkFile.setOnCheckedChangeListener(this);
		delApkFile.setChecked(sharedPreferences.getBoolean("auto_delete_apk_file", true));
		editor.putBoolean("auto_delete_apk_file", delApkFile.isChecked());
		
		root.findViewById(R.id.layout_screen_orientation).setOnClickListener(this);
		orientationText = (TextView) root.findViewById(R.id.tv_screen_orientation);
		// The index comes from the stored orientation, so the text matches the choice preselected
		// in the orientation dialog.
		orientationText.setText(screenOrientations[getOrientationIndex()]);
		
		ToggleButton wifiDownload = (ToggleButton)root.findViewById(R.id.tb_wifi_download);
		wifiDownload.setOnCheckedChangeListener(this);
		wifiDownload.setChecked(sharedPreferences.getBoolean("none_wifi_alert", true));
		editor.putBoolean("none_wifi_alert", wifiDownload.isChecked());
		
		ToggleButton delData = (ToggleButton)root.findViewById(R.id.tb_del_data);
		delData.setOnCheckedChangeListener(this);
		delData.setChecked(sharedPreferences.getBoolean("pref_uninstall_auto_delete_pkg", true));
		editor.putBoolean("pref_uninstall_auto_delete_pkg", delData.isChecked());
		
		
		//接收通知消息开关
		ToggleButton tb_notice = (ToggleButton)root.findViewById(R.id.tb_notice);
		tb_notice.setOnCheckedChangeListener(this);
		boolean notify =sharedPreferences.getBoolean("pref_receive_notifications", getResources().getBoolean(R.bool.setting_receiver_push_notify_default));
		tb_notice.setChecked(notify);
		
		// Placed after the other puts, so this one commit stores them too. silent_install and
		// pref_book_news are read here but never written back.
		editor.putBoolean("pref_receive_notifications",tb_notice.isChecked()).commit();
		
		//按配置隐藏通知推送设置条目
		boolean hidePushSetting = getResources().getBoolean(R.bool.preloaded_hide_push_setting_item_view);
		// A resource flag hides both the notification heading and its row.
		if (hidePushSetting) {
			root.findViewById(R.id.tv_notification_manage).setVisibility(View.GONE);
			root.findViewById(R.id.layout_notification_manage).setVisibility(View.GONE);
		}

		ToggleButton book_news = (ToggleButton)root.findViewById(R.id.tb_book_news);
		book_news.setOnCheckedChangeListener(this);
		boolean bookNews =sharedPreferences.getBoolean("pref_book_news", getResources().getBoolean(R.bool.setting_book_news_default));
		book_news.setChecked(bookNews);
		
		//完成按钮
		Button finish = (Button) root.findViewById(R.id.btn_finish);
		finish.setOnClickListener(this);
		
		//截屏
		ToggleButton btn_screen_shot = (ToggleButton) root.findViewById(R.id.tb_screen_shot);
		btn_screen_shot.setOnCheckedChangeListener(this);
		// The screenshot and root flags are kept through SettingHelper, not in the
		// "BrivoViaClient" file used above.
		boolean shotStatus = SettingHelper.getBoolean("pref_screen_shot",true);
		btn_screen_shot.setChecked(shotStatus);
		// Devices without a shake sensor get the row and its divider hidden; only devices with one
		// get the click handler.
		if (! DeviceUtil.hasShakeSensor()) {
			root.findViewById(R.id.shake_sensor_layout).setVisibility(View.GONE);
			root.findViewById(R.id.shake_sensor_layout_line).setVisibility(View.GONE);
		}else {
			root.findViewById(R.id.shake_sensor_layout).setOnClickListener(this);
		}
		
		TextView impower_tv = (TextView) root.findViewById(R.id.impower_tv);
		boolean tryGetRoot = SettingHelper.getBoolean("pref_try_get_root", false);
		// The authorize hint is made visible only when no root attempt has been stored; otherwise
		// it keeps its layout visibility.
		if (!tryGetRoot) {
			impower_tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any exception while deleting, for example when getExternalCacheDir() returns null, turns the
	 * result into false. The internal cache is tried only after the external one.
	 */
	private boolean clearCache() {
		boolean result;
		try {
			deleteRecursively(app.getExternalCacheDir().getAbsolutePath());
			deleteRecursively(app.getCacheDir().getAbsolutePath());
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Walks directories depth-first and deletes only regular files, so folders stay behind,
	 * emptied. The result is always true.
	 */
	private boolean deleteRecursively(String location) {
		File file = new File(location);
		if (file.isDirectory()) {
			String[] list = file.list();
			for (int i = 0; i < list.length; i++) {
				deleteRecursively(location + "//" + list[i]);
			}
		}
		if (file.isFile()) {
			file.delete();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		int ViewId = v.getId();
		switch (ViewId) {
			case R.id.btn_finish:
				dismiss();
				break;
			case R.id.layout_screen_orientation://屏幕显示方向
				showOrientationDialog();
				break;
			case R.id.create_mygame_shortcut:
				// A failed creation leaves the flag false, so the user can try again; after a
				// success, further taps do nothing.
				if (!shortcutCreated) {//防止点击多次重复创建快捷方式
					shortcutCreated = ShortcutHelper.createMyGameShortcut(getActivity());
					if (shortcutCreated) {
						BrivoViaClientApplication.getInstance().showToast("桌面我的游戏创建成功");
					}
				}
				break;
			case R.id.clear_cache:
				// The deletion runs in clearCacheTask, which reports back with a toast.
				TaskExecutor.execute2(clearCacheTask);
				break;
			case R.id.clear_search_history:
				SearchHistory.getInstance().clearHistory();
				BrivoViaClientApplication.getInstance().showToast("清除搜索历史成功");
				break;
			case R.id.shake_sensor_layout:
				// Each tap opens a new shake-settings dialog.
				ShakeSettingDialog dialog = new ShakeSettingDialog(getActivity(), true);
				dialog.show();
				break;
			case R.id.debug_mode_button:
				openDebugMode();
				break;
			default:
				break;
		}

	}

	/**
	 * Does nothing when no MainActivity instance is available. Otherwise the back stack is cleared
	 * before the debug fragment is added.
	 */
	private void openDebugMode(){
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.clearBackStack();
			activity.addFragment(new DebugFragment());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Fetched on each call; each case below commits on its own.
		final SharedPreferences sharedPreferences = app.getSharedPreferences("BrivoViaClient", 4);
		// Only user taps pass. The programmatic setChecked calls in initViews and the reverts made
		// by handleRootToggle and handleWifiToggle fall through without storing or recording
		// anything.
		if(button.isPressed()) {
			switch (button.getId()) {
			case R.id.tb_prompt_tone:
				sharedPreferences.edit().putBoolean("prefs_key_ring", isChecked).commit();
				if (isChecked) 
					Statistics.recordWithArgs("btn_turnon", new Object []{"gd_sz_tsy"});
				else
					Statistics.recordWithArgs("btn_turnoff", new Object []{"gd_sz_tsy"});
				break;
	
			case R.id.tb_prompt_install:
				sharedPreferences.edit().putBoolean("auto_install", isChecked).commit();
				if (isChecked) 
					Statistics.recordWithArgs("btn_turnon", new Object []{"gd_sz_zdaz"});
				else
					Statistics.recordWithArgs("btn_turnoff", new Object []{"gd_sz_zdaz"});
				break;
			case R.id.tb_root:
				// The helper stores this toggle, and only after its check.
				handleRootToggle(button, isChecked);
				break;
			case R.id.tb_del_apk_file:
				sharedPreferences.edit().putBoolean("auto_delete_apk_file", isChecked).commit();
				if (isChecked) 
					Statistics.recordWithArgs("btn_turnon", new Object []{"gd_sz_zdscazb"});
				else
					Statistics.recordWithArgs("btn_turnoff", new Object []{"gd_sz_zdscazb"});
				break;
			case R.id.tb_wifi_download:
				handleWifiToggle(button, isChecked);
				break;
			// The only toggle here that records no statistics event.
			case R.id.tb_del_data:
				sharedPreferences.edit().putBoolean("pref_uninstall_auto_delete_pkg", isChecked).commit();
				break;
				
				
			case R.id.tb_notice:{
				sharedPreferences.edit().putBoolean("pref_receive_notifications", isChecked).commit();
				if(isChecked){
					Statistics.recordWithArgs("btn_turnon","gd_sz_tzlxx");
				}else{
					Statistics.recordWithArgs("btn_turnoff","gd_sz_tzlxx");
				}
				// Other listeners learn of the change through the message pump, after the value is
				// committed.
				MessagePump.getInstance().post(Message.Type.SETTING_CONFIG_NOTIFICATIONS_RECEIVE,null, 2);
				
				break;
			}
			case R.id.tb_book_news:
				sharedPreferences.edit().putBoolean("pref_book_news", isChecked).commit();
				if(isChecked){
					Statistics.recordWithArgs("btn_turnon","gd_sz_gnews");
				}else{
					Statistics.recordWithArgs("btn_turnoff","gd_sz_gnews");
				}
				break;
			case R.id.tb_screen_shot:{
				// Kept through SettingHelper, as in initViews, so the state is read back from
				// there.
				SettingHelper.setBoolean("pref_screen_shot", isChecked);
				if(isChecked){
					Statistics.recordWithArgs("btn_turnon","shake_screen_shot");
				}else{
					Statistics.recordWithArgs("btn_turnoff","shake_screen_shot");
				}
			}
				break;
			
			default:
				break;
			}
		}
	}

	/**
	 * Turning on does not write at once. The job given to TaskExecutor stores true and records "y"
	 * only if RootChecker reports root access. Otherwise it records "n" and posts a callback that
	 * unchecks the button and shows a toast. Turning off stores false at once.
	 */
	private void handleRootToggle(final CompoundButton button,
			boolean isChecked) {
		if(isChecked){
			TaskExecutor.execute2(new Runnable(){
				@Override
				public void run() {
					if (RootChecker.hasRootAccess()){
						app.getSharedPreferences("BrivoViaClient", 4)
								.edit().putBoolean("silent_install", true)
								.commit();
						Statistics.recordWithArgs("btn_turnon",
								"gd_sz_jmaz", "y");
					} else {
						app.addInitCallback(new Task() {
							@Override
							public void execute() {
								button.setChecked(false);
								app.showToast("手机未获得root权限");
							}
						});
						Statistics.recordWithArgs("btn_turnon",
								"gd_sz_jmaz", "n");
					}					
				}
			});
			
		}else{
			app.getSharedPreferences("BrivoViaClient", 4)
					.edit().putBoolean("silent_install", false).commit();
			
			Statistics.recordWithArgs("btn_turnoff", new Object[]{"gd_sz_jmaz"});
		}
	}

	private void handleWifiToggle(final CompoundButton button,
			boolean isChecked) {
		// Turning on stores the value at once. Turning off only asks: the value stays true until
		// Confirm, and Cancel checks the button again.
		if(isChecked){
			app.getSharedPreferences("BrivoViaClient", 4)
					.edit().putBoolean("none_wifi_alert", isChecked)
					.commit();
			Statistics.recordWithArgs("btn_turnon",new Object[]{"gd_sz_fwf"});
		} else {
			// 显示确认对话框
			MessageBoxDialog dlg = new MessageBoxDialog(getActivity());
			dlg.setTitleText("关闭仅WIFI时下载");
			dlg.setContentText("允许在任何网络下载游戏将耗费较多流量，是否关闭？");
			dlg.setCallback(new MessageBoxDialog.MessageBoxCallback() {
				@Override
				public void onConfirm(MessageBoxDialog dialog) {
					app.getSharedPreferences("BrivoViaClient", 4)
							.edit().putBoolean("none_wifi_alert", false)
							.commit();
					Statistics.recordWithArgs("btn_turnoff", new Object[]{"gd_sz_fwf"});
					dialog.dismiss();
				}

				@Override
				public void onCancel(MessageBoxDialog dialog) {
					dialog.dismiss();
					button.setChecked(true);
				}
			});
			dlg.showDialog(true);
			// Made non-cancelable after showing, so a choice between Confirm and Cancel decides
			// the toggle.
			dlg.setCancelable(false);
		}
	}

	// 点击屏幕显示方向选项时显示的对话框
	private void showOrientationDialog() {
		// The current choice is preselected.
		int orientationIndex = getOrientationIndex();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("屏幕显示方向")
				.setSingleChoiceItems(screenOrientations, orientationIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The chosen index is stored, broadcast and shown in the row, and
								// then the list closes.
								SettingHelper.setInt("pref_screen_orientation", which);
								applyOrientation(which);
								orientationText.setText(screenOrientations[which]);
								dialog.dismiss();
							}
						}).create();
		dialog.show();
		// The width is set after show(), when the dialog's window is in use; the height wraps the
		// list.
		float width = getResources().getDimension(R.dimen.screen_orientation_dialog_width);
		dialog.getWindow().setLayout((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Portrait maps to 1, behind-system to 2, and any other stored value to 0, the landscape
	 * entry.
	 */
	private int getOrientationIndex() {
		int i = 0;
		switch (SettingHelper.getScreenOrientation()) {
		case SCREEN_ORIENTATION_PORTRAIT:
			i = 1;
			break;
		case SCREEN_ORIENTATION_BEHIND_SYSTEM:
			i = 2;
			break;
		default:
			break;
		}
		return i;
	}


	/**
	 * The message carries the host activity's simple class name. An index outside 0 to 2 posts
	 * nothing.
	 */
	private void applyOrientation(int which) {
		Activity activity = this.getActivity();
		MessagePump messagePump = MessagePump.getInstance();
		if (which == 0) {
			messagePump.post(Message.Type.SCREEN_ORIENTATION_LANDSCAPE, activity.getClass().getSimpleName());
		} else if (which == 1) {
			messagePump.post(Message.Type.SCREEN_ORIENTATION_PORTRAIT, activity.getClass().getSimpleName());
		} else if (which == 2) {
			messagePump.post(Message.Type.SCREEN_ORIENTATION_BEHIND, activity.getClass().getSimpleName());
		}
	}

	/**
	 * Runs clearCache wherever TaskExecutor places it and captures the result in a final local.
	 * The toast is then posted back through addInitCallback.
	 */
	private Runnable clearCacheTask = new Runnable() {
		@Override
		public void run() {
			final boolean cleared = clearCache();
			app.addInitCallback(new Task() {

				@Override
				public void execute() {
					app.showToast(cleared ? "清除缓存成功" : "清除缓存失败");
				}
				
			});
		}
	};

}
