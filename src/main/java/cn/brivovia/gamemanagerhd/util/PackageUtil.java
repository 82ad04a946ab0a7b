package cn.brivovia.gamemanagerhd.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.List;

/**
 * PackageManager helpers: this app's version, other packages' info, labels and icons, and the
 * package in the foreground.
 */
public class PackageUtil {

	/**
	 * The installed package, or null when it is not installed.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		// Any failure, not just an unknown package, reads as not installed.
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		// Empty rather than null, so callers can concatenate it.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * The version the web pages read as "apkversion".
	 */
	public static String getApkVersion(Context context) {
		return getVersionName(context);
	}

	/**
	 * Appended to preference keys that must change with each installed version.
	 */
	public static String getPackageSuffix(Context context) {
		// A new versionCode gives new keys, so values stored by the previous version are not read.
		return String.valueOf(getVersionCode(context));
	}

	/**
	 * The start of BrivoViaClientApplication.deviceInfo: the device model and this app's version.
	 */
	public static String getInfoPrefix(Context context) {
		// Joined with no separator.
		return Build.MODEL + getVersionName(context);
	}

	/**
	 * The device class code the statistics use: "0" for a tablet, "1" otherwise (as the model
	 * report of AppListManager.ModelReporter).
	 */
	public static String getDeviceCode(Context context) {
		return ViewUtil.isTablet2(context) ? "0" : "1";
	}

	public static String getAppLabel(PackageManager pm, ApplicationInfo info) {
		return pm.getApplicationLabel(info).toString();
	}

	public static String loadLabel(PackageManager pm, ApplicationInfo info) {
		return getAppLabel(pm, info);
	}

	public static String getApplicationLabel(PackageManager pm, ApplicationInfo info) {
		return getAppLabel(pm, info);
	}

	/**
	 * The app's icon as a BitmapDrawable, which callers take it for (the share picture); icons of
	 * other kinds, such as adaptive icons, are drawn into one.
	 */
	public static Drawable getAppIcon(PackageManager pm, ApplicationInfo info) {
		Drawable icon = pm.getApplicationIcon(info);
		if (icon instanceof BitmapDrawable) {
			return icon;
		}
		// The intrinsic size is -1 for drawables without one, and a bitmap needs at least 1 x 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		// Drawables draw into their bounds, so without this nothing is drawn.
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		// Built with the system resources, whose density sets the drawable's reported size.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	public static Drawable loadIcon(PackageManager pm, ApplicationInfo info) {
		return getAppIcon(pm, info);
	}

	/**
	 * The icon of an installed package, or null.
	 */
	public static Drawable getPackageDrawable(PackageManager pm, String packageName) {
		try {
			return pm.getApplicationIcon(packageName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The package of the activity on top of the running task, or null.
	 */
	public static String getForegroundPackage(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Since Android 5.0 this lists only the caller's own tasks and possibly home, so other
			// apps are mostly not seen.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				return tasks.get(0).topActivity.getPackageName();
			}
		} catch (Exception e) {
			// Failures are logged and give null.
			e.printStackTrace();
		}
		return null;
	}
}
