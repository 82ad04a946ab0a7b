/*
 * Switches inside the app for "apppage" action URIs, where the src parameter picks between
 * selecting a main tab and pushing a fragment. A tab switch clears the back stack and passes an
 * optional target string to the tab in a Bundle. A fragment switch builds a net-game or subjects
 * fragment and adds it on the shared activity. Any other src, or an empty name, leaves the screen
 * unchanged.
 */
package cn.brivovia.gamemanagerhd.action;

import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.fragment.GameGridFragment2;
import cn.brivovia.gamemanagerhd.fragment.gift.NetGame.NetGameFragment;

/**
 * 应用相关的跳转, 如各种Tab, 各种Fragment之间相互跳转
 * 
 * 注意: 请不要把Tab, Fragment, Activity等混肴了
 */
@ActionAlias(alias = "apppage")
public class AppPageAction extends AbstractAction {
	
	private static final String DATA_SOURCE_TAB = "tab";
	private static final String DATA_SOURCE_FRAGMENT = "fragment";
	
	private static final String TAB_NAME_HOME = "home";
	private static final String TAB_NAME_RANK = "rank";
	private static final String TAB_NAME_CATEGORY = "category";
	private static final String TAB_NAME_DOWNLOAD = "download";

	public static final String PARAM_NAME = "name";
	public static final String PARAM_TARGET = "target";
	
	private static final String FRAGMENT_SUBJECTS = "subjects";
	private static final String FRAGMENT_NETGAME = "netgame";
	
	@Override
	public void startFragment(FragmentManager fm, Uri uri) {
		String src = uri.getQueryParameter(PARAM_DATA_SRC);
		String name = uri.getQueryParameter(PARAM_NAME);
		String target = uri.getQueryParameter(PARAM_TARGET);
		
		if (DATA_SOURCE_TAB.equals(src)) {
			startSwitchTab(name, target);
		} else if (DATA_SOURCE_FRAGMENT.equals(src)) {
			startSwitchFragment(name, target);
		}
	}
	
	private void startSwitchTab(String name, String target) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
			
		MainActivity activity = MainActivity.getInstance();
		if (activity == null) {
			return;
		}
		
		// Unknown tab names fall back to the home tab: name=rank selects TAB_RANK, while name=foo
		// selects TAB_HOME.
		int tabPosition = getTabPosition(name);
		
		// args stays null when no target is given, so the tab receives no arguments rather than an
		// empty Bundle.
		Bundle args = null;
		if (!TextUtils.isEmpty(target)) {
			args = new Bundle();
			args.putString(AppPageAction.PARAM_TARGET, target);
		}
		
		// The back stack is cleared before the tab is selected, so no earlier pushed fragment
		// stays on top of the chosen tab.
		activity.clearBackStack();
		activity.selectTabWithArgs(tabPosition, args);
	}
	
	private void startSwitchFragment(String name, String target) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		Fragment fragment;
		// target is passed to the net-game fragment as its type; the subjects fragment takes no
		// target.
		if (FRAGMENT_NETGAME.equals(name)) {
			fragment = NetGameFragment.newInstanceByType("网游专区", target);	
		} else if (FRAGMENT_SUBJECTS.equals(name)) {
			fragment = GameGridFragment2.newInstance();
		} else {
			return;
		}
		
		MainActivity activity = MainActivity.getInstance();
		if (activity != null) {
			activity.addFragment(fragment);
		}
	}
	
	private int getTabPosition(String tabName) {
		
		int tabPosition = MainActivity.TAB_HOME;
		
		if (TAB_NAME_RANK.equals(tabName)) {
			tabPosition = MainActivity.TAB_RANK;
		} else if (TAB_NAME_CATEGORY.equals(tabName)) {
			tabPosition = MainActivity.TAB_CATEGORY;
		} else if (TAB_NAME_DOWNLOAD.equals(tabName)) {
			tabPosition = MainActivity.TAB_DOWNLOAD;
		}
		
		return tabPosition;
	}

}
