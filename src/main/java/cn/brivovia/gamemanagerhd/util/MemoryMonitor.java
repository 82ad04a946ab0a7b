package cn.brivovia.gamemanagerhd.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Free memory of the device, and freeing it by ending other apps' background processes.
 */
public class MemoryMonitor {
	private ActivityManager activityManager;
	private String ownPackage;

	public MemoryMonitor(Context context) {
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ownPackage = context.getPackageName();
	}

	/**
	 * Available memory in MB.
	 */
	public long getAvailableMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		// Bytes to whole MB, rounded down. For example, 1,610,612,736 gives 1536.
		return info.availMem / 1024 / 1024;
	}

	/**
	 * Ends the processes of other apps that are in the background (less important than visible).
	 */
	public void releaseMemory() {
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Larger importance means less important, so only processes below visible are ended.
			if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE || process.pkgList == null) {
				continue;
			}
			for (String pkg : process.pkgList) {
				// This app's own package is skipped even when a process also lists it.
				if (!pkg.equals(ownPackage)) {
					// Needs the KILL_BACKGROUND_PROCESSES permission.
					activityManager.killBackgroundProcesses(pkg);
				}
			}
		}
	}
}
