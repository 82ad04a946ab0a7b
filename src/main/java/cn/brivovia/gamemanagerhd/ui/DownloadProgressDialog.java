package cn.brivovia.gamemanagerhd.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress bar dialog of the client upgrade's download: the system ProgressDialog in its
 * horizontal style, 0 to 100, with the progress text that the download task gives it as its only
 * text.
 */
public class DownloadProgressDialog extends ProgressDialog {

	public DownloadProgressDialog(Activity activity) {
		super(activity);
		setProgressStyle(STYLE_HORIZONTAL);
		// Progress is a percentage.
		setMax(100);
		setTitle("正在下载更新");
		// Null formats hide the count and percent under the bar, leaving the message as the only
		// text.
		setProgressNumberFormat(null);
		setProgressPercentFormat(null);
		// A message set before the dialog shows keeps the message line in its layout.
		setMessage("0%");
	}

	public void setProgressText(String text) {
		setMessage(text);
	}

	public void dismissDialog() {
		// Can be called whether or not the dialog is showing.
		if (isShowing()) {
			dismiss();
		}
	}
}
