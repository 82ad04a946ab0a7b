/*
 * An IntentService that reads the top task's package for each Game_Launch intent and reports the
 * change to notifiers. The notifiers' class names come from the app_launch_notifier string array;
 * they are built at onCreate and dropped at onDestroy. previousPackage and currentPackage persist
 * across intents. computeLaunchChange shifts them once per notifier, so notifyAllNotifiers
 * restores the starting pair before each notifier and keeps the pair from the last notifier that
 * changed it.
 */
package cn.brivovia.gamemanagerhd.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class AppLaunchService extends IntentService{
	private List<AppLaunchNotifier> notifiers = new ArrayList<AppLaunchNotifier>();
	private String previousPackage;
	private String currentPackage;

	
	public AppLaunchService() {
		super("AppLaunchService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		loadNotifiers();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String actionName = intent.getAction();
			if ("cn.brivovia.gamemanagerhd.action.Game_Launch".equals(actionName)) {
				notifyAllNotifiers();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseNotifiers();
	}

	private void notifyAllNotifiers(){
		// Trace: prev=A, cur=B, foreground C. Notifier 1 is unfiltered, so it gets (C, B) and the
		// fields become B, C. They are reset to A, B, and notifier 2, which filters C, gets
		// nothing. The loop ends with prev=B, cur=C.
		final String lastPrevious = previousPackage;
		final String lastCurrent = currentPackage;
		String nextPrevious = lastPrevious;
		String nextCurrent = lastCurrent;
		final int size = notifiers.size();
		for (int i=0; i<size; i++) {
			AppLaunchNotifier notifier = notifiers.get(i);
			if(notifier != null){
				previousPackage = lastPrevious;
				currentPackage = lastCurrent;
				notifyNotifier(notifier);
				if (previousPackage != lastPrevious || currentPackage != lastCurrent) {
					nextPrevious = previousPackage;
					nextCurrent = currentPackage;
				}
			}
		}
		previousPackage = nextPrevious;
		currentPackage = nextCurrent;
	}
	
	private void notifyNotifier(AppLaunchNotifier notifier){
		Pair<String, String> pkgPair = computeLaunchChange(notifier);
		if (null != pkgPair) {
			notifier.onLaunchChanged(pkgPair.first, pkgPair.second);
		}
	}
	
	private Pair<String, String> computeLaunchChange(AppLaunchNotifier notifier){
		Pair<String, String> ret = null;
		
		// The foreground package is read again for each notifier rather than once per intent.
		String newPackage = getForegroundPackage(); 
		// A null package, a filtered one, or the system package "android" produces no report and
		// leaves both fields unchanged.
		if(!isFiltered(notifier, newPackage) && null != newPackage) {
			if(!newPackage.equals("android")) {
				previousPackage = currentPackage;
				currentPackage = newPackage;
				// The order (new, old) matches the parameter order of onLaunchChanged.
				ret = new Pair<String, String>(currentPackage, previousPackage);
			}
		}
		
		return ret;
	}
	
	/**
	 * A null or empty filter list never filters anything.
	 */
	private boolean isFiltered(AppLaunchNotifier notifier, String packageName){
		boolean ret = false;
		List<String> filterList = notifier.getFilterList();
		if (null != filterList && filterList.size() > 0) {
			if(null != packageName) {
				ret = filterList.contains(packageName);
			}
		}
		return ret;
	}
	
	private String getForegroundPackage(){
		String packageName = null;
		try {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Only the top task is asked for; any exception ends in null, which
			// computeLaunchChange treats as no change.
			List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
			if (rti.size() != 0) {
				packageName = rti.get(0).topActivity.getPackageName().toString();
			}
		} catch (Exception e) {
		}
		return packageName;
    }
	
	private void loadNotifiers() {
		// Each entry must be the full name of an AppLaunchNotifier subclass with a public Context
		// constructor. An entry that fails to load is printed and skipped, and the rest still
		// load.
		final String[] notifiers = getResources().getStringArray(R.array.app_launch_notifier);
		if (null == notifiers || notifiers.length == 0) {
			return;
		}
		
		final int arrayLen = notifiers.length;
		for(int i = 0; i< arrayLen; i++) {
			try {
				Class<?> notifierClass = Class.forName(notifiers[i]);
				Class<?>[] paramTypes = {Context.class};
				Object[] paramValues = new Object[1];
				paramValues[0] = getApplicationContext();
				Constructor<?> sonConstructor = notifierClass.getConstructor(paramTypes);
				AppLaunchNotifier anyNotifier = (AppLaunchNotifier) sonConstructor.newInstance(paramValues);
				addNotifier(anyNotifier);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addNotifier(AppLaunchNotifier anyNotifier) {
		// contains uses equals, so a notifier equal to one already held is not added twice.
		if (anyNotifier != null && notifiers.contains(anyNotifier) == false) {
			notifiers.add(anyNotifier);
		}
	}
	
	private void releaseNotifiers() {
		if(notifiers != null && notifiers.size() > 0){
			notifiers.clear();
			notifiers = null;
		}
	}
}
