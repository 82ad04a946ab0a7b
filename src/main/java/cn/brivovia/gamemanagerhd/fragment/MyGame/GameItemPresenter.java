/*
 * Drives the per-game popup menu. bindView stores the clicked DownloadItem as the tag of every
 * menu view, and sets the action button and menu items from the item's install and download state.
 * onClick routes taps to handlers that read that tag back. The views also carry state between the
 * two halves: the action button holds a second tag naming its action, and the delete item's
 * visible text decides uninstall versus delete. Handlers post typed messages to the application
 * message center, open pages through ActionDispatcher, report stats and then dismiss the popup
 * stored by the last bindView.
 */
package cn.brivovia.gamemanagerhd.fragment.MyGame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.fragment.util.DownloadServiceHelper;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.pojo.InstalledApp;
import cn.brivovia.gamemanagerhd.share.ShareDialog;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;
import cn.brivovia.gamemanagerhd.util.PackageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GameItemPresenter implements View.OnClickListener {
    private BrivoViaClientApplication app;

    /**
     * Per-game JSON read once from the application at construction. Each key is a game id as a
     * string, matched against appInfo.rank, and each entry holds an int "flag" bit set that
     * getFlag reads.
     */
    private JSONObject appFlags;

    /**
     * Popup from the latest bindView call; onClick dismisses it after any click, so bindView must
     * run before the menu is used.
     */
    private PopupWindowHelper popup;
    /**
     * Placeholder character at the start of the action button text; setButtonLabel replaces it
     * with the status icon.
     */
    private final String marker = "@";

    GameItemPresenter(BrivoViaClientApplication app) {
        this.app = app;
        appFlags = app.getGameInfo();
    }

    /**
     * Must run for each item before the popup is shown, because the click handlers get the item
     * only from these tags and would otherwise act on the previously bound item.
     */
    public void bindView(PopupWindowHelper popup, DownloadItem record) {
        View contentView = popup.getContentView();
        Button actionBtn = (Button) contentView.findViewById(R.id.button);
        actionBtn.setTag(record);
        TextView uninstallBtn = (TextView) contentView.findViewById(R.id.textView_delete);
        uninstallBtn.setTag(record);

        TextView detailBtn = (TextView) contentView.findViewById(R.id.textView_detail);
        detailBtn.setTag(record);

        TextView strategyBtn = (TextView) contentView.findViewById(R.id.textView_strategies);
        strategyBtn.setTag(record);
        TextView forumBtn = (TextView) contentView.findViewById(R.id.textView_forum);
        forumBtn.setTag(record);
        TextView shareBtn = (TextView) contentView.findViewById(R.id.textView_share);
        shareBtn.setTag(record);

        updateActionButton(record, actionBtn, uninstallBtn);
        updateMenuItemsEnabled(record, detailBtn, strategyBtn, forumBtn, shareBtn);
        // Kept so that onClick can close this popup once a menu item has been handled.
        this.popup = popup;
    }

    /**
     * Picks the action button's action id (launch, stop, resume or install) and label, and the
     * delete item's text and enabled state, from the installed app and the download record. Only
     * the installed-and-current branch labels the delete item "uninstall"; every other branch
     * labels it "delete", and onDeleteClick relies on that text.
     */
    private void updateActionButton(DownloadItem record, Button actionBtn, TextView deleteBtn) {
        boolean deletable = true;
        InstalledApp app = record.appInfo;
        DownloadRecord download = record.downloadRecord;

        // Example: installed versionCode 10 with a finished (state 3) download of versionCode 10
        // stays in this branch; a finished download of versionCode 11 goes to the else branch and
        // offers install.
        if (app != null && (download == null || download.state == 3 && download.versionCode <= app.packageInfo.versionCode)) {
            // App installed and no need to upgrade
            deleteBtn.setText(R.string.uninstall);
            deleteBtn.setEnabled(true);
            actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_launch);
            setButtonLabel(actionBtn, R.string.launch, R.drawable.ic_popup_btn_status_open);
        } else {
            int state = download.state;
            if (state == 1 || state == 0) {
                // The game is being downloaded
                actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_stop);
                setButtonLabel(actionBtn, R.string.stop, R.drawable.ic_popup_btn_status_pause);
            } else if (state == 2 || state == 4) {
                actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_resume);
                setButtonLabel(actionBtn, R.string.resume, R.drawable.ic_popup_btn_status_start);
            } else if (state == 3) {
                // The download has finished
                if (app != null && app.packageInfo.versionCode >= download.versionCode) {
                    actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_launch);
                    setButtonLabel(actionBtn, R.string.launch, R.drawable.ic_popup_btn_status_open);
                } else {
                    actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_install);
                    setButtonLabel(actionBtn, R.string.install, R.drawable.ic_popup_btn_status_install);
                }
            } else {
                // States 5 and 6 still show the install label, but both the action button and the
                // delete item are disabled.
                if (state == 5 || state == 6) {
                    actionBtn.setEnabled(false);
                    deletable = false;
                }
                actionBtn.setTag(R.id.popup_menu_btn_id, R.id.popup_menu_btn_install);
                setButtonLabel(actionBtn, R.string.install, R.drawable.ic_popup_btn_status_install);
            }
            deleteBtn.setText(R.string.delete);
            deleteBtn.setEnabled(deletable);
        }
    }

    /**
     * Enables the four menu items from the game's flag bits, or from fallbacks when getFlag finds
     * no entry.
     */
    private void updateMenuItemsEnabled(DownloadItem record, TextView detailBtn, TextView strategyBtn,
                                        TextView forumBtn, TextView shareBtn) {
        int flag = getFlag(appFlags, record);

        if (flag == -1) {
            // Without an entry, detail stays available unless the item has no download record and
            // its rank is -1; strategy, forum and share are turned off.
            if (record.downloadRecord == null && record.appInfo.rank == -1) {
                detailBtn.setEnabled(false);
            } else {
                detailBtn.setEnabled(true);
            }
            strategyBtn.setEnabled(false);
            forumBtn.setEnabled(false);
            shareBtn.setEnabled(false);
        } else {
            // Bit 1 enables forum, bit 2 strategy and bit 4 detail; for example, flag 5 enables
            // forum and detail and disables strategy.
            if ((flag & 1) > 0) {
                forumBtn.setEnabled(true);
            } else {
                forumBtn.setEnabled(false);
            }
            if ((flag & 2) > 0) {
                strategyBtn.setEnabled(true);
            } else {
                strategyBtn.setEnabled(false);
            }

            if ((flag & 4) > 0) {
                detailBtn.setEnabled(true);
            } else {
                detailBtn.setEnabled(false);
            }

            // Share ignores the flag bits and depends only on a positive rank.
            if (record.appInfo.rank > 0) {
                shareBtn.setEnabled(true);
            } else {
                shareBtn.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the entry keyed by appInfo.rank as a string and returns its "flag" int. Returns -1
     * when the JSON or the installed app is absent, when the key is missing, or when the entry
     * cannot be read as an object with an int flag.
     */
    private int getFlag(JSONObject appFlag, DownloadItem record) {
        int flag = -1;

        if (appFlag != null && record.appInfo != null) {
            String appid = String.valueOf(record.appInfo.rank);
            if (appFlag.has(appid)) {
                try {
                    JSONObject obj = appFlag.getJSONObject(appid);
                    flag = obj.getInt("flag");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Registers this presenter on the six menu views of a content view; the per-item data arrives
     * later through the tags set in bindView.
     */
    public void setClickListeners(View contentView) {
        contentView.findViewById(R.id.button).setOnClickListener(this);
        View view = contentView.findViewById(R.id.textView_strategies);
        view.setOnClickListener(this);
        contentView.findViewById(R.id.textView_forum).setOnClickListener(this);
        contentView.findViewById(R.id.textView_delete).setOnClickListener(this);
        contentView.findViewById(R.id.textView_detail).setOnClickListener(this);
        contentView.findViewById(R.id.textView_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.button:
                onButtonClick((Button) v);
                break;
            case R.id.textView_forum:
                onForumClick((TextView)v);
                break;
            case R.id.textView_strategies:
                onStrategyClick((TextView) v);
                break;
            case R.id.textView_detail:
                onDetailClick ((TextView) v);
                break;
            case R.id.textView_delete:
                onDeleteClick ((TextView) v);
                break;
            case R.id.textView_share:
                onShareClick(v);
                break;
            default:
                break;

        }

        // The popup closes after any click, including ids that match no case.
        if (popup != null) {
            popup.dismiss();
        }
    }

    private void onForumClick(TextView v) {
        DownloadItem record = (DownloadItem) v.getTag();
        // The stat is reported before the activity check, so it is sent even when no page opens.
        GameStats.reportWithGame("btn_bbs", "wdyx_qbyx_pp", record);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            int gameId = getGameId(record);
            // The game id fills %d, so gid 123 yields a query ending in gid=123&type=forum; the
            // strategy handler differs only in type=guide.
            ActionDispatcher.getInstance().startPage(activity, String.format("module=news&src=gid&gid=%d&type=forum", gameId));
        }
    }

    private void onStrategyClick(TextView v) {
        DownloadItem record = (DownloadItem) v.getTag();
        GameStats.reportWithGame("btn_strategy", "wdyx_qbyx_pp", record);
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            int gameId = getGameId(record);
            ActionDispatcher.getInstance().startPage(activity, String.format("module=news&src=gid&gid=%d&type=guide", gameId));
        }
    }

    private void onDeleteClick(TextView v) {
        Resources r = app.getResources();
        DownloadItem record = (DownloadItem) v.getTag();

        // The action is chosen by comparing the shown text with the localized uninstall and delete
        // strings set in updateActionButton, so changing either label there changes which branch
        // runs.
        String text = v.getText().toString();
        if (text.equals(r.getString(R.string.uninstall))) {
            app.getMessageCenter().post(Message.Type.UNINSTALL_APP, record.appInfo.packageInfo.packageName, 3);
            GameStats.reportWithGame("btn_uninstall", "wdyx_qbyx_pp", record);

        } else if (text.equals(r.getString(R.string.delete))) {
            // The whole download record travels as message data; MyGameFragment answers it with a
            // delete confirmation dialog.
            app.getMessageCenter().post(Message.Type.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, record.downloadRecord, 3);
        }
    }

    private void onDetailClick(TextView v) {
        int gameId = getGameId((DownloadItem) v.getTag());
        // The game id is the message data; MyGameFragment casts it back to Integer to open the
        // detail dialog.
        app.getMessageCenter().post(Message.Type.OPEN_GAME_DETAIL_DIALOG, gameId, 3);
    }

    private void onShareClick(View v) {
        DownloadItem record = (DownloadItem) v.getTag();
        int gameId = getGameId(record);
        String appName = getAppName(record);
        Bitmap icon = getIcon(record);

        // The dialog is built on MainActivity's current instance.
        ShareDialog shareDialog = new ShareDialog(MainActivity.getInstance(), gameId, icon, appName);
        shareDialog.show();
    }

    /**
     * Installed apps use their rank as the game id; otherwise the download record's gameId is
     * used, so one of the two must be non-null.
     */
    private int getGameId(DownloadItem record) {
        return record.appInfo != null ? record.appInfo.rank : record.downloadRecord.gameId;
    }
    /**
     * Returns the installed app's icon bitmap, or decodes the bundled icon resource when the game
     * is only downloaded.
     */
    private Bitmap getIcon(DownloadItem record) {
        Bitmap icon;
        if (record.appInfo != null) {
            Drawable d = PackageUtil.getAppIcon(app.getPackageManager(), record.appInfo.packageInfo.applicationInfo);
            // PackageUtil.getAppIcon gives the icon as a BitmapDrawable.
            icon = ((BitmapDrawable) d).getBitmap();
        } else {
            icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon);
        }
        return icon;
    }

    /**
     * Name precedence: the item's title first; then, for an installed app, its path when rank is
     * positive or its package label otherwise; then the download record's app name.
     */
    private String getAppName(DownloadItem record) {
        String appName;
        if (record.title != null) {
            appName = record.title.toString();
        } else if (record.appInfo != null) {
            if (record.appInfo.rank > 0) {
                appName = record.appInfo.path;
            } else {
                appName = PackageUtil.getAppLabel(app.getPackageManager(), record.appInfo.packageInfo.applicationInfo);
            }
        } else {
            appName = record.downloadRecord.appName;
        }
        return appName;
    }

    /**
     * Runs the action stored under popup_menu_btn_id by updateActionButton; the tag is read back
     * as text and parsed to an int.
     */
    private void onButtonClick(Button actionBtn) {
        DownloadItem record = (DownloadItem) actionBtn.getTag();
        DownloadRecord download = record.downloadRecord;

        int id = Integer.parseInt(actionBtn.getTag(R.id.popup_menu_btn_id).toString());
        switch (id) {
            case R.id.popup_menu_btn_install:
                app.getMessageCenter().post(Message.Type.INSTALL_APP, download, 3);
                GameStats.reportWithGame("btn_install", "wdyx_qbyx", record);
                break;
            case R.id.popup_menu_btn_launch:
                app.getMessageCenter().post(Message.Type.LAUNCH_APP, record.appInfo.packageInfo.packageName, 3);
                GameStats.reportWithGame("btn_open", "wdyx_qbyx", record);
                break;
            case R.id.popup_menu_btn_stop:
                // Stopping needs a download record; without one, nothing happens and no stat is
                // sent.
                if (download == null) {
                    break;
                }
                DownloadServiceHelper.stopDownloadTask(download);
                // The label flips to resume at once, and onClick then dismisses the popup.
                setButtonLabel(actionBtn, R.string.resume, R.drawable.ic_popup_btn_status_start);
                GameStats.reportWithGame("btn_pause", "wdyx_qbyx", record);    
                break;
            case R.id.popup_menu_btn_resume:
                resumeDownload(actionBtn, download);
                break;
            default:
                // An unknown action id falls back to launching, which needs an installed app.
                app.getMessageCenter().post(Message.Type.LAUNCH_APP, record.appInfo.packageInfo.packageName, 3);
                GameStats.reportWithGame("btn_open", "wdyx_qbyx", record);
            	break;
        }
    }

    /**
     * Resumes a paused download, possibly after a wifi confirmation, and switches the button to
     * its stop label.
     */
    private void resumeDownload(Button actionBtn, final DownloadRecord download) {
        if(download == null){
            return;
        }

        // Confirming resumes the same record captured here; cancelling only closes the dialog.
        MessageBoxDialog.MessageBoxCallback callback = new MessageBoxDialog.MessageBoxCallback() {

            @Override
            public void onConfirm(MessageBoxDialog dialog) {
                dialog.dismiss();
                DownloadServiceHelper.resumeDownloadTask(download);
            }

            @Override
            public void onCancel(MessageBoxDialog dialog) {
                dialog.dismiss();
            }
        };
        // The argument is the remaining byte count. The download resumes only if the wifi check
        // passes; otherwise the callback runs and confirming resumes the task.
        if (app.checkWifiBeforeDownload(download.fileLength - download.downloadedBytes,
                callback)) {
            // On a true result the task resumes here directly; with fileLength 5000 and 2000 bytes
            // done, the check was asked about 3000 bytes.
            DownloadServiceHelper.resumeDownloadTask(download);
        }
        // The stop label is set and the stat reported even while the resume is still waiting on
        // the wifi dialog.
        setButtonLabel(actionBtn, R.string.stop, R.drawable.ic_popup_btn_status_pause);
        GameStats.report("btn_continue", "wdyx_qbyx", download.gameId);
    }

    /**
     * Builds "@  label" and turns the marker into an image span so the icon shows before the
     * label; for "Stop" the text is "@  Stop" and the span covers index 0 to 1.
     */
    private void setButtonLabel(Button actionBtn, int strId, int iconId) {
        String text = marker + "  " + app.getString(strId);
        SpannableStringBuilder sb = new SpannableStringBuilder(text);

        int start = text.indexOf(marker);
        int end = start + marker.length();

        Drawable statusIcon = app.getResources().getDrawable(iconId);
        // ImageSpan draws within the drawable's bounds, so these are set to the intrinsic size
        // first; a drawable with empty bounds would draw nothing.
        statusIcon.setBounds(0, 0, statusIcon.getIntrinsicWidth(),
                statusIcon.getIntrinsicHeight());
        sb.setSpan(new ImageSpan(statusIcon), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBtn.setText(sb);
    }
}
