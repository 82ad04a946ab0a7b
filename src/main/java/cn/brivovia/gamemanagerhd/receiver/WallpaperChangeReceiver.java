/*
 * Deletes the cached background image mygame_bg.png in this package's uicache folder on external
 * storage each time the broadcast arrives. If the file does not exist, nothing happens.
 */
package cn.brivovia.gamemanagerhd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class WallpaperChangeReceiver extends BroadcastReceiver {
    private static String logTag = "WallpaperChangeReceiver";
    private static boolean debugLog = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The path is built by hand from the external storage root and the package name, so it
        // points at the same place as this app's external files directory.
        String bgFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + context.getPackageName()
                + "/files/uicache/mygame_bg.png";
        File file = new File(bgFilePath);

        if (file.exists()) {
            file.delete();
            // debugLog is false and nothing in this class changes it, so this log line stays
            // silent.
            if (debugLog) {
                Log.e(logTag, "Wallpaper changed, clear my game background cache.");
            }
        }
    }
}
