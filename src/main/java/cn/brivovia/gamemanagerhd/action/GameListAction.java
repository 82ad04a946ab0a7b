/*
 * Opens a game grid list for "list" action URIs. The constructor registers the free and collection
 * list sources, and startFragment looks up the one named by the src parameter. It hands that
 * source, the dispatcher's title and stat code, and the whole URI to a new grid fragment, which
 * replaces any open dialog on the activity.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.FragmentManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.action.datasource.BaseListAction;
import cn.brivovia.gamemanagerhd.action.datasource.CollectionListAction;
import cn.brivovia.gamemanagerhd.action.datasource.FreeListAction;
import cn.brivovia.gamemanagerhd.fragment.GameGridFragment;

@ActionAlias(alias = "list")
public class GameListAction extends MultiSourceAction {

	public GameListAction() {
		registerDefaultDataSource();
	}

	private void registerDefaultDataSource() {
		registerDataSource(new FreeListAction());
		registerDataSource(new CollectionListAction());
	}
	
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		String dataSrc = uri.getQueryParameter(PARAM_DATA_SRC);
		if (TextUtils.isEmpty(dataSrc)) {
			return;
		}
		// An src with no registered source gives null and ends the action.
		BaseListAction dataAction = getDataSource(dataSrc);
		if (dataAction == null) {
			return;
		}
		ActionDispatcher dispatcher = ActionDispatcher.getInstance();
		String title = dispatcher.getTitle(uri);
		String statCode = dispatcher.getStatCode(uri);
		GameGridFragment fragment = GameGridFragment.newInstance(title, dataAction, uri, statCode);
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.popDialog();
			activity.addFragment(fragment);
		}
	}

}
