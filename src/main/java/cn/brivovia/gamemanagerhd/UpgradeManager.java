/*
 * Checks a server for a newer client build and guides the user through installing it, along two
 * paths. The automatic path, checkUpgradeInBackground, runs promptIfNewVersion through
 * TaskExecutor. That check is skipped while UpgradeService runs or when isUpgradeDue says no, and
 * it defers showUpgradeDialog to the application's init callbacks. The manual path,
 * checkUpgradeManually, shows a spinner, fetches through TaskExecutor and reports through
 * showUpdateFragment. Both paths share fetchUpgradeInfo and the "BrivoViaClient" preferences,
 * which hold the reject timestamp, the first-start timestamp and a new-version flag. A forced
 * update downloads the APK in the foreground; an optional one hands the URL to UpgradeService.
 */
package cn.brivovia.gamemanagerhd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import cn.brivovia.gamemanagerhd.fragment.UpdateDialogFragment;
import cn.brivovia.gamemanagerhd.handler.Task;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.service.UpgradeService;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.DownloadProgressDialog;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.ui.SpinningDialog;
import cn.brivovia.gamemanagerhd.util.ApkDownloadTask;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端版本更新管理类.
 *
 */
public class UpgradeManager {
    
    private final String tag = "AppClientUpgrade";
    
    private Activity activity;
    
    private Context context;
    
    private BrivoViaClientApplication app;
    
    private SpinningDialog loadingDialog;
    
    private DownloadProgressDialog progressDialog;
    
    private MessageBoxDialog upgradeDialog;
    
    private final boolean upgradeEnabled = false;
    
    /**
     * Keeps the activity for dialogs and for finishing, and the application context for
     * preferences, services and strings.
     */
    public UpgradeManager(Activity activity) {
        this.activity = activity;
        app = (BrivoViaClientApplication) activity.getApplication();
        context = app.getApplicationContext();
    }

    /**
     * Check whether the upgrade action is necessary.
     */
    public static boolean isUpgradeDue(final Context context) {
        // Two seven-day windows (604800000 ms) apply: no prompt after the user rejected an
        // optional update, and none within seven days of the first start of the current APK.
        SharedPreferences pref = context.getSharedPreferences("BrivoViaClient",
                Context.MODE_MULTI_PROCESS);
        try {
            long rejectUpgradeTimestamp = pref.getLong("pref_last_reject_upgrade_timestamp", 0);
            if (rejectUpgradeTimestamp == 0
                    || (rejectUpgradeTimestamp + 604800000L <
                            System.currentTimeMillis())) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                File sourceFile = new File(packageInfo.applicationInfo.sourceDir);
                long firstStartTimestamp = pref.getLong("tmp_first_start_ts", 0);
                // The first-start stamp resets when it is missing or older than the APK file's
                // modification time, so a reinstall or update restarts the wait, and the call that
                // resets it returns false. For example, a stamp set on day 0 gives true for a
                // check on day 8.
                if (firstStartTimestamp == 0
                        || firstStartTimestamp < sourceFile.lastModified()) {
                    firstStartTimestamp = System.currentTimeMillis();
                    pref.edit().putLong("tmp_first_start_ts", firstStartTimestamp)
                            .commit();
                }
                return firstStartTimestamp + 604800000L < System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
        // Reached when the reject window is still open or any exception is thrown, such as a
        // failed package lookup.
        return false;
    }
    
    public void checkUpgradeInBackground(){
        TaskExecutor.execute2(new Runnable() {

            @Override
            public void run() {
                promptIfNewVersion();
            }
        });
    }
    

    private void promptIfNewVersion() {
        // Skips the check while a background download is already running.
        if(CommonUtil.isServiceRunning(context, UpgradeService.class.getCanonicalName())){
            return;
        }
        if (isUpgradeDue(context)) {
            String appUrl;
            String description;
            boolean force;
            try {
                JSONObject app = fetchUpgradeInfo();
                // A null or empty response means no newer version. A missing description, appUrl
                // or force key throws JSONException, which is logged, and no dialog is shown.
                if (app != null && app.length() > 0) {
                    description = app.getString("description");
                    appUrl = app.getString("appUrl");
                    force = app.getBoolean("force");
                    // The dialog is not built here; it is queued as one of the application's init
                    // callbacks.
                    BrivoViaClientApplication.getInstance().addInitCallback(new Task() {
                        @Override
                        public void execute() {
                            showUpgradeDialog(description, appUrl, force);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sends the SDK string and the installed version code. A non-empty response is taken as a
     * newer version and recorded in pref_has_new_version before the JSON, possibly null, is
     * returned.
     */
    public JSONObject fetchUpgradeInfo() {
        JSONObject jsonObject = BrivoViaApi.checkUpgrade(context, Build.VERSION.SDK, PackageUtil.getVersionCode(context),
                new HttpGet());
        SharedPreferences pref = context.getSharedPreferences("BrivoViaClient",
                Context.MODE_MULTI_PROCESS);
        if(jsonObject != null && jsonObject.length() > 0){
            pref.edit().putBoolean("pref_has_new_version", true).commit();
        }else{
            pref.edit().putBoolean("pref_has_new_version", false).commit();
        }
        return jsonObject;
    }
    
    public void showUpgradeDialog(String description, final String appUrl, final boolean force) {
        final String deviceCode = PackageUtil.getDeviceCode(context);
        // One dialog is reused across calls. Its texts and callback are set again on each call, so
        // a later call replaces the earlier settings.
        if (upgradeDialog == null) {
            upgradeDialog = new MessageBoxDialog(activity);
        }
        upgradeDialog.setTitleText("版本更新");
        upgradeDialog.setConfirmText("更新");
        if (force) {
            upgradeDialog.setCancelText("退出");
            Statistics.recordWithArgs("btn_upgradedialog", "qzgx");
        } else {
            upgradeDialog.setCancelText("取消");
            Statistics.recordWithArgs("btn_upgradedialog", "zcgx");
        }
        upgradeDialog.setCallback(new MessageBoxDialog.MessageBoxCallback() {
            @Override
            public void onCancel(MessageBoxDialog dialog) {
                // A forced update leaves no way to keep using the old build: cancel finishes the
                // activity.
                if (force) {
                    Statistics.recordWithArgs("btn_quit", "qzgxdhk", deviceCode);
                    activity.finish();
                } else {
                    Statistics.recordWithArgs("btn_cancel", "zcgxdhk", deviceCode);
                    // Stamping the rejection makes isUpgradeDue return false for the next seven
                    // days.
                    context.getSharedPreferences("BrivoViaClient",
                            Context.MODE_MULTI_PROCESS).edit()
                            .putLong("pref_last_reject_upgrade_timestamp", System.currentTimeMillis())
                            .commit();
                }
                dialog.dismiss();
            }

            @Override
            public void onConfirm(MessageBoxDialog dialog) {
                // Dismissed first; then either the foreground download runs for a forced update or
                // the background service starts for an optional one.
                dialog.dismiss();
                if (force) {
                    Statistics.recordWithArgs("btn_selfupgrade", "qzgxdhk", deviceCode);
                    downloadApk(appUrl);
                } else {
                    Statistics.recordWithArgs("btn_selfupgrade", "zcgxdhk", deviceCode);
                    startUpgradeService(appUrl);
                }
            }
        });
        upgradeDialog.setContentText(description);
        upgradeDialog.showDialog(true);
    }
    
    private void downloadApk(String url){
        if (progressDialog == null) {
            progressDialog = new DownloadProgressDialog(activity);
        }
        if (url == null) {
            app.showToast("更新地址出错.");
        } else {
            // Not cancelable, so a forced update cannot be dismissed while the APK downloads.
            progressDialog.setCancelable(false);
            progressDialog.show();
            new ApkDownloadTask(activity, progressDialog).execute(url);
        }
    }
    
    /**
     * The URL travels in the "appUrl" extra. The service is started on the application context
     * rather than the activity.
     */
    private void startUpgradeService(String appUrl) {
        Intent intent = new Intent(context, UpgradeService.class);
        intent.putExtra("appUrl", appUrl);
        context.startService(intent);
        app.showToast("启动后台下载...");
    }
    
    public void checkUpgradeManually() {

        // Without a network, only a toast is shown; no spinner or request is started.
        if (!(BrivoViaClientApplication.getInstance().isNetworkAvailable())) {
            BrivoViaClientApplication.getInstance().showToast("网络连接失败,请检查网络设置.");
            return;
        }
        showLoading("正在检查更新,请稍候...");
        TaskExecutor.execute2(new Runnable() {
            @Override
            public void run() {
                String appUrl;
                String description;

                try {
                    JSONObject app = fetchUpgradeInfo();
                    if (app != null && app.length() > 0) {
                        description = app.getString("description");
                        // A CRLF is appended to the description before it is displayed.
                        description += "\r\n";
                        appUrl = app.getString("appUrl");
                        reportResult(description, appUrl);
                    } else {
                        reportResult(null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Queues the result as an init callback, which dismisses the spinner. It picks button
            // style 1 when both description and URL are present, and style 2 otherwise, for
            // example after an empty response.
            private void reportResult(final String description, final String url) {
                BrivoViaClientApplication.getInstance().addInitCallback(new Task() {
                    @Override
                    public void execute() {
                        if (loadingDialog != null)
                            loadingDialog.dismissIfShowing();
                        if (description != null && url != null) {
                            showUpdateFragment(1, description, url);
                        } else {
                            showUpdateFragment(2, description, url);
                        }
                    }
                });
            }
        });
    }
    
    private void showUpdateFragment(int btnStyle, String desc, final String url) {
        MainActivity act = MainActivity.getInstance();
        // Nothing is shown when no MainActivity instance exists.
        if (act != null) {
            UpdateDialogFragment frag = UpdateDialogFragment.newInstance();
            frag.setListener(new UpdateDialogFragment.UpdateListener() {
                @Override
                public void onUpdate() {
                    // Updating from this dialog always goes through the background service,
                    // whatever the server's force flag.
                    startUpgradeService(url);
                }
            });
            Bundle args = frag.getArguments();
            args.putInt("btn_style", btnStyle);
            if (btnStyle == 1) {
                args.putString("desc", desc);
            } else {
                // Style 2 ignores desc and shows the no-new-versions string.
                args.putString("desc", context.getString(R.string.client_no_new_versions));
            }
            frag.setArguments(args);
            frag.showUpdateDialog(act.getFragmentManager());
        }
    }
    
    public void showLoading(String dialogMessage) {
        // Created lazily from the MainActivity singleton. If none exists, the message is dropped
        // and no spinner appears.
        if (loadingDialog == null) {
            MainActivity act = MainActivity.getInstance();
            if (act != null) {
                loadingDialog = new SpinningDialog(act);
            }
        }
        if (loadingDialog != null) {
            loadingDialog.setMessage(dialogMessage);
            loadingDialog.show();
        }
    }

}
