/*
 * Static helpers that show dialogs around game downloads: reporting a game, confirming deletion of
 * a download record, warning about mobile data, offering quick install, and comparing an APK's
 * signature with the installed copy before starting the system installer. Slow work such as
 * posting a report or reading signatures runs inside TaskExecutor.execute2. Its result is handed
 * back through application.addInitCallback, which dismisses the shared loading dialog and then
 * acts on the result. The static fields each hold one dialog of their kind. submitReport reads
 * reportDialog, so showReportDialog must have run before it.
 */
package cn.brivovia.gamemanagerhd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.ui.ReportDialog;
import cn.brivovia.gamemanagerhd.ui.SpinningDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 下载对话框
 */
public class DownloadDialogs {

	/**
	 * Created lazily by showLoadingDialog and set to null by dismissLoadingDialog, so the next
	 * show builds a new dialog for the activity passed at that time.
	 */
	private static SpinningDialog loadingDialog;
	/**
	 * Replaced on every showReportDialog call. The click handler, submitReport and the background
	 * result all act on whichever dialog is current.
	 */
	private static ReportDialog reportDialog;

	/**
	 * 显示举报游戏对话框
	 */
	public static void showReportDialogFromJson(final Activity activity,
			JSONObject json) {
		if (json != null) {
			try {
				// The fields must be nested under a "jsonObj" object. Any missing key throws, the
				// exception is printed, and no dialog appears.
				JSONObject jsonObj = json.getJSONObject("jsonObj");
				String gameId = jsonObj.getString("gameid");
				String gameName = jsonObj.getString("gamename");
				String gameVersionLabel = jsonObj.getString("gameversion");
				showReportDialog(activity, gameId, gameName, gameVersionLabel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示举报游戏对话框
	 */
	public static void showReportDialog(final Activity activity,
			final String gameId, final String gameName,
			final String gameVersionLabel) {
		reportDialog = new ReportDialog(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Button 01 only closes the dialog. Button 02 submits after its checks pass.
				switch (v.getId()) {
				case R.id.reportButton01:
					reportDialog.resetAndDismiss();
					break;
				case R.id.reportButton02:
					BrivoViaClientApplication application = (BrivoViaClientApplication) activity
							.getApplication();
					// The checks run in order: no network first, then no reason selected (an empty
					// string). Only after both pass is the report submitted.
					if (application.getNetworkState() == NetworkState.UNAVAILABLE) {
						application.showToast("网络已断开,反馈提交失败");
					} else if ("".equals(reportDialog.getSelectedReasons())) {
						application.showToast("请选择举报内容!");
					} else {
						submitReport(activity, gameId, gameName,
								gameVersionLabel);
					}
					break;
				}
			}
		});
		reportDialog.showDialog();
	}

	public static void submitReport(final Activity activity,
			final String gameId, final String gameName,
			final String gameVersionLabel) {
		BrivoViaClientApplication application = (BrivoViaClientApplication) activity
				.getApplication();
		// The loading dialog is shown before the background post, and the callback in sendReport
		// dismisses it.
		showLoadingDialog(activity, "正在提交举报中...");
		// The reasons are read here on the caller's thread, before the work moves to the
		// background.
		sendReport(application, gameId, gameName, gameVersionLabel,
				reportDialog.getSelectedReasons());
	}

	/**
	 * 发送举报
	 */
	private static void sendReport(final BrivoViaClientApplication application,
			final String gameId, final String gameName,
			final String gameVersionLabel, final String reportReasons) {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				// The result is captured in a final local so the callback below can read it.
				final boolean success = postReport(
						application.getApplicationContext(), gameId, gameName,
						gameVersionLabel, reportReasons);
				// Dialog and toast updates go through addInitCallback instead of running inside
				// this background runnable.
				application.addInitCallback(new Task() {
					@Override
					public void execute() {
						dismissLoadingDialog();
						reportDialog.resetAndDismiss();
						if (success) {
							application.showToast("感谢你的参与!");
						} else {
							application.showToast("举报失败");
						}
					}
				});
			}
		});
	}

	private static boolean postReport(Context context, String gameId,
			String gameName, String gameVersionLabel, String reason) {
		try {
			JSONObject json = BrivoViaApi.reportGame(context, gameId, gameName,
					gameVersionLabel, reason);
			// Only a status string of "000000" counts as success. A null response, any other
			// status or an exception gives false.
			if (json != null && "000000".equals(json.getString("status"))) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void showLoadingDialog(Activity activity, String msg) {
		// An existing dialog is reused even if it was built for another activity; only its message
		// changes.
		if (loadingDialog == null) {
			loadingDialog = new SpinningDialog(activity);
		}
		loadingDialog.setMessage(msg);
		// Exceptions from show are printed and ignored, so callers carry on as if the dialog were
		// visible.
		try {
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismissIfShowing();
		}
		// The field is cleared whether or not the dialog was showing, so the next
		// showLoadingDialog creates a fresh one.
		loadingDialog = null;
	}

	public static void uninstallPackage(Activity activity, String packageName) {
		// A "package:<name>" URI with ACTION_DELETE asks the system uninstaller to remove that
		// package.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts(
				"package", packageName, null));
		activity.startActivity(intent);
	}

	/**
	 * 比较安装包的签名是否一致后安装
	 * 
	 * @param activity
	 * @param record
	 * @param signatureCompare
	 *            是否比较签名
	 * @param enableInstall
	 *            不比较签名时,是否允许安装
	 */
	public static void checkAndInstall(final Activity activity,
			final DownloadRecord record, final boolean signatureCompare,
			final boolean enableInstall) {
		final BrivoViaClientApplication application = (BrivoViaClientApplication) activity
				.getApplication();
		final InstalledApp installedApp = application
				.getGameByPackage(record.pkgName);
		boolean fileExists = NativeUtil.fileExists(record.appDestPath);
		// Nothing happens when the downloaded file is missing.
		if (!fileExists) {
			return;
		}
		// With no installed copy, the APK is installed at once, with no signature check and no
		// loading dialog.
		if (installedApp == null) {
			installApkFile(activity, record);
			return;
		}
		showLoadingDialog(activity, "正在检查安装包,请稍候...");
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				// Without signature comparison, enableInstall alone decides.
				boolean installEnabled = enableInstall;
				if (signatureCompare) {
					String installedApkSig = CommonUtil
							.readApkSignature(installedApp.packageInfo.applicationInfo.publicSourceDir);
					String remoteApkSig = CommonUtil
							.readApkSignature(record.appDestPath);
					// If the installed signature is readable, installing requires equal
					// signatures. If both are unreadable, installing is allowed. If only the
					// installed one is unreadable, it is refused. For example, an installed null
					// with a readable download leads to the conflict dialog.
					if (installedApkSig != null) {
						installEnabled = installedApkSig.equals(remoteApkSig);
					} else if (installedApkSig == null && remoteApkSig == null) {
						installEnabled = true;
					} else {
						installEnabled = false;
					}
				}
				final boolean signatureMatchFinal = installEnabled;
				application.addInitCallback(new Task() {
					@Override
					public void execute() {
						dismissLoadingDialog();
						// A refusal shows a dialog whose confirm button starts uninstalling the
						// existing package.
						if (!signatureMatchFinal) {
							showSignatureConflictDialog(activity,
									record.pkgName);
						} else {
							installApkFile(activity, record);
						}
					}
				});
			}
		});
	}

	private static void showSignatureConflictDialog(final Activity activity, final String pkgName) {
		MessageBoxDialog dialog = new MessageBoxDialog(activity);
		dialog.setTitleText("版本升级").setCancelText("取消").setConfirmText("确定")
				.setContentText("当前安装包与现有安装包签名冲突,请卸载现有安装包后再安装.")
				.setCallback(new MessageBoxDialog.MessageBoxCallback() {
					@Override
					public void onCancel(MessageBoxDialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onConfirm(MessageBoxDialog dialog) {
						uninstallPackage(activity, pkgName);
						dialog.dismiss();
					}
				});
		dialog.showDialog(true);
	}

	private static void installApkFile(Activity activity,
			final DownloadRecord record) {
		Uri uri = Uri.parse("file://" + record.appDestPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static void confirmDeleteRecord(final Activity activity,
			final DownloadRecord record) {
		if (record == null) {
			return;
		}
		final BrivoViaClientApplication application = (BrivoViaClientApplication) activity
				.getApplication();
		final MessagePump messagePump = application.getMessageCenter();
		MessageBoxDialog dialog = new MessageBoxDialog(activity);
		dialog.setTitleText("删除").setCancelText("取消").setConfirmText("确认");
		// A record in state 3 gets wording that names the app's package. Every other state is
		// asked about as a download task.
		if (record.state == 3) {
			dialog.setContentText("确定删除" + record.appName + "安装包?");
		} else {
			dialog.setContentText("确定删除该下载任务?");
		}
		dialog.setCallback(new MessageBoxDialog.MessageBoxCallback() {

			@Override
			public void onCancel(MessageBoxDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onConfirm(MessageBoxDialog dialog) {
				// Only the statistics event name depends on state 3; the deletion below is the
				// same for every state.
				if (record.state == 3) {
					Statistics.recordWithArgs("btn_deleteapk", "wdyx_qbyx_pp",
							record.id);
				} else {
					Statistics.recordWithArgs("btn_delete", "wdyx_qbyx_pp",
							record.id);
				}
				// Any running download is cancelled first, then a one-element list is posted to
				// the message pump as DELETE_DOWNLOAD_RECORDS.
				DownloadServiceHelper.cancelDownloadTask(record);
				List<DownloadRecord> records = new ArrayList<DownloadRecord>(1);
				records.add(record);
				messagePump.post(Message.Type.DELETE_DOWNLOAD_RECORDS, records,
						1);
				dialog.dismiss();
			}
		});
		dialog.showDialog(true);
	}

	/**
	 * 显示流量警告
	 * 
	 * @param activity
	 * @param totalBytes
	 * @param callback
	 */
	public static void showMobileDataWarning(Activity activity,
			long totalBytes, MessageBoxDialog.MessageBoxCallback callback) {
		MessageBoxDialog dialog = new MessageBoxDialog(activity);
		dialog.setTitleText("信息").setCancelText("取消").setConfirmText("确认")
				.setCallback(callback);
		// The size goes into the text only when it is known (positive); otherwise a shorter
		// question is shown.
		if (totalBytes > 0) {
			dialog.setContentText("您当前处于非WiFi网络环境, 请求下载文件"
					+ CommonUtil.formatFileSize(totalBytes) + ", 继续下载吗?");
		} else {
			dialog.setContentText("您当前处于非WiFi网络环境, 继续下载吗?");
		}
		dialog.showDialog(true);
	}

	/**
	 * 显示快速安装对话框
	 * 
	 * @param activity
	 * @param callback
	 */
	public static void showQuickInstallDialog(Activity activity,
			MessageBoxDialog.MessageBoxCallback callback) {
		MessageBoxDialog dialog = new MessageBoxDialog(activity);
		dialog.setTitleText("快速安装").setContentText("您已有Root权限，建议开启下载后一键安装，无需确认更快捷")
				.setCancelText("取消").setConfirmText("开启").setCallback(callback);
		dialog.showDialog(true);
	}
}
