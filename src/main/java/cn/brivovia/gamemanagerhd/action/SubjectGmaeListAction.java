/*
 * Opens a subject game list for "subject_list" action URIs, using the one registered subject list
 * source. src names the source; the title, the stat code and the whole URI go to a new list
 * fragment, which replaces any open dialog on the activity.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;
import cn.brivovia.gamemanagerhd.action.datasource.SubjectListAction;
import cn.brivovia.gamemanagerhd.fragment.SubjectGameListFragment;

@ActionAlias(alias = "subject_list")
public class SubjectGmaeListAction extends MultiSourceAction {

	public SubjectGmaeListAction() {
		registerDefaultDataSource();
	}

	private void registerDefaultDataSource() {
		registerDataSource(new SubjectListAction());
	}
	
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		String dataSrc = uri.getQueryParameter(PARAM_DATA_SRC);
		if (TextUtils.isEmpty(dataSrc)) {
			return;
		}
		BaseListAction dataAction = getDataSource(dataSrc);
		if (dataAction == null) {
			return;
		}
		ActionDispatcher dispatcher = ActionDispatcher.getInstance();
		String title = dispatcher.getTitle(uri);
		String statCode = dispatcher.getStatCode(uri);
		// A missing or empty stat code falls back to the fixed code zz_xx, so the fragment always
		// receives a non-empty value.
		if (statCode == null || statCode.length() == 0) {
			statCode = "zz_xx";
		}
		SubjectGameListFragment fragment = SubjectGameListFragment.newInstance(title, dataAction, uri, statCode);
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.popDialog();
			activity.addFragment(fragment);
		}
	}

}
