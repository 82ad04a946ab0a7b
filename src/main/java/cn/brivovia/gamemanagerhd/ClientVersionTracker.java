/*
 * Detects a first run or a version upgrade by comparing the version code saved in the
 * "BrivoViaClient" preferences with the installed package's code, then passes these events to a
 * fixed set of callbacks. The constructor decides the state once. Callbacks are registered only
 * when the installed code is higher than the saved one, so both dispatch methods do nothing
 * otherwise. Callers run dispatchStart, then their own work, then dispatchFinish. dispatchFinish
 * stores the current code, so the next launch no longer sees an upgrade.
 */
package cn.brivovia.gamemanagerhd;

import android.content.Context;
import android.content.SharedPreferences;

import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.ShortcutHelper;
import cn.brivovia.gamemanagerhd.util.UserInfoBackupManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Workflow is responsible for the first run and upgrade.
 *
 */
public class ClientVersionTracker {

    private Context context;
    
    /**
     * Version code saved by the last dispatchFinish. It is 0 on a first run, so any positive
     * installed code counts as an upgrade.
     */
    private int lastVersionCode;
    
    private int currentVersionCode;
    
    private boolean firstRun = false;
    
    private List<VersionCallback> listeners;
    
    /**
     * A missing uuid marks a first run. Because lastVersionCode is then 0, an installed code of 3
     * also makes isVersionUpgraded true, so both the first-run and the upgrade callbacks fire.
     */
    ClientVersionTracker(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        String uuid = prefs.getString("pref_uuid", null);
        if (uuid == null) {
            firstRun = true;
            lastVersionCode = 0;
        }else{
            // Falls back to 1 when a uuid exists but no code was saved; an installed code of 1
            // then counts as no upgrade.
            lastVersionCode = prefs.getInt("prefs_key_last_client_versioncode", 1);
        }
        currentVersionCode = PackageUtil.getVersionCode(context);
        if(isVersionUpgraded()){
            registerListeners();
        }
    }
    
    private void registerListeners(){
        // Callbacks run in the order they are added here. The initial capacity is only a hint, and
        // the list grows to hold all five.
        listeners = new ArrayList<ClientVersionTracker.VersionCallback>(2);
        listeners.add(new ShortcutHelper.AppShortcutCallback());
        listeners.add(new AppListManager.UpgradeDirtyDataWorker());
        listeners.add(new AppListManager.ModelReporter());
        listeners.add(new UserInfoBackupManager.UserInfoBackupWorker());
        listeners.add(new ShortcutHelper.MyGameShortcutCallback());
    }

    public boolean isFirstRun(){
        return firstRun;
    }
    
    public boolean isVersionUpgraded(){
        return currentVersionCode > lastVersionCode;
    }

    /**
     * On a first run or an upgrade the "My Games" shortcut was made before any game ids were known,
     * so its icon needs redrawing once they arrive.
     */
    public boolean isShortcutStale(){
        return isFirstRun() || isVersionUpgraded();
    }
    
    public void dispatchStart(){
        // A null list means the constructor saw no upgrade, so there is nothing to dispatch.
        if(listeners == null || listeners.size() == 0){
            return;
        }
        
        if(isFirstRun()){
            for(VersionCallback listener : listeners){
                if(listener != null){
                    listener.onFirstRunStart(this, currentVersionCode);
                }
            }
        }
        
        // Runs after the first-run loop, not instead of it.
        if(isVersionUpgraded()){
            for(VersionCallback listener : listeners){
                if(listener != null){
                    listener.onUpgradeStart(this, lastVersionCode, currentVersionCode);
                }
            }
        }
        
    }
    
    public void dispatchFinish(){
        if(listeners == null || listeners.size() == 0){
            return;
        }
        
        if(isFirstRun()){
            for(VersionCallback listener : listeners){
                if(listener != null){
                    listener.onFirstRunFinish(this, currentVersionCode);
                }
            }
        }
        
        if(isVersionUpgraded()){
            for(VersionCallback listener : listeners){
                if(listener != null){
                    listener.onUpgradeFinish(this, lastVersionCode, currentVersionCode);
                }
            }
        }
        
        // Stored only after every callback's finish hook has returned. commit writes
        // synchronously.
        SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        prefs.edit().putInt("prefs_key_last_client_versioncode", currentVersionCode).commit();
    }
    
    /**
     * Every hook has an empty default, so a subclass overrides only the events it handles.
     */
    public static abstract class VersionCallback{
        public void onFirstRunStart(ClientVersionTracker tracker, int currentVersion){};
        
        public void onFirstRunFinish(ClientVersionTracker tracker, int currentVersion){};
        
        public void onUpgradeStart(ClientVersionTracker tracker, int lastVersion, int currentVersion){};
        
        public void onUpgradeFinish(ClientVersionTracker tracker, int lastVersion, int currentVersion){};
    }
}
