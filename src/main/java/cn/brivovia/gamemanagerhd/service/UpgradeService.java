/*
 * Downloads an APK from the "appUrl" extra into the upgrade directory while showing progress in an
 * ongoing notification. On success it posts a finished notification that opens the installer when
 * tapped, and starts the installer itself. onStartCommand starts at most one DownloadTask2 per
 * service instance: download runs on the background thread and showResult on the UI thread, and
 * showResult stops the service. The task and the service share the started flag, notificationInfo
 * and apkFile.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.network.HttpDownloader;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.ui.CustomNotification;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.File;

public class UpgradeService extends Service {

    /**
     * Set by the first start command; later starts while the download runs only show a toast.
     */
    private boolean started;

    private File apkFile;

    private CustomNotification notification;

    private CustomNotification.NotificationInfo notificationInfo;

    /**
     * Zero means the first progress callback is always shown.
     */
    private long lastProgressTime;

    /**
     * Base default flags; sound is added only to the success notification.
     */
    private final int defaultFlags = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        notification = new CustomNotification();
        notificationInfo = new CustomNotification.NotificationInfo();
        // Id 0 is used for every update, so each showUpdatable or notify call replaces the same
        // notification.
        notificationInfo.notifId = 0;
        notificationInfo.iconId = android.R.drawable.stat_sys_download;
        notificationInfo.tickerText = "开始下载";
        notificationInfo.title = getString(R.string.app_name);
        notificationInfo.msg = "开始下载";
        notificationInfo.progress = 0;
        notificationInfo.maxProgress = 100;
        notificationInfo.indeterminate = false;
        notificationInfo.showWhen = true;
        notificationInfo.ongoing = true;
        notificationInfo.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    }

    public int onStartCommand(Intent intent, int flags, int startid) {
        if (started) {
            Toast.makeText(this, "已启动后台下载, 请稍候.", Toast.LENGTH_SHORT).show();
        } else {
            started = true;
            String url = intent.getStringExtra("appUrl");
            if (url == null) {
                Toast.makeText(this, "更新地址出错.", Toast.LENGTH_SHORT).show();
                stopSelf();
            } else {
                new DownloadTask2().execute(new String[]{url});
            }
        }

        // If the process is killed, the intent is delivered again, so the download restarts with
        // the same url.
        return START_REDELIVER_INTENT;
    }

    class DownloadTask2 extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            return download((String[])params);
        }

        //Called from UI thread
        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean)result);
        }
        
        //Called from UI thread
        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[])values);
        }

        protected Boolean download(String... params) {
            String url = params[0];
            
            boolean result = true;
            try {
                // apkFile is assigned here on the background thread and read later by
                // createInstallIntent, which runs only after onPostExecute.
                apkFile = new File(CommonUtil.getUpgradeDir(UpgradeService.this), "_upgrade.apk");
                result = BrivoViaApi.downloadToFile(url, apkFile, new HttpDownloader.DownloadListener2() {
                    
                    @Override
                    public void onProgress(long downloadedBytes, long totalBytes) {
                        // A total of 0 or less (unknown length) skips all progress updates.
                        if (totalBytes > 0) {
                            boolean update = true;
                            long currTime = System.currentTimeMillis();
                            // throttle notification updates to at most one per 500 ms
                            if (lastProgressTime != 0) {
                                if (currTime - lastProgressTime <= 500) {
                                    update = false;
                                }
                            }
                                
                            if (update) {
                                lastProgressTime = currTime;
                                // Multiplying before dividing keeps the precision: 1,500,000 of
                                // 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50, where
                                // dividing first would give 0.
                                int progress = (int)(100 * downloadedBytes / totalBytes);
                                
                                notificationInfo.tickerText = "";
                                notificationInfo.msg = "下载中";
                                notificationInfo.progress = progress;
                                notificationInfo.info = CommonUtil.formatPercent(progress);
                                notification.showUpdatable(notificationInfo, null);
                            }
                        }
                    }
                    
                    @Override
                    public void onFinished() {
                    }
                    
                    @Override
                    public void onError(Exception e) {
                    }
                });
            } catch (Exception e) {
                // An exception is turned into false, so showResult takes the failure branch, the
                // same as when downloadToFile returns false.
                result = false;
                e.printStackTrace();
            }
            return result;
        }

        protected void updateProgress(Integer... progress)  {
        }

        /**
         * The finally block stops the service after every outcome, even if building the
         * notification throws.
         */
        protected void showResult(Boolean result) {
            try {
                notificationInfo.iconId = android.R.drawable.stat_sys_download_done;
                notificationInfo.ongoing = false;
                notificationInfo.autoCancle = true;
                if (result) {
                    CustomNotification.UpdatableBuilder builder = new CustomNotification.UpdatableBuilder(getApplicationContext());
                    // The PendingIntent can be used only once.
                    builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                            createInstallIntent(), PendingIntent.FLAG_ONE_SHOT));
                    builder.buildNotification(notificationInfo, null);
                    notificationInfo.default_ = defaultFlags | Notification.DEFAULT_SOUND;
                    notificationInfo.tickerText = getString(R.string.app_name) + " 下载完成";
                    notificationInfo.msg = "下载完成";
                    notificationInfo.info = CommonUtil.formatPercent(100);
                    notificationInfo.progress = 100;
                    // Using the same id replaces the progress notification with the finished one
                    // before the installer opens.
                    notification.notify(notificationInfo.notifId, builder.updateNotification(notificationInfo, null));
                    installApk();
                } else {
                    notificationInfo.tickerText = getString(R.string.app_name) + " 下载失败, 请确认网络正常后重试.";
                    notificationInfo.msg = "下载失败";
                    notificationInfo.info = "";
                    notificationInfo.progress = 0;
                    // The progress fields are reset, so the failure notification reports no
                    // download progress.
                    notificationInfo.maxProgress = 0;
                    notificationInfo.indeterminate = false;
                    notification.showUpdatable(notificationInfo, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stopSelf();
            }
        }

        private void installApk() {
            Intent intent = createInstallIntent();
            startActivity(intent);
        } 
    }

    /**
     * The APK's file Uri is passed with the package-archive MIME type; FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from a Service context.
     */
    private Intent createInstallIntent() {
        Uri uri = Uri.fromFile(apkFile);
        Intent intentwanttoinstall = new Intent(Intent.ACTION_VIEW);
        intentwanttoinstall.setDataAndType(uri, "application/vnd.android.package-archive");
        intentwanttoinstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentwanttoinstall;
    }

}
