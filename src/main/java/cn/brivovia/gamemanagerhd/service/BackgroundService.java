/*
 * A long-lived service that owns the download controller, statistics alarms, crash reporter,
 * message bridge and network-change receiver. onCreate builds and registers them and onDestroy
 * stops and unregisters them. Work comes in three ways: start intents (a DownloadRecord to
 * enqueue, or a notification-bar action), Messenger messages from bound clients handled by
 * ClientHandler, and connectivity broadcasts. Messages 20 to 31 are relayed to the single client
 * messenger that registered with message 1.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.DownloadInstallManager;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.err.CrashReporter;
import cn.brivovia.gamemanagerhd.fragment.gift.SyncRecordPrefs;
import cn.brivovia.gamemanagerhd.fragment.util.GiftDataSyncTask;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.receiver.NotifyReceiver;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLaunchMonitor;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

/**
 * Background Service
 *
 */
public class BackgroundService extends Service {

    /**
     * Used as the log tag by NetworkChangeReceiver.
     */
    private String tag = "BackgroundService";

    /* Notification */
    private StatisticsWorker notificationManager;

    /* Downloads */
    private DownloadController downloadManager;
    private DownloadInstallManager appState;

    /* CrashReporter */
    private CrashReporter crashReporter;

    /* Message Bridge */
    private BackgroundBroadcastManager messageBridge;

    /* PendingIntent that will be used to launch target activity */
    private PendingIntent notifyPendingIntent;

    /* NetworkState */
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver();

    /* true between onCreate and onDestroy */
    private static boolean running;

    /**
     * Static, so callers can check it without a reference to the service; it stays false until an
     * instance is created.
     */
    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        // Set before the rest of setup, so isRunning already reports true while the components
        // below are being built.
        running = true;
        crashReporter = new CrashReporter(this);
        // messenger is initialised at its declaration, which runs before onCreate, so it is
        // non-null here. Download notifications get the NotifyReceiver PendingIntent.
        downloadManager = new DownloadController(this, messenger, getNotifyIntent());
        appState = new DownloadInstallManager(BrivoViaClientApplication.getInstance());
        notificationManager = new StatisticsWorker(this);
        // Alarms scheduled here are cancelled in onDestroy.
        notificationManager.scheduleAlarms();
        messageBridge = BackgroundBroadcastManager.getInstance(messenger);
        messageBridge.register();
        
        
        // Preloaded builds don't run the service in the foreground.
        if(!getResources().getBoolean(R.bool.preloaded_startForeground_process)){
            // The notification id is the resource id of background_service_name, and the
            // Notification is empty.
            startForeground(R.string.background_service_name, new Notification());
        }
        

        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy; Android throws IllegalArgumentException
        // when a receiver that is not registered is unregistered.
        registerReceiver(networkReceiver, mFilter);

        // setPackage makes this implicit action resolve only to a service inside this app.
        startService(new Intent("cn.brivovia.gamemanager.notifications.restoreNetGameNotification").setPackage(getPackageName()));

        GameLaunchMonitor.getInstance(this).registerReceiver(this);

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients talk to the service only through this Messenger, whose messages
        // ClientHandler handles.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A downloadRecord extra takes priority. Any other non-null start intent is treated as
            // a notification-bar action. START_NOT_STICKY stops the system from recreating the
            // service after it is killed unless start intents are still pending.
            DownloadRecord task = (DownloadRecord) intent.getSerializableExtra("downloadRecord");
            if (task != null) {
                downloadManager.addDownload(task);
            } else {
                handleNotificationAction(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Handle the intent from notification bar
     * @param intent
     */
    private void handleNotificationAction(Intent intent) {

        String action = intent.getAction();
        // The notification path reads a Parcelable under "data", unlike the Serializable
        // "downloadRecord" extra read by onStartCommand; without it, nothing happens.
        DownloadRecord record = (DownloadRecord) intent.getParcelableExtra("data");

        if (record != null) {

            int gameId = record.gameId;
            String pkg = record.pkgName;
            NetworkState networkState = NetworkStateDetector.getNetworkState(this);
            // Example: offline with the stop action, a toast is shown and the method returns;
            // offline with the install action, the toast is shown and the install still goes
            // ahead.
            if (networkState == NetworkState.UNAVAILABLE) {
                Toast.makeText(this, getString(R.string.net_no_connection), Toast.LENGTH_SHORT).show();
                if (!"cn.brivovia.gamemanagerhd.notificationbar.install_download_app".equals(action))
                    return;
            }
            if ("cn.brivovia.gamemanagerhd.notificationbar.stop_download_task".equals(action)) {
                downloadManager.pauseGame(gameId, pkg);
            } else if ("cn.brivovia.gamemanagerhd.notificationbar.resume_download_task".equals(action)) {
                downloadManager.resumeGame(gameId, pkg);
            } else if ("cn.brivovia.gamemanagerhd.notificationbar.install_download_app".equals(action)) {

                // The install is posted to MessagePump instead of being run in this method.
                MessagePump.getInstance().post(Message.Type.INSTALL_APP, record, 3);

            }
        }

    }

    @Override
    public void onDestroy() {
        // Downloads are stopped before their downloader is released and their worker thread quits.
        // The alarms, bridge and receivers are then undone, and running is cleared last.
        downloadManager.stopAll();
        downloadManager.downloader.release();
        downloadManager.worker.quit();
        notificationManager.cancelAlarms();
        messageBridge.unregister();
        unregisterReceiver(networkReceiver);

        GameLaunchMonitor.getInstance(this).unregisterReceiver(this);
        running = false;
    }

    /**
     * Created once per instance and reused. Request code 0 and flags 0 are used. The intent has no
     * action, so NotifyReceiver ignores it while MainActivity is resumed and otherwise asks for
     * the my-games page.
     */
    public PendingIntent getNotifyIntent() {
        if (notifyPendingIntent == null) {
            Intent intent = new Intent(this, NotifyReceiver.class);

            intent.putExtra("core", "a*cc*97*3ba*109*ver");

            notifyPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        }
        return notifyPendingIntent;
    }

    /**
     * Message Handler
     */
    final Messenger messenger = new Messenger(new ClientHandler());
    /**
     * Static, so a single client is held at a time; message 1 replaces any earlier client, and
     * isClientConnected reads this field.
     */
    private static Messenger clientMessenger;

    public static boolean isClientConnected() {
        return clientMessenger != null;
    }

    private class ClientHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A new reply and Bundle are made for each message; only cases 20 to 31 use them.
            android.os.Message reply = android.os.Message.obtain();
            Bundle data = new Bundle();
            switch (msg.what) {
                case 1:
                    // Message 1 stores the sender's replyTo as the client, and message 2 forgets
                    // it.
                    clientMessenger = msg.replyTo;
                    break;
                case 2:
                    clientMessenger = null;
                    break;
                case 3:
                    data = msg.getData();
                    // The class loader has to be set before getParcelable so that the Bundle can
                    // rebuild a DownloadRecord sent from another process.
                    data.setClassLoader(DownloadRecord.class.getClassLoader());
                    DownloadRecord realTask = data.getParcelable("data");
                    downloadManager.cancelRecord(realTask);
                    break;
                case 4:
                    data = msg.getData();
                    data.setClassLoader(DownloadRecord.class.getClassLoader());
                    DownloadRecord pauseTask = data.getParcelable("data");
                    downloadManager.pauseGame(pauseTask.gameId, pauseTask.pkgName);
                    break;
                case 5:
                    data = msg.getData();
                    data.setClassLoader(DownloadRecord.class.getClassLoader());
                    DownloadRecord resumeTask = data.getParcelable("data");
                    downloadManager.resumeGame(resumeTask.gameId, resumeTask.pkgName);
                    break;
                case 7:

                    downloadManager.resumeQueued();
                    break;
                case 8:

                    downloadManager.pauseAll();
                    break;
                case 9:
                    data = msg.getData();
                    data.setClassLoader(DownloadRecord.class.getClassLoader());
                    DownloadRecord record = data.getParcelable("data");
                    // A message without a record is ignored here.
                    if (record != null) {
                        downloadManager.updateIcon(record);
                    }
                    break;
                case 10:
                    GameLauncherManager.getInstance().refresh();
                    break;
                case 20:
                	// Cases 20 to 31 echo the message back to the client with the same what code
                	// and msg.obj copied into the data.
                	reply.what = 20;
	                sendReply(msg, reply, data);                
                	break;
                case 21:
                	reply.what = 21;
	                sendReply(msg, reply, data);                
                	break;
                case 22:
                	reply.what = 22;
	                sendReply(msg, reply, data);
                    break;
                case 23:
                	reply.what = 23;
	                sendReply(msg, reply, data);
                    break;
                case 24:
                	reply.what = 24;
	                sendReply(msg, reply, data);
                    break;
                case 25:
                	reply.what = 25;
	                sendReply(msg, reply, data);
                    break;
                case 26:
                	reply.what = 26;
	                sendReply(msg, reply, data);
	                break;
                case 27:
                	reply.what = 27;
	                sendReply(msg, reply, data);
	                break;
                case 28:
                	reply.what = 28;
	                sendReply(msg, reply, data);
	                break;
                case 29:
                	reply.what = 29;
	                sendReply(msg, reply, data);
	                break;
                case 30:
                	reply.what = 30;
	                sendReply(msg, reply, data);
	                break;
                case 31:
                	reply.what = 31;
	                sendReply(msg, reply, data);
	                break;
                default:
                    // Unknown codes go to Handler's default handleMessage.
                    super.handleMessage(msg);
            }
        }

		/**
		 * Does nothing while no client is registered. A Parcelable or String obj is put under
		 * "data", and any other obj sends the reply with no data. Send failures are ignored and
		 * the client stays registered.
		 */
		private void sendReply(android.os.Message msg, android.os.Message reply, Bundle data) {
			if (BackgroundService.clientMessenger != null) {
                try {
                    if (msg.obj instanceof Parcelable) {
                    	data.putParcelable("data", (Parcelable) msg.obj);
                	} else if (msg.obj instanceof String) {
                		data.putString("data", (String) msg.obj);
                	}
                    reply.setData(data);
                    BackgroundService.clientMessenger.send(reply);
                } catch (Exception e) {
                }
            }
		}
    }

    /* Network related */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.d(tag, "NetworkStateBroadcastReceiver action:" + action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                NetworkState state = NetworkStateDetector.getNetworkState(context);
                // On any state other than UNAVAILABLE, a gift sync runs when SyncRecordPrefs asks
                // for one, and the in-app gift-time check service is started.
                if (state != NetworkState.UNAVAILABLE) {

                    if (SyncRecordPrefs.needsSync()) {

                        new GiftDataSyncTask().execute(true);
                    }
                    Intent i = new Intent("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime").setPackage(getPackageName());
                    startService(i);
                }
                // The download controller is told about every connectivity broadcast, including
                // loss of network, through TaskExecutor rather than inside onReceive.
                TaskExecutor.execute2(new Runnable() {

                    @Override
                    public void run() {

                        downloadManager.onNetworkChanged();
                    }
                });
            }
        }
    }
}
