/*
 * Handles "dialog" action URIs by the name query parameter: "report" opens the report dialog with
 * the gameid, gamename and gameversion parameters, and "setting" opens a new settings dialog on
 * the main activity's fragment manager. Any other name does nothing.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.fragment.SettingDialogFragment;
import cn.brivovia.gamemanagerhd.util.DownloadDialogs;

@ActionAlias(alias = "dialog")
public class AppDialogAction extends AbstractAction {

	private static final String PARAM_NAME = "name";
	
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		String dialogName = uri.getQueryParameter(PARAM_NAME);
		// A missing or empty name ends the action before the activity is looked up.
		if (dialogName == null || dialogName.length() == 0) {
			return;
		}
		MainActivity activity = MainActivity.getInstance();
		// Both dialogs are opened through the shared activity, so a null instance ends the action.
		if (activity == null) {
			return;
		}
		if ("report".equals(dialogName)) {
			openReportDialog(uri, activity);
		} else if ("setting".equals(dialogName)) {
			openSettingDialog(activity);
		}
	}
	
	private void openReportDialog(Uri uri, MainActivity activity) {
		String gameId = uri.getQueryParameter("gameid");
		String gameName = uri.getQueryParameter("gamename");
		String gameVersion = uri.getQueryParameter("gameversion");
		DownloadDialogs.showReportDialog(activity, gameId, gameName, gameVersion);
	}
	
	private void openSettingDialog(MainActivity activity) {
		SettingDialogFragment dialog = new SettingDialogFragment();
		dialog.showIn(activity.getFragmentManager());
	}

}
