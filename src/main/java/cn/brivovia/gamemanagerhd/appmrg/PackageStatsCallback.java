/*
 * Delivers package size stats and a success flag from PackageSizeLoader.
 */
package cn.brivovia.gamemanagerhd.appmrg;

import android.content.pm.PackageStats;

/**
 * 回调函数，带回package大小
 * 
 */
public interface PackageStatsCallback {

    void onStatsReceived(PackageStats pStats, boolean succeeded);

}
