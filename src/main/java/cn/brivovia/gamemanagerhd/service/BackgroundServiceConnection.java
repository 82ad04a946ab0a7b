/*
 * Binds the app to BackgroundService through Messengers and relays traffic both ways. After
 * bind(), onServiceConnected hands replyMessenger to the service in a code 1 message.
 * IncomingHandler then turns service codes 20–31 into MessagePump posts, a network dialog, or
 * install and uninstall bookkeeping. sendRemoteMessage maps a Type to codes 3–10 and sends it out.
 * Install and uninstall work touches the application's game registry and database on TaskExecutor
 * threads. serviceMessenger is the shared state: it is null before connection and after
 * disconnection, and every outbound send checks it first.
 */
package cn.brivovia.gamemanagerhd.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanagerhd.appmrg.PackageSizeLoader;
import cn.brivovia.gamemanagerhd.appmrg.PackageStatsCallback;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.pojo.InstalledGameRecord;
import cn.brivovia.gamemanagerhd.util.FileUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;
import cn.brivovia.gamemanagerhd.util.ToastUtil;

import java.io.File;

public class BackgroundServiceConnection implements ServiceConnection {

	private static String logTag = BackgroundServiceConnection.class.getSimpleName();
	/**
	 * Gates the debug logs in onServiceConnected and updateInstalledGameInfo; the warnings in
	 * sendRemoteMessage are logged regardless.
	 */
	private static boolean debugEnabled = true;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while null, no outbound
	 * message can be sent.
	 */
	private Messenger serviceMessenger = null;

	private static BackgroundServiceConnection instance = null;

	/**
	 * Set as soon as bindService is requested, not when the connection arrives, so unbind() can
	 * run while serviceMessenger is still null.
	 */
	private boolean bound;

	/**
	 * The context from the first getInstance call; it is used for binding, the network dialog,
	 * preferences and toasts.
	 */
	private Context context = null;


	private BackgroundServiceConnection(Context context) {
		this.context = context;
	}

	/**
	 * Lazily creates the single instance. The context given on any later call is ignored, so the
	 * first caller decides which context binds the service.
	 */
	public static BackgroundServiceConnection getInstance(Context context) {
		if (instance == null) {
			synchronized (BackgroundServiceConnection.class) {
				if (instance == null) {
					instance = new BackgroundServiceConnection(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Sent as replyTo so the service has a way to send events back. IncomingHandler is created
	 * with no Looper argument, so it runs on the thread that first called getInstance, and that
	 * thread must have a Looper.
	 */
	private final Messenger replyMessenger = new Messenger(new IncomingHandler());

	public void onServiceConnected(ComponentName name, IBinder service) {
		// Wraps the binder. The code 1 message below is the only place replyMessenger reaches the
		// service on connect, and a failure is only printed, leaving serviceMessenger set.
		serviceMessenger = new Messenger(service);
		try {
			// 1: register this client with the service
			Message msg = Message.obtain(null, 1);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);
			if (BackgroundServiceConnection.debugEnabled) {
				Log.d(logTag, "MainActivity onServiceConnected has succed");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// Clearing the messenger makes sendRemoteMessage return false until the service connects
		// again.
		serviceMessenger = null;
	}

	public void bind() {
		// BIND_AUTO_CREATE starts the service if needed; the messenger becomes usable only later,
		// in onServiceConnected.
		context.bindService(new Intent(context, BackgroundService.class), this, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	public void unbind() {
		// Does nothing unless bind() was called. Code 2 is sent only when a connection exists and
		// a RemoteException is ignored, then the binding is dropped and the flag cleared, so a
		// second call is a no-op.
		if (bound) {
			if (serviceMessenger != null) {
				try {
					// 2: unregister this client from the service
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			context.unbindService(this);
			bound = false;
		}
	}

	/**
	 * Receives service events. Each event's payload is read from the bundle under "data" and then
	 * re-posted to MessagePump, shown as a dialog, or passed to the install or uninstall handler.
	 * Codes outside 20–31 are ignored.
	 */
	private class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			// Without an app class loader the bundle cannot unmarshal app Parcelable types such as
			// DownloadRecord and DownloadEventData.
			bundle.setClassLoader(getClass().getClassLoader());

			switch (msg.what) {
				// Codes 20, 23 and 27 carry DownloadEventData, and 21, 22, 24, 25, 26 and 28 carry
				// DownloadRecord. A missing payload reaches MessagePump as null.
				case 20:
					DownloadEventData dednPojo = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_PROGRESS_UPDATE, dednPojo, 1);
					break;
				case 21:
					DownloadRecord drecordCancel = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_CANCEL, drecordCancel, 1);
					break;
				case 22:
					DownloadRecord drecordStop = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_STOP, drecordStop, 1);
					break;
				case 23:
					DownloadEventData dednPojoResume = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_RESUME, dednPojoResume, 1);
					break;
				case 24:
					bundle.setClassLoader(DownloadRecord.class.getClassLoader());
					DownloadRecord drecordComplete = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_COMPLETE, drecordComplete, 2);
					break;
				case 25:
					DownloadRecord drecordError = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_ERROR, drecordError, 1);
					break;

				case 26:
					DownloadRecord drecordPrepare = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_PREPARE, drecordPrepare, 2);
					break;

				case 27:
					DownloadEventData dednPojoReceiveFileLength = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, dednPojoReceiveFileLength, 2);
					break;

				case 28:
					DownloadRecord dPojo = bundle.getParcelable("data");
					MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.INSTALL_APP, dPojo, 2);
					break;

				case 29:
					// The dialog is built with the context stored by the first getInstance call.
					new NetStateChangedDialog(context).show();
					break;

				case 30:
					handlePackageInstalled(bundle);
					break;

				case 31:
					handlePackageUninstalled(bundle);
					break;
			}

			// Handler's base handleMessage does nothing, so this call adds no behaviour to the
			// cases above.
			super.handleMessage(msg);
		}

	}

	private void handlePackageInstalled(Bundle bundle) {
		// The service sends the installed package's DownloadRecord; the registry update and event
		// posting then run on a TaskExecutor thread.
		DownloadRecord downloadRecord = bundle.getParcelable("data");
		updateInstalledGameInfo(downloadRecord);
	}

	private void updateInstalledGameInfo(final DownloadRecord record) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A null record is logged and dropped, so no PACKAGE_INSTALLED event is posted for
				// it.
				if (record == null) {
					if (debugEnabled) {
						Log.w(logTag, "updateInstallGameInfo() param is null");
					}
					return;
				}

				String packageName = record.pkgName;
				PackageInfo packageInfo = PackageUtil.getPackageInfo(context, packageName);

				BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();

				final InstalledApp installedApp = new InstalledApp(packageInfo);
				installedApp.rank = record.gameId;
				installedApp.path = record.appName;
				// stats is written only when the callback fires, and nothing here waits for it, so
				// the app may be registered and posted before stats is set.
				PackageSizeLoader.fetchSizeQuietly(application, record.pkgName, new PackageStatsCallback() {
					@Override
					public void onStatsReceived(PackageStats pStats, boolean succeeded) {
						installedApp.stats = pStats;
					}
				});

				// Adds the app to the application's game registry before the event below is
				// posted.
				application.putGame(installedApp);

				// Listeners get both the new InstalledApp and the DownloadRecord it came from.
				Pair2<InstalledApp, DownloadRecord> pair = new Pair2<InstalledApp, DownloadRecord>(installedApp, record);
				MessagePump.getInstance().post(cn.brivovia.gamemanagerhd.message.Message.Type.PACKAGE_INSTALLED, pair, 2);
			}
		});
	}


	private void handlePackageUninstalled(Bundle bundle) {
		// Runs on the handler thread. The registry removal and event happen here, while file and
		// database cleanup is queued to a worker.
		String packageName = bundle.getString("data");

		BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
		InstalledApp game = application.removeGame(packageName);
		// The event is posted only if the package was in the registry and MainActivity.appRunning
		// is set; the cleanup call below runs in every case.
		if (game != null) {
			if (MainActivity.appRunning)
			{
				application.getMessageCenter().post(cn.brivovia.gamemanagerhd.message.Message.Type.PACKAGE_UNINSTALLED, game, 2);
			}
		}

		cleanUpUninstalledPackage(packageName);
	}

	private void cleanUpUninstalledPackage(final String packageName) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// MODE_MULTI_PROCESS makes this read reflect preference changes written by another
				// process of the app.
				SharedPreferences distributorSharePrefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
				BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
				// Auto-delete counts as on when the preference was never set.
				boolean deleteFile = distributorSharePrefs.getBoolean("pref_uninstall_auto_delete_pkg", true);

				InstalledGameRecord record = null;
				// A null or empty package name skips the database lookup, so nothing is cleaned.
				if (!TextUtils.isEmpty(packageName))
					record = application.getDbManager().getInstalledGameRecord(packageName);
				if (record != null) {
					// saveDir is joined to fileName with no separator, so it must already end in
					// one.
					String path = record.saveDir + record.fileName;
					File file = new File(path);
					// With auto-delete on, the package file and its record are both removed. With
					// it off, the record is removed only when the file is already gone, so a kept
					// file keeps its record.
					if (deleteFile) {
						if (MainActivity.appRunning)
						{
							// size in megabytes
							final String sizeText = record.fileSize / 1024 / 1024 + "";
							// Toasts must be shown on the main thread, so the toast is posted to
							// the main handler from this worker.
							application.getMainHandler().post(new Task() {
								@Override
								public void execute() {
									ToastUtil.showToast(context, context.getString(R.string.uninstall_succeed), sizeText);
								}
							});
						}
						if (file.exists()) {
							FileUtil.deleteFile(file);
						}
						application.getDbManager().deleteInstalledGameRecord(record.gameId, record.pkgName);
					} else if (!file.exists()) {
						application.getDbManager().deleteInstalledGameRecord(record.gameId, record.pkgName);
					}
				}
			}
		});
	}



	/**
	 * Sends one request with pojo in the bundle under "data" and no replyTo. It returns false when
	 * not connected or when the send fails, but a null pojo throws IllegalArgumentException
	 * instead.
	 */
	public boolean sendRemoteMessage(Type type, Parcelable pojo) {

		if (serviceMessenger == null) {
			Log.w(logTag, "backgroundservice have nobounding ...");
			return false;
		}
		if (pojo == null) {
			Log.e(logTag, "Argment in BackgroundServiceConnection #sendRemoteMessage is null ,界面操作下载按钮，传递参数不能为null");
			throw new IllegalArgumentException("Argment in BackgroundServiceConnection #sendRemoteMessage is null，界面操作下载按钮，传递参数不能为null");
		}

		int what = toMessageWhat(type, -1);
		Message msg = Message.obtain(null, what);

		Bundle dataBundle = new Bundle();
		dataBundle.putParcelable("data", pojo);
		msg.setData(dataBundle);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}

	/**
	 * Same flow as the other overload with an empty bundle, for requests that carry no payload.
	 */
	public boolean sendRemoteMessage(Type type) {
		if (serviceMessenger == null) {
			Log.w(logTag, "backgroundservice have nobounding ...");
			return false;
		}
		int what = toMessageWhat(type, -1);
		Message msg = Message.obtain(null, what);

		Bundle dataBundle = new Bundle();
		msg.setData(dataBundle);
		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			return false;
		}
		return true;
	}

	/**
	 * Requests this client can send to the service; toMessageWhat gives each its service code.
	 */
	public static enum Type {
		SEND_MSG_CANCEL_DOWNLOAD_TASK,

		SEND_MSG_STOP_DOWNLOAD_TASK,

		SEND_MSG_RESUME_DOWNLOAD_TASK,
		SEND_MSG_MOBILE_RESUME_ALL_DOWNLOAD_TASK,
		SEND_MSG_MOBILE_PAUSE_ALL_DOWNLOAD_TASK,
		SEND_MSG_APP_LOGO_DOWNLOAD_COMPLETE,
		SEND_MSG_GAME_APP_LIST_CHANGE
	}

	// Maps a request type to the message code the service expects
	private int toMessageWhat(Type type, int defaultWhat) {
		// Every current constant has a case, so defaultWhat comes back only for a constant added
		// without one, and a null type throws NullPointerException at the switch. For example,
		// pause-all gives 8 while resume-all gives 7, and no constant maps to 6.
		int what = defaultWhat;
		switch (type) {
			case SEND_MSG_CANCEL_DOWNLOAD_TASK:
				what = 3;
				break;
			case SEND_MSG_STOP_DOWNLOAD_TASK:
				what = 4;
				break;
			case SEND_MSG_RESUME_DOWNLOAD_TASK:
				what = 5;
				break;
			case SEND_MSG_MOBILE_PAUSE_ALL_DOWNLOAD_TASK:
				what = 8;
				break;
			case SEND_MSG_MOBILE_RESUME_ALL_DOWNLOAD_TASK:
				what = 7;
				break;
			case SEND_MSG_APP_LOGO_DOWNLOAD_COMPLETE:
				what = 9;
				break;
			case SEND_MSG_GAME_APP_LIST_CHANGE:
				what = 10;
				break;
		}
		return what;
	}

}
