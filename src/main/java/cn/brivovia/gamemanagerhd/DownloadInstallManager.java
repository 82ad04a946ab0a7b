/*
 * Handles installing, data-package extraction and deletion for downloaded game records, driven by
 * messages from MessagePump. An INSTALL_APP message enters installApp, which either installs the
 * APK at once or first extracts a matching data-package record into a directory. The install then
 * takes a silent path or an installer path, chosen by the silent_install preference. Record states
 * are written to DaoManager and mirrored to the UI by posted messages, mostly only while
 * MainActivity.appRunning is set. The preference pref_extracted_data_package_<pkg> links
 * extraction with later installs and deletions.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.cache2.ResultCallback;
import cn.brivovia.gamemanagerhd.database.DaoManager;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.Triple;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.pojo.InstalledGameRecord;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.ExtractListener;
import cn.brivovia.gamemanagerhd.util.FileUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.gamemanagerhd.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every message it registers for in the constructor is dispatched in onReceiveMessage, so a new
 * type needs both a listener registration and a switch case.
 */
public class DownloadInstallManager implements MessageReceiver {

	private BrivoViaClientApplication application;
	private DaoManager downloadStore;
	private CustomNotification notificationManager;
	private MessagePump messageCenter;

	/**
	 * Registers this instance with the MessagePump singleton while the constructor runs, so
	 * messages can arrive as soon as it returns.
	 */
	public DownloadInstallManager(BrivoViaClientApplication application) {
		this.application = application;
		this.downloadStore = application.getDbManager();
		this.notificationManager = new CustomNotification();
		this.messageCenter = MessagePump.getInstance();

		messageCenter.addListener(
				Message.Type.DELETE_DOWNLOAD_RECORD, this);
		messageCenter.addListener(
				Message.Type.DELETE_DOWNLOAD_RECORDS, this);
		messageCenter.addListener(
				Message.Type.INSTALL_APP, this);
		messageCenter.addListener(
				Message.Type.PACKAGE_INSTALLED, this);
	}

	/**
	 * Passes the whole batch to TaskExecutor.execute2 as one Runnable, deletes each record in list
	 * order, and posts DELETE_DOWNLOAD_RECORD_COMPLETE with the same list only after the loop
	 * ends; an empty list still posts the completion message.
	 */
	private void deleteRecords(final List<DownloadRecord> records) {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < records.size(); i++) {
					deleteRecord(records.get(i));
				}
				messageCenter.post(Message.Type.DELETE_DOWNLOAD_RECORD_COMPLETE,
						records, 3);
			}
		});
	}

	/**
	 * Deletes this record and its files, and removes the data-package record found by the same id
	 * and package. It then reports the new download state and clears the
	 * extracted-data flag.
	 */
	private void deleteRecord(DownloadRecord record) {
		// 重置当前记录
		downloadStore.deleteDownloadRecord(record.gameId, record.pkgName);
		// Removes the APK, its icon and the companion file named by the APK path plus ".cfg".
		CommonUtil.deleteFile(record.appDestPath);
		CommonUtil.deleteFile(record.appIconDestPath);
		CommonUtil.deleteFile(record.appDestPath + ".cfg");

		// 重置其它版本的记录
		DownloadRecord packetRecord = downloadStore.findPacketRecord(
				record.gameId, record.pkgName);
		// A game without a data package has no packet record, so only its own files and row are
		// removed.
		if (packetRecord != null) {
			CommonUtil.deleteFile(packetRecord.appDestPath);
			CommonUtil.deleteFile(packetRecord.appDestPath + ".cfg");
			downloadStore.deleteDownloadRecordById(packetRecord.id);
		}

		// Sent after the rows are gone; the state depends only on what is installed and the
		// record's version code.
		notifyDownloadState(record);

		// Clearing this flag makes a later installApp for the same package extract the data
		// package again instead of installing straight away.
		application.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS)
				.edit()
				.remove("pref_extracted_data_package_" + record.pkgName)
				.commit();
	}

	/**
	 * Derives the state text from the installed copy: "0" if the package is not installed, "2" if
	 * the installed versionCode is lower than the record's (installed 10, record 12 gives "2"),
	 * otherwise "1", including equal versions.
	 */
	private void notifyDownloadState(DownloadRecord record) {
		String downloadState = "0";
		InstalledApp installedItem = application.getGameByPackage(record.pkgName);
		if (installedItem != null) {
			downloadState = installedItem.packageInfo.versionCode < record.versionCode ?
					"2" :
					"1";
		}
		Pair2<DownloadRecord, String> pair = new Pair2<DownloadRecord, String>(
				record, downloadState);
		messageCenter.post(Message.Type.DOWNLOAD_STATES_CHANGE,
				pair, 2);
	}

	/**
	 * A null record is ignored. The checks run in order: no data package, or one already
	 * extracted, goes straight to installPackage; a data package whose state is not 3 or missing
	 * external storage stops with a toast when the UI is running; otherwise extraction starts and
	 * the install follows from onSuccess.
	 */
	public void installApp(DownloadRecord appRecord) {
		if (appRecord != null) {
			final String pkgName = appRecord.pkgName;

			DownloadRecord appRecordNew = downloadStore.findPacketRecord(
					appRecord.gameId, appRecord.pkgName);

			if (appRecordNew == null) {
				installPackage(appRecord);
				return;
			}

			boolean extracted = application.getSharedPreferences(
					"BrivoViaClient", Context.MODE_MULTI_PROCESS)
					.getBoolean("pref_extracted_data_package_"
							+ pkgName, false);
			if (extracted) {
				installPackage(appRecord);
				return;
			}

			if (appRecordNew.state != 3) {
				if (MainActivity.appRunning) {
					application.showToast("请下载完\"" + appRecordNew.appName + "\"之后再尝试安装.");
				}
				return;
			}

			if (!CommonUtil.isExternalStorageMounted()) {
				if (MainActivity.appRunning) {
					application.showToast("此游戏包含数据包,数据包需要安装到SD卡,请装入SD卡后重试.");
				}
				return;
			}

			extractDataPackage(appRecord, appRecordNew);
		}
	}

	private void extractDataPackage(final DownloadRecord appRecord, final DownloadRecord appRecordNew) {
		// The same id formula is used for every notification of this game, so extraction, install
		// and cancel calls replace or remove one shared notification.
		int notifyId = CommonUtil.prefixWithNumber(appRecord.gameId, appRecord.pkgName).hashCode();
		// The data-package record's versionUpdateDesc field is used as the target directory path
		// for extraction.
		File destDir = new File(appRecordNew.versionUpdateDesc);
		// An existing directory is reused; mkdirs is tried only when it is missing, and failure
		// ends here with an error notification and no state change.
		if (!destDir.exists() && !destDir.mkdirs()) {
			// 解压数据包失败
			String tickerText = appRecord.appName + " 解压数据包失败";
			String info = appRecordNew.versionUpdateDesc + " 不存在";
			showNotification(notifyId, android.R.drawable.stat_notify_error, tickerText, appRecord.appName, info);
			return;
		}

		if (MainActivity.appRunning) {
			messageCenter.post(Message.Type.PACKAGE_START_EXTRACTING_DATA_PACKAGE,
					appRecord, 3);
		}

		// Sets the app record to state 6 before extraction starts; onFailure sets it back to 3,
		// while onSuccess hands over to installPackage.
		downloadStore.updateDownloadProgress(appRecord.gameId, appRecord.pkgName, -1L, -1L,
				6);
		runExtraction(appRecord, appRecordNew, destDir, notifyId);
	}

	private void runExtraction(final DownloadRecord appRecord, final DownloadRecord appRecordNew,
							   File destDir, final int notifyId) {
		// Listener passed to the device helper's extract call. It keeps one notification info
		// object and one Pair2, refilling both on each callback instead of allocating new ones.
		ExtractListener listener = new ExtractListener() {
			private CustomNotification.NotificationInfo info;
			private int lastProgress = -1;
			private Pair2<DownloadRecord, Integer> pairState = new Pair2<DownloadRecord, Integer>();

			// Overwrites every field of the kept info object; autoCancle true sets only
			// autoCancle, false sets only ongoing, and neither flag is ever cleared.
			private void fillInfo(int notifyId, int iconId, String tickerText,
								  String title, String msg, String info, int maxProgress, int progress,
								  boolean indeterminate, boolean autoCancle) {
				if (this.info == null) {
					this.info = new CustomNotification.NotificationInfo();
				}

				this.info.notifId = notifyId;
				this.info.iconId = iconId;
				this.info.tickerText = tickerText;
				this.info.title = title;
				this.info.msg = msg;
				this.info.info = info;
				this.info.progress = progress;
				this.info.maxProgress = maxProgress;
				this.info.indeterminate = indeterminate;

				if (autoCancle) {
					this.info.autoCancle = true;
				} else {
					this.info.ongoing = true;
				}
			}

			@Override
			public void onStart() {
				String tickerText = "开始解压数据包";
				String title = appRecord.appName;
				String info = "解压中";

				fillInfo(notifyId, android.R.drawable.stat_sys_download, tickerText,
						title, info, "", 100, 0, true, true);
				notificationManager.showUpdatable(this.info, null);
			}

			@Override
			public void onProgress(int progress) {
				// lastProgress starts at -1, so the first report, even 0, is always shown, and
				// repeated equal values post no message and no notification update.
				if (lastProgress != progress) {
					lastProgress = progress;
					if (MainActivity.appRunning) {
						// The same pairState instance is refilled and posted for each new
						// percentage.
						pairState.first = appRecord;
						pairState.second = progress;
						messageCenter.post(
								Message.Type.PACKAGE_EXTRACTING_DATA_PACKAGE,
								pairState, 1);
					}

					String tickerText = appRecord.appName + " 正在解压数据包";
					String title = appRecord.appName;
					String info = "正在解压数据包";
					fillInfo(notifyId, android.R.drawable.stat_sys_download,
							tickerText, title, info, progress + "%", 100, progress, false, true);
					notificationManager.showUpdatable(this.info, null);
				}
			}

			@Override
			public void onSuccess() {
				// Removes the progress notification before the install path posts its own.
				DownloadInstallManager.this.application.getNotificationManager().cancel(
						notifyId);

				// Marks the data package as extracted, so a retried installApp skips straight to
				// installPackage.
				application
						.getSharedPreferences("BrivoViaClient",
								Context.MODE_MULTI_PROCESS)
						.edit()
						.putBoolean("pref_extracted_data_package_"
								+ appRecord.pkgName, true).commit();
				DemoStatistics.recordWithArgs(
						"installdpsuccess",
						appRecordNew.gameId, appRecordNew.id);

				// The checksum of the data-package file is computed before installPackage and
				// stored in the InstalledGameRecord, along with the extraction directory and file
				// length.
				String sign = FileUtil.computeChecksum(appRecordNew.appDestPath);
				installPackage(appRecord);

				InstalledGameRecord igr = new InstalledGameRecord(
						appRecordNew.id, appRecordNew.gameId, appRecordNew.pkgName,
						appRecordNew.appName, sign, appRecordNew.versionUpdateDesc,
						appRecordNew.appIconUrl, appRecordNew.fileLength);

				application.getDbManager().saveInstalledGame(igr);
			}

			@Override
			public void onFailure() {
				String info = null;
				// Chooses the low-space text when the first value of the returned pair plus 100 *
				// 1024 exceeds the second; a null pair gives the plain failure text.
				Pair2<Long, Long> storage = CommonUtil.getExternalStorageSpace();
				if (storage != null
						&& storage.first + 100 * 1024 > storage.second) {
					info = "存储卡空间不足, 解压数据包失败";
				} else {
					info = "解压数据包失败";
				}

				String tickerText = appRecord.appName + " 解压数据包失败";
				String title = appRecord.appName;

				fillInfo(notifyId, android.R.drawable.stat_notify_sync, tickerText, title,
						info, "", 0, 0, false, true);
				notificationManager.showUpdatable(this.info, null);

				if (MainActivity.appRunning) {
					messageCenter.post(
							Message.Type.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE,
							appRecord, 1);
				}
				// Returns the app record to state 3 so the user can retry.
				downloadStore.updateDownloadProgress(appRecord.gameId, appRecord.pkgName,
						-1L, -1L,
						3);
			}
		};

		application.getDeviceHelper().extract(appRecordNew, destDir, listener);
	}

	/**
	 * Shorthand for a finished, auto-cancelling notification with no progress bar and an empty
	 * info line.
	 */
	private void showNotification(int notifId, int iconId, String tickText, String title, String info) {
		postNotification(notifId, iconId, tickText, title, info, "", 0, false, true);
	}

	/**
	 * Builds a fresh NotificationInfo on every call with the maximum fixed at 100, unlike the
	 * listener, which reuses one object.
	 */
	private void postNotification(int notifId, int iconId, String tickText,
								  String title, String msg, String info, int progress,
								  boolean indeterminate, boolean autoCancle) {
		int maxProgress = 100;
		CustomNotification.NotificationInfo ni = new CustomNotification.NotificationInfo();
		ni.notifId = notifId;
		ni.iconId = iconId;
		ni.tickerText = tickText;
		ni.title = title;
		ni.msg = msg;
		ni.info = info;
		ni.progress = progress;
		ni.maxProgress = maxProgress;
		ni.indeterminate = indeterminate;

		if (autoCancle) {
			ni.autoCancle = true;
		} else {
			ni.ongoing = true;
		}
		notificationManager.show(ni);
	}

	/**
	 * Queues the removal of the package from the package DAO first, then reads silent_install,
	 * which defaults to false when never set.
	 */
	private void installPackage(final DownloadRecord appRecordNew) {
		refreshInstalledPackages(appRecordNew);

		boolean silentInstall = application.getSharedPreferences(
				"BrivoViaClient", Context.MODE_MULTI_PROCESS)
				.getBoolean("silent_install", false);

		if (silentInstall) {
			silentInstall(appRecordNew);
		} else {
			finishInstallAttempt(appRecordNew, true, false);
		}
	}

	/**
	 * A package that is not installed goes straight to beginInstall. For an installed one, the
	 * signature comparison runs in a Runnable handed to TaskExecutor.execute2 before any install.
	 */
	private void silentInstall(final DownloadRecord appRecord) {
		final InstalledApp installedItem = application.getGameByPackage(appRecord.pkgName);

		if (installedItem == null) {
			beginInstall(appRecord);
			return;
		}

		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				if (MainActivity.appRunning) {
					messageCenter.post(Message.Type.PACKAGE_START_SILENT_INSTALL,
							appRecord, 1);
				}

				int notifyId = CommonUtil.prefixWithNumber(appRecord.gameId, appRecord.pkgName).hashCode();
				String tickerText = appRecord.appName + " 正在检查安装包";
				showNotification(notifyId, android.R.drawable.stat_sys_download_done,
						tickerText, appRecord.appName, "正在检查安装包...");

				Boolean sameSign = isSameFileChecksum(installedItem.packageInfo.applicationInfo.publicSourceDir,
						appRecord.appDestPath);

				// Signatures match, or both are unreadable, so the silent install goes ahead.
				if (sameSign) {
					beginInstall(appRecord);
					return;
				}

				// Mismatched signatures: with the UI running the activity is asked to handle it
				// with useSystemInstaller false; otherwise the notification is removed and the
				// record goes back to state 3 with no install attempted.
				if (MainActivity.appRunning) {
					finishInstallAttempt(appRecord, false, sameSign);
				} else {
					application.getNotificationManager().cancel(
							CommonUtil.prefixWithNumber(appRecord.gameId,
									appRecord.pkgName).hashCode());
					downloadStore.updateDownloadProgress(appRecord.gameId, appRecord.pkgName, -1L,
							-1L, 3);
				}
			}
		});
	}

	private void beginInstall(DownloadRecord appRecord) {
		if (MainActivity.appRunning) {
			messageCenter.post(Message.Type.PACKAGE_START_SILENT_INSTALL, appRecord,
					1);
		}

		// State 5 marks the install as in progress until installSilently's callback resets it to 3.
		downloadStore.updateDownloadProgress(appRecord.gameId, appRecord.pkgName, -1L, -1L,
				5);

		startInstall(appRecord);
	}

	/**
	 * Clears the installing state in the UI, resets the record to state 3 and cancels the shared
	 * notification before handing off to launchInstaller.
	 */
	private void finishInstallAttempt(final DownloadRecord record, boolean useSystemInstaller,
									  boolean upgrade) {
		if (MainActivity.appRunning) {
			messageCenter.post(
					Message.Type.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, record,
					1);
		}

		downloadStore.updateDownloadProgress(record.gameId, record.pkgName, -1L, -1L,
				3);

		// 系统安装程序
		this.application.getNotificationManager().cancel(
				CommonUtil.prefixWithNumber(record.gameId, record.pkgName).hashCode());
		launchInstaller(record, useSystemInstaller, upgrade);
	}

	/**
	 * Removes the package from the DAO fetched with getPkgDao(true), inside a Runnable handed to
	 * TaskExecutor.execute2.
	 */
	private void refreshInstalledPackages(final DownloadRecord appRecordNew) {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				application.getPkgDao(true).removeGame(appRecordNew.pkgName);
			}
		});
	}

	/**
	 * Shows an indeterminate "installing" notification under the shared id, then asks the device
	 * helper to install and waits for its callback.
	 */
	private void startInstall(final DownloadRecord appRecord) {
		final int notifyId = CommonUtil.prefixWithNumber(appRecord.gameId,
				appRecord.pkgName).hashCode();
		String title = appRecord.appName;
		String tickerText = title + " 开始安装";
		String msg = "安装中";
		postNotification(notifyId, android.R.drawable.stat_notify_sync,
				tickerText, title, msg, "", 0, true, true);

		application.getDeviceHelper().installSilently(appRecord, new ResultCallback() {
			// Handles the installSilently result; a false result falls back to the system installer
			// and the record always ends in state 3.
			@Override
			public void onResult(Object result) {
				// A null or non-Boolean result throws inside the try; the exception is printed and
				// the finally block still writes state 3.
				try {
					Boolean install = (Boolean) result;
					if (!install) {
						if (MainActivity.appRunning) {
							messageCenter.post(
									Message.Type.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE,
									appRecord, 1);
						}
						application.getNotificationManager().cancel(
								notifyId);
						launchInstaller(appRecord, true, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					downloadStore.updateDownloadProgress(appRecord.gameId,
							appRecord.pkgName, -1L, -1L, 3);
				}
			}
		});
	}

	/**
	 * With the UI running, the choice is passed to the activity as a Triple of record,
	 * useSystemInstaller and upgrade. Otherwise an installed package is checked by signature first
	 * and the installer is opened only on a match, while a package that is not installed opens it
	 * directly.
	 */
	private void launchInstaller(DownloadRecord record, boolean useSystemInstaller,
								 boolean upgrade) {
		if (MainActivity.appRunning) {
			Triple<DownloadRecord, Boolean, Boolean> triple = new Triple<DownloadRecord, Boolean, Boolean>(
					record, useSystemInstaller, upgrade);
			messageCenter.post(
					Message.Type.USE_SYSTEM_INSTALLER_IN_ACTIVITY,
					triple, 3);
		} else {
			final DownloadRecord appRecord = record;
			final InstalledApp installedItem = application.getGameByPackage(appRecord.pkgName);
			if (installedItem != null) {
				TaskExecutor.execute2(new Runnable() {
					@Override
					public void run() {
						Boolean sameSign = isSameFileChecksum(
								installedItem.packageInfo.applicationInfo.publicSourceDir,
								appRecord.appDestPath);
						if (sameSign) {
							// 启动系统安装调用
							openApkFile(appRecord);
						}
					}
				});
			} else {
				// 启动系统安装调用
				openApkFile(appRecord);
			}
		}
	}

	/**
	 * Compares the APK signatures of both files: true when they are equal and non-null, or when
	 * both reads return null; one null and one non-null gives false.
	 */
	private boolean isSameFileChecksum(String srcFilePath, String dstFilePath) {
		String srcSign = CommonUtil.readApkSignature(srcFilePath);
		String dstSign = CommonUtil.readApkSignature(dstFilePath);
		boolean eq = srcSign != null && srcSign.equals(dstSign);
		return eq || srcSign == null && dstSign == null;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context rather than from an Activity.
	 */
	private void openApkFile(DownloadRecord appRecord) {
		Uri uri = Uri.parse("file://" + appRecord.appDestPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.application.startActivity(intent);
	}

	@Override
	public void onReceiveMessage(Message message) {
		// Casts message.data to the type each message carries; deleteRecord runs directly here,
		// while the list form goes through TaskExecutor.execute2.
		switch(message.type) {
			case INSTALL_APP:
				installApp((DownloadRecord) message.data);
				break;
			case DELETE_DOWNLOAD_RECORD:
				deleteRecord((DownloadRecord) message.data);
				break;
			case DELETE_DOWNLOAD_RECORDS:
				deleteRecords((List<DownloadRecord>) message.data);
				break;
			case PACKAGE_INSTALLED:
				Pair2<DownloadRecord, DownloadRecord> pair2 = (Pair2<DownloadRecord, DownloadRecord>)message.data;
				// Only the second record of the pair is cleaned up; a null pair or a null second
				// does nothing.
				if (pair2 != null
					&& pair2.second != null) {
					afterInstallCleanup(pair2.second);
				}
				break;
		}
	}

	private void afterInstallCleanup(final DownloadRecord record) {
		TaskExecutor.execute2(new Runnable() {
			@Override
			public void run() {
				// auto_delete_apk_file defaults to true, so files are removed after install unless
				// the user turned it off.
				boolean deleteAPK = application.getSharedPreferences(
						"BrivoViaClient", Context.MODE_MULTI_PROCESS)
						.getBoolean("auto_delete_apk_file", true);
				if (record != null && deleteAPK) {
					List<DownloadRecord> records = new ArrayList<DownloadRecord>();
					records.add(record);
					deleteRecords(records);
					// The toast is scheduled through the main handler and reports the freed size
					// in whole megabytes by integer division: a fileLength of 52,428,800 shows 50,
					// and 1,500,000 shows 1.
					application.getMainHandler().schedule(new Task() {
						@Override
						public void execute() {
							if (MainActivity.appRunning) {
								// 安装成功, 释放空间MB
								ToastUtil.show(application, application.getString(R.string.install_succeed),
										"" + record.fileLength / 1024L / 1024L);
							}
						}
					});
					DemoStatistics.recordWithArgs(
							"btn_deleteapk", "wdyx_qbyx_pp",
							record.gameId);
				}

				// Recorded whether or not the files were deleted; the installed-game updater is
				// refreshed only while the UI is running.
				DemoStatistics.recordWithArgs(
						"installsuccess", record.gameId);
				if (MainActivity.appRunning) {
					application.getInstalledGameUpdater().execute();
				}
			}
		});
	}

}
