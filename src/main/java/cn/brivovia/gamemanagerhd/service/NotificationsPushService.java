/*
 * Runs in the background to fetch notices from the server and hand them to PushNoticeManager, but
 * only once a configured delay has passed since the first recorded start. When past that delay,
 * onCreate registers a receiver for package add/remove and connectivity broadcasts and schedules a
 * repeating wakeup alarm that sends the push action to NotificationsBroadcast. onStartCommand
 * handles two kinds of intent: connectivity intents restart the alarm at most once per interval
 * and trigger an ads check, and all other actions go to handleAction on a TaskExecutor thread. The
 * push action replays stored notices, then posts the installed-app list or an empty object if the
 * list is unchanged, and saves the returned notices sorted by msgId. A preferences file holds the
 * state shared across calls: the first-start time, the last network reset time and the app-list
 * hash.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.network.HttpWrapper;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.service.push.PushNoticeManager;
import cn.brivovia.gamemanagerhd.statistics.DemoStatistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPushService extends Service {
    
    /**
     * Preferences file that holds only this service's keys: the first-start time, the last
     * connectivity-triggered alarm reset and the app-list hash.
     */
    private final String prefName = "Pref_NotificationsPushService";

    private BrivoViaClientApplication app;

    /**
     * Milliseconds, read from a resource in isFirstStartup and compared with the time elapsed
     * since the first start.
     */
    private int firstDelay;

    /**
     * Period of the repeating alarm, and also the minimum gap between connectivity-triggered alarm
     * resets; onCreate shortens it to 5 minutes in debug mode.
     */
    private int intervalMillis = 60 * 60 * 1000; // 1h

    /**
     * Reread from SettingHelper on every onStartCommand; when both this and bookNews are false,
     * non-connectivity actions are dropped.
     */
    private boolean receivePush = true;

    private boolean bookNews = true;

    /**
     * Kept so cancelAlarm cancels the same PendingIntent that startAlarm scheduled.
     */
    private PendingIntent alarmIntent;

    /**
     * Stays null when onCreate stops the service during the first delay, which is why onDestroy
     * checks it before unregistering.
     */
    private NotificationsBroadcast receiver;

    private boolean debugMode = false;

    private void log(String msg) {
        if (debugMode) {
            Log.d("NotificationsPushService", msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = (BrivoViaClientApplication) getApplication();
        if (debugMode) {
            intervalMillis = 5 * 60 * 1000;
        }

        // Inside the delay window the service stops with no receivers and no alarm, so nothing
        // polls until a start after the window.
        if (isFirstStartup()) {
            if (debugMode) Log.d("NotificationsPushService", "-- stop for first delay!");

            stopSelf();
        } else {
          registerReceivers();
          startAlarm(app.getApplicationContext());
          if (debugMode) Log.d("NotificationsPushService", "-- finish create NotificationsPushService");
        }
    }
    
    private void registerReceivers() {
        receiver = new NotificationsBroadcast();

        IntentFilter installAndUninstallFilter = new IntentFilter();
        installAndUninstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installAndUninstallFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: data, so this filter needs the scheme to match them.
        installAndUninstallFilter.addDataScheme("package"); 
        registerReceiver(receiver, installAndUninstallFilter);

        // A separate filter because connectivity broadcasts carry no data and would not match a
        // filter that requires the package scheme.
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, networkFilter);
    }

    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (debugMode) Log.d("NotificationsPushService", "-- onDestroy");

        super.onDestroy();
    }

    /**
     * Records the current time on the first call and returns true while fewer than firstDelay ms
     * have passed; with a delay of 3,600,000, a check 1,000,000 ms after the first call returns
     * true.
     */
    private boolean isFirstStartup() {
        SharedPreferences prefs = getPushPrefs();
        long firstTime = prefs.getLong("pre_key_client_start_up_fisrt_time", 0);

        if (firstTime == 0) {
            firstTime = System.currentTimeMillis();
            log("init firstStartup: " + firstTime);
            prefs.edit().putLong("pre_key_client_start_up_fisrt_time", firstTime).commit();
    	}

    	long current = System.currentTimeMillis();
    	log("current: " + current + " -- firstTime: " + firstTime);

    	firstDelay = getResources().getInteger(R.integer.fristtime_request_push_msg);
        if (debugMode) {
            // A zero delay makes the check false from the very first call, so debug builds start
            // polling at once.
            firstDelay = 0;
        }

    	return ((current - firstTime) < firstDelay);
    }

    private SharedPreferences getClientPrefs() {
        return getSharedPreferences("BrivoViaClient", 4);
    }

    private SharedPreferences getPushPrefs() {
        return getSharedPreferences(prefName, 0);
    }

    public int onStartCommand(Intent intent, int flags, int startid)
    {
    	// A sticky restart delivers a null intent, which only keeps the service alive without
    	// doing any work.
    	if (intent == null || intent.getAction() == null) {
    		return START_STICKY;
    	}

        String action = intent.getAction();
        int notifictionsCode = intent.getIntExtra("notifictionsCode", 0);
        log("onStartCommand == " + action + " -- notifictionsCode == " + notifictionsCode);

        boolean defOutConfigReceivePushValue = this.getResources().getBoolean(R.bool.setting_receiver_push_notify_default);
        boolean defOutConfigBookNewsValue = this.getResources().getBoolean(R.bool.setting_book_news_default);
        this.receivePush = SettingHelper.getBoolean("pref_receive_notifications", defOutConfigReceivePushValue);
        this.bookNews = SettingHelper.getBoolean("pref_book_news", defOutConfigBookNewsValue);

        // This branch runs whatever the two settings say; only the other actions honour them.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (NetworkStateDetector.getNetworkState(app.getApplicationContext()) != NetworkState.UNAVAILABLE) {
                log(">>> connect to network!");
                SharedPreferences prefs = getPushPrefs();
                Date nowDate = new Date();
                long currentTime = nowDate.getTime();

                // 网络变换时检查
                long lastMillis = prefs.getLong("pref_key_netstate_changed_time", 0);
                // The stored time defaults to 0, so the first connection always resets the alarm;
                // after that, a reset happens only if more than intervalMillis has passed since
                // the last one.
                if ((currentTime - lastMillis) > intervalMillis) {
                    // startAlarm schedules its first trigger at the current time, so this reset
                    // also makes a poll fire right away.
                    cancelAlarm(app.getApplicationContext());
                    startAlarm(app.getApplicationContext());
                    prefs.edit().putLong("pref_key_netstate_changed_time", currentTime).commit();
                    log(">>> reset alarm timer");
                }

                PushNoticeManager.getInstance().triggerAdsCheck();
            }
        } else {
            // check params
            if (!receivePush && !bookNews) {
                return START_STICKY;
            }
            postAction(action, notifictionsCode);
        }

        return START_STICKY;
    }

    private void postAction(final String action, final int notifictionsCode) {

        // The network request runs off the main thread, where onStartCommand is called.
        TaskExecutor.execute2(new Runnable() {

            @Override
            public void run() {
                handleAction(action, notifictionsCode);
            }

        });
    }

    private void handleAction(String action, int notifictionsCode) {

        if ("cn.brivovia.gamemanagerhd.notifications.push".equals(action)) {
        	PushNoticeManager.getInstance().processStoredNotifications();
            fetchNotices();
        } else if ("cn.brivovia.gamemanagerhd.notifications.showNotification".equals(action)) {
            PushNoticeManager.getInstance().showNotificationById(notifictionsCode);

        } else if ("cn.brivovia.gamemanagerhd.notifications.reset.interval".equals(action)) {
            // Outside debug mode this action does nothing.
            if (debugMode) {
                cancelAlarm(app.getApplicationContext());
                startAlarm(app.getApplicationContext());
            }
        }
    }


    /**
     * Returns true only for a 200 reply with a non-empty body that parsed and was saved; any
     * exception, including a JSON error from handleNoticeList, leaves it false.
     */
    private boolean fetchNotices() {
        boolean result = false;
        String action = "msg_request";

        String appListJson = buildAppListJson();
        // The result is null only when building the JSON failed, in which case no request is sent.
        if (appListJson == null) return result;
        DemoStatistics.recordWithArgs(action + "```");
        Closeable input = null;
        HttpResponse response = null;
        try {
        	final JSONObject requestBody = buildRequestBody(appListJson);
        	response = BrivoViaApi.getNoticeList(getApplicationContext(), requestBody.toString());
        	// the reply is M9 encoded, read as the other M9 posts read theirs
            input = response != null && response.getStatusLine().getStatusCode() == 200 ? response.getEntity().getContent() : null;
            String jsonString = input != null ? HttpWrapper.readGzipStream((InputStream) input) : null;
            if (jsonString != null && !"".equals(jsonString)) {
                handleNoticeList(jsonString);
                result = true;
            } else {
                log("do notifications qry fail because of result is : " + jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the stream and consuming the entity in finally releases the connection on
            // every path.
            CommonUtil.closeQuietly(input);
            if (response != null) {
                CommonUtil.consumeQuietly(response.getEntity());
            }
        }
        // buildInstalledAppsJson already stored the new hash before the request, so removing it
        // after a failure makes the next poll send the full list instead of an empty object.
        if (!result) getPushPrefs().edit().remove("pre_key_app_list_hash_code").commit();

        return result;
    }

    private void handleNoticeList(String json) throws JSONException {

        JSONObject result = new JSONObject(json);
        log("notice list result : " + result.toString());

        // A missing or zero total saves nothing and leaves previously stored notices untouched.
        if (!result.has("total") || result.getInt("total") == 0) {
            return;
        }

        JSONArray noticeList = sortByMsgId(result);

        PushNoticeManager.getInstance().saveNotifications(noticeList);
        return;
    }

    /**
     * Sorts the array in place by ascending msgId with O(n²) swaps; for example, [3,1,2] becomes
     * [1,3,2] and then [1,2,3].
     */
    private JSONArray sortByMsgId(JSONObject result) throws JSONException {
        JSONArray noticeList = result.getJSONArray("noticelist");
        for (int i = 0; i < noticeList.length(); ++i) {
            int max = noticeList.getJSONObject(i).getInt("msgId");
            for (int j = i + 1; j < noticeList.length(); ++j) {
                if (max > noticeList.getJSONObject(j).getInt("msgId")) {
                    JSONObject temp = noticeList.getJSONObject(j);
                    noticeList.put(j, noticeList.getJSONObject(i));
                    noticeList.put(i, temp);
                    max = temp.getInt("msgId");
                }
            }
        }
        return noticeList;
    }

    private String  buildAppListJson() {
        String result = null;
        JSONObject json = null;
        try {
            json = buildInstalledAppsJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        result = (json == null) ? null : json.toString();
        return result;
    }

    private JSONObject buildInstalledAppsJson() throws JSONException {
        JSONObject appList = null;

        List<PackageInfo> pkgList = getPackageManager().getInstalledPackages(0);
        StringBuffer pkgNamesSb = new StringBuffer();
        for (PackageInfo pkg : pkgList) {
            pkgNamesSb.append(pkg.packageName);
        }
        SharedPreferences prefs = getPushPrefs();

        // Hash of every package name joined in the order the package manager returned them, so an
        // installed, removed or reordered package nearly always gives a new value.
        int pkgNameHashCodeNew = pkgNamesSb.toString().hashCode();
        int pkgNameHashCodeOld = prefs.getInt("pre_key_app_list_hash_code", 0);
        if (pkgNameHashCodeNew == pkgNameHashCodeOld) {
            // The hash is still 0 when nothing has been stored, so an unchanged list is detected
            // only after a successful upload stored it.
            appList = new JSONObject(); // unchanged app list: upload an empty object
        } else {
            prefs.edit().putInt("pre_key_app_list_hash_code", pkgNameHashCodeNew).commit();
            appList = buildGameInfoJson(pkgList);
        }

        return appList;
    }

    private JSONObject buildGameInfoJson(List<PackageInfo> pkgList) throws JSONException {
        // Game ids come from another preferences file holding a JSON object keyed by package name,
        // each entry with a game_id; packages without an entry are sent with gameid 0.
        SharedPreferences prefs = app.getSharedPreferences("pref_game_info_id_file", 4);
        JSONObject gameInfoList = new JSONObject(prefs.getString("pref_game_id_info", "{}"));
        JSONObject gameList     = new JSONObject();

        for (PackageInfo pkg : pkgList) {
            if (isUserApp(pkg)) {
                JSONObject pairObject = new JSONObject();

                pairObject.put("pkgName", pkg.packageName);
                pairObject.put("versionCode", pkg.versionCode);

                String channel = CommonUtil.readChannelFromApk(new File(pkg.applicationInfo.sourceDir));
                // An APK with no readable channel is sent with an empty ch rather than omitting
                // the field.
                if (channel == null) channel = "";
                pairObject.put("ch", channel);
                if (gameInfoList.has(pkg.packageName)) {
                    pairObject.put("gameid", gameInfoList.getJSONObject(pkg.packageName).getInt("game_id"));
                } else {
                    pairObject.put("gameid", 0);
                }
                gameList.put(pkg.packageName, pairObject);
            }
        }

        return gameList;
    }

    private boolean isUserApp(PackageInfo pkg) {
        // Excludes apps flagged as system apps, the listed vendor prefixes and any package whose
        // name starts with this app's own package name.
        return (((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
                && (!pkg.packageName.startsWith("com.google"))
                && (!pkg.packageName.startsWith("com.android"))
                && (!pkg.packageName.startsWith("com.miui"))
                && (!pkg.packageName.startsWith("com.samsung"))
                && (!pkg.packageName.startsWith("com.htc"))
                && (!pkg.packageName.startsWith(app.getPackageName()))
                );
    }

    private JSONObject buildRequestBody(String appListJson) throws JSONException {
    	// Flattens the package-keyed object into an array of its values; the empty object sent for
    	// an unchanged list becomes "[]".
    	final JSONObject appList = new JSONObject(appListJson);
    	final JSONArray apps = new JSONArray();

        for (Iterator<?> iterator = appList.keys(); iterator.hasNext(); ) {
        	apps.put(appList.get((String) iterator.next()));
        }

        final JSONObject result = new JSONObject();

        result.put("ucid", "");
        result.put("lasttime", getLastStartupTime());
        // applist is sent as a JSON string nested in the body, not as an array.
        result.put("applist", apps.toString());
        result.put("netenv", NetworkStateDetector.getNetworkState(this).getName());
        long firstInitTime = getFirstInitTime();
        // getFirstInitTime returns 0 when its validity timestamp has passed or reading fails, and
        // in those cases inittime is left out.
        if (firstInitTime != 0) {
            result.put("inittime", firstInitTime);
        }
        log("notifyList_body_para == " + result.toString());
        return result;
    }

    private long getFirstInitTime() {
        long result = 0;
        try {
            SharedPreferences prefs = getClientPrefs();
            long firstInitTime = prefs.getLong("pref_first_init_time", 0);
            long firstInitTimeValidate = prefs.getLong("pref_first_init_time_valida", 0);
            Date nowDate = new Date();
            if (nowDate.getTime() < firstInitTimeValidate) {
                result = firstInitTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private long getLastStartupTime() {
        long time = getClientPrefs().getLong("pre_key_client_start_up_last_time", 0);

        // With no recorded last start, the current time is sent instead.
        if (time == 0) {
            Date nowDate1 = new Date();
            time = nowDate1.getTime();
        }
        return time;
    }

    private void startAlarm(Context context) {

        // ELAPSED_REALTIME_WAKEUP counts time during sleep and wakes the device; the first trigger
        // is now.
        long firstTime = SystemClock.elapsedRealtime();

        int interval = intervalMillis;


        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmIntent = createAlarmIntent(context);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, alarmIntent);

    }

    private void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent == null) {
            alarmIntent = createAlarmIntent(context);
        }
        am.cancel(alarmIntent);
    }

    private PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, NotificationsBroadcast.class);
        intent.setAction("cn.brivovia.gamemanagerhd.notifications.push");
        intent.setClass(context, NotificationsBroadcast.class);

        // Action, class, data and request code 0 are the same on every call, so each PendingIntent
        // matches earlier ones; that lets cancelAlarm cancel an alarm set by an earlier service
        // instance even when alarmIntent was null.
        Uri data = Uri.parse("content://cn.brivovia.gamemanager/" + 1);
        intent.setData(data);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return sender;
    }

}
