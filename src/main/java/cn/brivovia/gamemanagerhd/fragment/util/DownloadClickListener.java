/*
 * Routes taps on a game item's action button by action code: 1 starts a download, or opens the
 * game's server page in a browser fragment when it has no package to fetch; 2 pauses; 3 resumes
 * after a network check; 4 and 5 ask the application's message center to install or launch. Codes
 * 2 to 5 and the download path of code 1 record a statistics line built from statName and the game
 * id. Row taps and the other entry points open the game detail fragment, but only while the parent
 * fragment is attached and its activity is not finishing.
 */
package cn.brivovia.gamemanagerhd.fragment.util;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.DataKey;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.download.DownloadTaskHelper;
import cn.brivovia.gamemanagerhd.fragment.GameDetailFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.widget.GameItemListener;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.ui.MessageBoxDialog;

/**
 * 监听游戏的下载、暂停、继续、安装、打开等按钮的事件.
 * 
 */
public class DownloadClickListener implements GameItemListener {
    // 父Fragment
    private Fragment fragment;
    // 数据源
    private DataKey dataKey;
    /**
     * Passed on to the detail fragment as its source argument.
     */
    private String source;
    /**
     * When null, no statistics are recorded for any action.
     */
    private String statName;
    /**
     * Only the download statistic uses it, joined to statName with an underscore.
     */
    private String subName;

    /**
     * Without a subName, the download statistic uses statName alone.
     */
    public DownloadClickListener(Fragment fragment, DataKey dataKey, String source, String statName) {
        this(fragment, dataKey, source, statName, null);
    }

    public DownloadClickListener(Fragment fragment, DataKey dataKey, String source, String statName, String subName) {
        this.fragment = fragment;
        this.dataKey = dataKey;
        this.source = source;
        this.statName = statName;
        this.subName = subName;
    }

    /**
     * The data argument is cast to DownloadRecord for codes 2, 3 and 4, and it is ignored for
     * codes 1 and 5.
     */
    @Override
    public void onItemClick(View itemView, View actionBtn, GameItem game, int actionType, Object data) {
        if (game == null) {
            return;
        }
        
        // Used only for statistics; a negative id turns logging off in logStat and logStatWithSub.
        int gameId = game.getIntValue("game:id");
        
        switch (actionType) {
            case 1: {
                // 只有服务器地址
                if (isServiceOnly(game)) {
                    // A server-only game opens its svrUrl in a browser fragment, after closing any
                    // open dialog. The method then returns without logging or downloading, even
                    // when no MainActivity instance exists.
                    WebBrowserFragment browserFragment = WebBrowserFragment.newInstance(game.getStringValue("game:svrUrl"));
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null) {
                        activity.popDialog();
                        activity.addFragment(browserFragment);
                    }
                    
                    return;
                }
                // For example, statName "home", subName "top" and id 42 give
                // "btn_down`home_top`42`".
                logStatWithSub("btn_down`%1$s`%2$d`", gameId);
                // A final copy is needed so that the anonymous callback can start the same game
                // after the user confirms.
                final GameItem target = game;
                MessageBoxDialog.MessageBoxCallback askWifi = new MessageBoxDialog.MessageBoxCallback() {
                    @Override
                    public void onCancel(MessageBoxDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(MessageBoxDialog dialog) {
                        dialog.dismiss();
                        DownloadTaskHelper.downloadGame(target);
                    }
                };
                // Offline this only shows a toast; on a mobile network with "Wi-Fi only" on the
                // prompt comes first and confirming it starts the download.
                long size = (long) game.getIntValue("gpkg:fileSize") + game.getIntValue("gpkg:dataPkgsField:fileSize");
                // The two int sizes are each widened to long before they are added, so two 1.5 GB
                // packages total 3 GB instead of wrapping past the int range. A true result starts
                // the download here; a false result leaves the start to askWifi.
                if (BrivoViaClientApplication.getInstance().checkWifiBeforeDownload(size, askWifi)) {
                    DownloadTaskHelper.downloadGame(game);
                }
                break;
            }
            case 2: {
                logStat("btn_pause`%1$s`%2$d`", gameId);
                // A null record skips the stop, but the pause statistic has already been logged.
                DownloadRecord downloadRecord = (DownloadRecord) data;
                if (downloadRecord != null) {
                    DownloadServiceHelper.stopDownloadTask(downloadRecord);
                }
                break;
            }
            case 3: {
                logStat("btn_continue`%1$s`%2$d`", gameId);
                // Declared final so the confirm callback can resume this same record.
                final DownloadRecord downloadRecord = (DownloadRecord) data;
                if (downloadRecord != null) {
                	MessageBoxDialog.MessageBoxCallback callback = new MessageBoxDialog.MessageBoxCallback(){
        				@Override
        				public void onCancel(MessageBoxDialog dialog) {
        					dialog.dismiss();
        				}
        				
        				@Override
        				public void onConfirm(MessageBoxDialog dialog) {
        				    dialog.dismiss();
        				    DownloadServiceHelper.resumeDownloadTask(downloadRecord);
        				}
                	};
                	// Passes the remaining bytes; the download resumes at once only on a true
                	// result, otherwise the callback decides, and confirming it resumes the task.
                	boolean isWifiDownload = BrivoViaClientApplication.getInstance().checkWifiBeforeDownload(downloadRecord.fileLength - downloadRecord.downloadedBytes, callback);
        			// For example, a 100 MB file with 40 MB already downloaded is checked as 60
        			// MB.
        			if (isWifiDownload) {
        			    DownloadServiceHelper.resumeDownloadTask(downloadRecord);
        			}
                }
                break;
            }
            case 4: {
                logStat("btn_install`%1$s`%2$d`", gameId);
                final DownloadRecord downloadRecord = (DownloadRecord) data;
                // The install is handed to whatever listens for INSTALL_APP; this listener does no
                // install work itself.
                BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Message.Type.INSTALL_APP,
                        downloadRecord, 3);
                break;
            }
            case 5: {
                logStat("btn_open`%1$s`%2$d`", gameId);

                // The package name comes from the game item, not from data.
                String packageName = game.getStringValue("gpkg:packageName");
                BrivoViaClientApplication.getInstance().getMessageCenter().sendMessage(Message.Type.LAUNCH_APP,
                        packageName, 3);
                break;
            }
            // Unknown codes do nothing and log nothing.
            default: {
                break;
            }
        }
    }
    
	/**
	 * Returns true only when both package sizes sum to zero or less and game:hasSvr is set. For
	 * example, sizes 0 and 0 with hasSvr give true, while any positive total gives false whatever
	 * hasSvr says.
	 */
	private boolean isServiceOnly(GameItem game) {
		long fileSize = (long) game.getIntValue("gpkg:fileSize") + game.getIntValue("gpkg:dataPkgsField:fileSize");
		if (fileSize > 0)
			return false;
		return game.getBooleanValue("game:hasSvr");
	}

    /**
     * For example, statName "home" and id 42 give "btn_pause`home`42`". A null statName or a
     * negative id skips recording.
     */
    private void logStat(String format, int gameId) {
        if (statName != null && gameId >= 0) {
            Statistics.record(String.format(format, statName, gameId));
        }
    }

    /**
     * Same guard as logStat, but the first format argument becomes "statName_subName" when subName
     * is set.
     */
    private void logStatWithSub(String format, int gameId) {
        if (statName != null && gameId >= 0) {
            Statistics.record(String.format(format, subName != null ? statName + "_" + subName : statName, gameId));
        }
    }

    /**
     * Row actions open the detail fragment, despite the method name showFollowDialog.
     */
    @Override
    public void onItemAction(View view, GameItem game) {
        showFollowDialog(game);
    }

    /** A tap on a whole row; same as onItemAction. */
    public void onItemClick(View view, GameItem game) {
        onItemAction(view, game);
    }

    /** Same as onItemAction. */
    public void onDownloadClick(View view, GameItem game) {
        onItemAction(view, game);
    }

    /**
     * Returns quietly when the fragment is missing or detached or its activity is finishing, so a
     * late tap cannot show a dialog on a dead screen. The detail fragment gets the dataKey, source
     * and statName this listener was built with.
     */
    private void showFollowDialog(GameItem game) {
        if (fragment == null || game == null || fragment.isDetached()) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        GameDetailFragment.newInstance(game, dataKey, source, statName).show2(fragment.getFragmentManager());
    }
}
