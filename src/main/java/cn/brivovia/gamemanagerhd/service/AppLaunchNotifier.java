/*
 * Base type for listeners that AppLaunchService builds by reflection through a public one-argument
 * Context constructor, then calls with the new and the previous foreground package. Packages in
 * the filter list are not reported to this notifier.
 */
package cn.brivovia.gamemanagerhd.service;

import android.content.Context;

import java.util.List;

public abstract class AppLaunchNotifier {
	private List<String> mFilterList = null;

	protected Context mContext;
	public AppLaunchNotifier(Context context) {
		mContext = context;
	}
	
	public void setFilterList(List<String> list){
		// A null list is ignored, so an earlier list stays in place.
		if(null != list){
			mFilterList = list;
		}
	}
	
	public List<String> getFilterList() {
		return mFilterList;
	}
	
	abstract public void onLaunchChanged(String newAppPkg, String oldAppPkg);
}
