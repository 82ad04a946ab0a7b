package cn.brivovia.gamemanagerhd.util;

import cn.brivovia.gamemanagerhd.cache2.ResultCallback;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.share.screenshot.util.RootShell;

import java.io.File;

/**
 * Device-side install steps for a downloaded game: unpacking its data package and the silent
 * (root) install of its APK.
 */
public class DeviceHelper {

	/**
	 * Unpacks the data package record's file (appDestPath) into destDir on a worker thread,
	 * reporting to the listener.
	 */
	public void extract(final DownloadRecord record, final File destDir, final ExtractListener listener) {
		// Runs off the calling thread, so unzipFile, and any listener calls it makes, run on the
		// worker thread.
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				CommonUtil.unzipFile(record.appDestPath, destDir, listener);
			}
		});
	}

	/**
	 * Installs the record's APK silently with "pm install -r" through su, on a worker thread. The
	 * callback gets Boolean.TRUE when it installed, Boolean.FALSE when root is not granted or the
	 * install failed, so the caller falls back to the system installer.
	 */
	public void installSilently(final DownloadRecord record, final ResultCallback callback) {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				boolean installed = false;
				// su is not run at all when the file is missing.
				if (record.appDestPath != null && new File(record.appDestPath).isFile() && RootChecker.hasRoot()) {
					// Single-quoted for the shell, each quote closed, escaped and reopened: a'b
					// becomes 'a'\''b'.
					String path = "'" + record.appDestPath.replace("'", "'\\''") + "'";
					installed = RootShell.runRootCommandAndCheckExit("pm install -r " + path);
				}
				// Called from the worker thread.
				callback.onResult(Boolean.valueOf(installed));
			}
		});
	}
}
