package cn.brivovia.gamemanagerhd.util;

import cn.brivovia.gamemanagerhd.share.screenshot.util.RootShell;

import java.io.File;

/**
 * Root detection: whether an su binary is present, and whether su actually grants root.
 */
public class RootChecker {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su" };

	/**
	 * null until the first hasRootAccess() answer.
	 */
	private static volatile Boolean rootAccess;

	/**
	 * Whether the device carries an su binary; su itself is not run.
	 */
	public static boolean isRooted() {
		for (String path : SU_PATHS) {
			// Only presence is checked; the file may not run.
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs a command through su; true only if it ran with root. Blocks while su asks the user, so
	 * call it off the main thread.
	 */
	public static boolean hasRootAccess() {
		// su is only run when a binary is present, so devices without one never wait on it.
		boolean granted = isRooted() && RootShell.runRootCommandAndCheckExit("id");
		rootAccess = granted;
		return granted;
	}

	/**
	 * The last hasRootAccess() answer; asks su only if there is none yet.
	 */
	public static boolean hasRoot() {
		Boolean known = rootAccess;
		// Read once, so the null check and the returned answer are the same value.
		return known != null ? known : hasRootAccess();
	}

	/**
	 * Refreshes the remembered answer on a worker thread.
	 */
	public static void check() {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				hasRootAccess();
			}
		});
	}
}
