/*
 * Static accessors for the app's shared preferences file, plus the screen-orientation setting
 * derived from it. getScreenOrientation reads an integer preference and maps it to the enum, and
 * getScreenOrientationLabel turns that enum into a fixed statistics label string. Every getter and
 * setter opens the same file through the application singleton, so they work only once that
 * instance exists.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.util.ViewUtil;

public class SettingHelper {
	public enum ScreenOrientation {
		SCREEN_ORIENTATION_LANDSCAPE, SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_BEHIND_SYSTEM
	};
	
	/**
	 * When the preference is unset, tablets as judged by ViewUtil.isTablet2 default to 0 and other
	 * devices to 2, so a phone with no saved value maps to SCREEN_ORIENTATION_BEHIND_SYSTEM.
	 */
	public static SettingHelper.ScreenOrientation getScreenOrientation() {
		// 0: 横屏, 1: 竖屏, 其他: 跟随系统
		int orientationSetting = SettingHelper.getInt(
				"pref_screen_orientation",
				ViewUtil.isTablet2(BrivoViaClientApplication.getInstance()) ? 0
						: 2);
		if (orientationSetting == 0) {
			return SettingHelper.ScreenOrientation.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (orientationSetting == 1) {
			return SettingHelper.ScreenOrientation.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			return SettingHelper.ScreenOrientation.SCREEN_ORIENTATION_BEHIND_SYSTEM;
		}
	}
	
	/**
	 * The switch covers all three enum values, so the empty initial label is returned only if a
	 * new enum value is added.
	 */
	public static String getScreenOrientationLabel() {
		SettingHelper.ScreenOrientation orientation = getScreenOrientation();
		String label = "";
		switch (orientation) {
		case SCREEN_ORIENTATION_PORTRAIT:
			label = "btn_portrait`gd_sz_display``";
			break;

		case SCREEN_ORIENTATION_LANDSCAPE:
			label = "btn_landscape`gd_sz_display``";
			break;

		case SCREEN_ORIENTATION_BEHIND_SYSTEM:
			label = "btn_behind`gd_sz_display``";
			break;
		}
		
		return label;
	}
	
	
	public static void setBoolean(String key, boolean value) {
		// All accessors share the "BrivoViaClient" file in multi-process mode, so other processes
		// see the values.
		SharedPreferences sharedPreferences = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		// commit writes synchronously, and its success result is ignored.
		sharedPreferences.edit().putBoolean(key, value).commit();
	}
	
	public static boolean getBoolean(String key, boolean defValue) {
		SharedPreferences sharedPreferences = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getBoolean(key, defValue);
	}
	
	public static int getInt(String key, int defValue) {
		SharedPreferences sharedPreferences = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		SharedPreferences sharedPreferences = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putInt(key, value).commit();
	}
	
	/**
	 * Returns true only when the key was actually stored, which lets callers tell an explicit
	 * value from a getter's default.
	 */
	public static boolean hasPreference(String key) {
		SharedPreferences sharedPreferences = BrivoViaClientApplication.getInstance().getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
		return sharedPreferences.contains(key);
	}
}
