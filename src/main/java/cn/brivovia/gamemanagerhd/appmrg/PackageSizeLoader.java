/*
 * Fetches the size of an installed package. fetchSize calls getPackageSizeInfo, found by
 * reflection on the PackageManager's runtime class, with a StatsObserver whose Binder callback
 * later forwards the stats to the caller. If that call fails, it reports the APK file length as
 * codeSize with succeeded true and then rethrows. fetchSizeQuietly wraps this and discards any
 * exception.
 */
package cn.brivovia.gamemanagerhd.appmrg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 异步加载安装包的大小
 * 
 */
public class PackageSizeLoader {

    public void fetchSize(Context ctx, String pkgName, PackageStatsCallback callback)
            throws PackageManager.NameNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // A null package name returns without ever calling the callback.
        if (pkgName == null) {
            return;
        }
        PackageManager pManager = ctx.getPackageManager();

        try {
            // get system method
            Method getPackageSizeInfo = pManager.getClass().getDeclaredMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            StatsObserver statsObserver = new StatsObserver();
            statsObserver.callback = callback;
            getPackageSizeInfo.invoke(pManager, pkgName, statsObserver);
        } catch (Exception e) {

            // get system method error. then get apk size.
            ApplicationInfo packageInfo = pManager.getApplicationInfo(pkgName, 0);
            File file = new File(packageInfo.publicSourceDir);
            Long packageSize = Long.valueOf((int) file.length());

            PackageStats pStats = new PackageStats(pkgName);

            pStats.codeSize = packageSize;

            callback.onStatsReceived(pStats, true);

            // The callback has already received the fallback size, so callers must not treat this
            // exception as meaning there is no result.
            throw e;
        }
    }

    public static PackageSizeLoader fetchSizeQuietly(Context ctx, String pkgName,
            PackageStatsCallback callback) {
        PackageSizeLoader loader = new PackageSizeLoader();
        try {
            loader.fetchSize(ctx, pkgName, callback);
        } catch (Exception e) {
        }
        return loader;
    }
    
    public class StatsObserver extends IPackageStatsObserver.Stub {

        /**
         * Set before the observer is handed to the system; if it is null, the result is dropped.
         */
        public PackageStatsCallback callback;

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            if (callback != null) {
                callback.onStatsReceived(pStats, succeeded);
            }
        }

    }

}
