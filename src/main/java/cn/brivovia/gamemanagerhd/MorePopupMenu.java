/*
 * Builds a drop-down menu under an anchor view with four entries (settings, about, upgrade check
 * and feedback) and shows it as soon as it is constructed. Clicks on the entries come back to
 * onClick. It opens the matching dialog or fragment, records a statistics event for three of the
 * entries, and dismisses the popup after any click.
 */
package cn.brivovia.gamemanagerhd;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import cn.brivovia.gamemanagerhd.fragment.AboutDialogFragment;
import cn.brivovia.gamemanagerhd.fragment.SettingDialogFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.network.BrivoViaApi;
import cn.brivovia.gamemanagerhd.service.UpgradeService;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

public class MorePopupMenu implements OnClickListener {

    private PopupWindow popupWindow;

    /**
     * View that the popup drops down from in showPopup.
     */
    private View anchorView;

    private MainActivity activity;


    public MorePopupMenu(MainActivity activity, View anchorView) {
        this.anchorView = anchorView;
        this.activity = activity;
        setupPopup(activity);
    }
    
    /**
     * Inflated with a null parent, so the layout root's size params are not used; the window is
     * sized to wrap content instead.
     */
    private void setupPopup(Context context){
        View contentView = LayoutInflater.from(context).inflate(R.layout.action_bar_more_pop, null);
        contentView.findViewById(R.id.setting).setOnClickListener(this);
        contentView.findViewById(R.id.about).setOnClickListener(this);
        contentView.findViewById(R.id.updating).setOnClickListener(this);
        contentView.findViewById(R.id.feedback).setOnClickListener(this);
        
        popupWindow = new PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // An empty background drawable lets the outside-touch setting close the popup on older
        // Android releases, where PopupWindow ignores outside touches without a background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        // A focusable popup receives key events, so the back key can close it.
        popupWindow.setFocusable(true);
        
        showPopup();
    }

    public void showPopup() {
        // Keeps a second call from showing the window again while it is already up.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.setting:
            SettingDialogFragment settingFragment = new SettingDialogFragment();
            settingFragment.showIn(activity.getFragmentManager());
            Statistics.recordWithArgs("btn_setting", "gd");
            break;
        case R.id.about:
            AboutDialogFragment about = new AboutDialogFragment();
            about.showAboutDialog(activity.getFragmentManager());
            Statistics.recordWithArgs("btn_about", "gd");
            break;
        case R.id.updating:
            // If UpgradeService is already running, a toast is shown instead of starting another
            // check.
            if(CommonUtil.isServiceRunning(activity, UpgradeService.class.getCanonicalName())){
                BrivoViaClientApplication.getInstance().showToast("已启动后台下载,请稍候...");
            }else{
                activity.checkForClientUpgrade();
            }
            Statistics.recordWithArgs("btn_checkselfupgrade", "gd");
            break;
        case R.id.feedback:
            WebBrowserFragment feedbackBrowser = WebBrowserFragment.newInstanceWithTitle(
                    BrivoViaApi.getFeedbackUrl(activity.getApplicationContext()),
                    activity.getString(R.string.feedback_web_title));
            // The feedback page is pushed through the MainActivity singleton and is skipped when
            // that is null.
            MainActivity act = MainActivity.getInstance();
            if (act != null) {
                act.pushFragment(feedbackBrowser, "ActionBarMorePop");
            }
            break;
        default:
            break;
        }
        // Runs for every id, including unknown ones, so the menu closes after any click.
        popupWindow.dismiss();
    }

}
