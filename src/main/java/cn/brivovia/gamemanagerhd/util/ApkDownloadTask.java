/*
 * Downloads an upgrade APK on a background thread, shows percent progress in a progress dialog,
 * and starts the system installer when the download succeeds and the file carries the same
 * signature as the running app. doInBackground picks a fixed target file under the upgrade
 * directory and stores it in apkFile, which onPostExecute later reads, so installing depends on
 * the background step having run first. Caught exceptions are printed. When the result is false
 * nothing further happens and the dialog is left open.
 */
package cn.brivovia.gamemanagerhd.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import cn.brivovia.gamemanagerhd.network.HttpDownloader;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.ui.DownloadProgressDialog;

import java.io.File;

/**
 * APK下载任务
 */
public class ApkDownloadTask extends AsyncTask<String, Long, Boolean> {
	
	private Activity activity;
	private DownloadProgressDialog listener;
	private File apkFile;
	
	public ApkDownloadTask(Activity activity, DownloadProgressDialog listener) {
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		String apkUrl = params[0];
		Boolean result = false;
		try {
			apkFile = new File(CommonUtil.getUpgradeDir(activity), "_upgrade.apk");
			result = BrivoViaApi.downloadToFile(apkUrl, apkFile, new HttpDownloader.DownloadListener2() {
				@Override
				public void onProgress(long downloadSize, long totalSize) {
					if (totalSize > 0) {
						// Multiplying before dividing keeps integer division from truncating to 0:
						// 3,000 of 12,000 bytes gives 300000 / 12000 = 25.
						publishProgress(downloadSize * 100 / totalSize);
					} else {
						// An unknown or zero total length is reported as 0%.
						publishProgress(0L);
					}
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onError(Exception e) {
				}
			});
			// The signature check runs only after a successful download, and a mismatch turns the
			// result to false so nothing is installed.
			if (result) {
				result = isSignedLikeCurrentApp(apkFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private boolean isSignedLikeCurrentApp(File file) {
		String currentSig = CommonUtil.readApkSignature(activity.getApplicationInfo().publicSourceDir);
		String downloadedSig = CommonUtil.readApkSignature(file.getAbsolutePath());
		// Returns false when the running app's signature can't be read, even if the downloaded
		// file's signature is also unreadable.
		return currentSig != null && currentSig.equals(downloadedSig);
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		updateProgress(values);
	}
	
	protected void updateProgress(Long... values) {
		listener.setProgress(values[0].intValue());
		listener.setProgressText(values[0] + "%");
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadFinished(result);
	}
	
	protected void onDownloadFinished(Boolean result) {
		if (result) {
			listener.dismissDialog();
			activity.finish();
			installApk(apkFile);
		}
	}
	
	private void installApk(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
    	// NEW_TASK lets the installer activity start in its own task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	activity.startActivity(intent);
	}
}
