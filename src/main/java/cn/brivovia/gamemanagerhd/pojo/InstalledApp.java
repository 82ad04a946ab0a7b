/*
 * Wraps an installed package's PackageInfo with a rank, extra data, a path and size statistics,
 * and makes lists of these wrappers sortable by last install or update time.
 */
package cn.brivovia.gamemanagerhd.pojo;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;

import java.io.File;

@SuppressLint("NewApi")
public class InstalledApp implements Comparable {

    /**
     * Stays -1 until some caller assigns a rank.
     */
    public int rank = -1;
    public PackageInfo packageInfo;
    public ExtraInfo extra;
    public String path;
    public PackageStats stats;

    @Override
    public int compareTo(Object obj) {
        // The cast throws ClassCastException if the compared object is not an InstalledApp.
        InstalledApp other = (InstalledApp) obj;
        return compareInstallTime(other);
    }

    public InstalledApp(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    /**
     * Returns 1 when this app is older, 0 when it is the same age, otherwise -1, so sorting puts
     * the newest first.
     */
    public int compareInstallTime(InstalledApp other) {
        int result = -1;
        // PackageInfo.lastUpdateTime exists only from API level 9 onward, hence this runtime check
        // and the NewApi suppression on the class.
        if (Build.VERSION.SDK_INT >= 9) {
            // With this time at 100 and the other at 200, the result is 1. With 300 against 200,
            // the branch is skipped and -1 stays.
            if (this.packageInfo.lastUpdateTime <= other.packageInfo.lastUpdateTime) {
                result = this.packageInfo.lastUpdateTime == other.packageInfo.lastUpdateTime ? 0 : 1;
            }
        } else {
            // 低版本没有 lastUpdateTime，用安装包文件的修改时间代替
            File thisFile = new File(this.packageInfo.applicationInfo.sourceDir);
            File otherFile = new File(other.packageInfo.applicationInfo.sourceDir);
            if (thisFile.lastModified() <= otherFile.lastModified()) {
                result = thisFile.lastModified() == otherFile.lastModified() ? 0 : 1;
            }
        }
        return result;
    }
}
