/*
 * Keeps one ShakeDetector for the whole process in static state. It is created on the first launch
 * while the setting is on, and later launches register it again. Each shake runs takeScreenshot,
 * which checks the setting and the capturing flag and looks up the foreground game. A background
 * task then writes a PNG and either opens CropperActivity in a new task or posts a failure toast
 * to the main thread.
 */
package cn.brivovia.gamemanagerhd.share.screenshot.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.fragment.SettingHelper;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLaunchMonitor;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherInfo;
import cn.brivovia.gamemanagerhd.share.screenshot.view.CropperActivity;
import cn.brivovia.gamemanagerhd.util.PackageUtil;
import cn.brivovia.gamemanagerhd.util.TaskExecutor;

import java.io.File;

/**
 * Shake to screenshot: once a game is launched from the app, a ShakeDetector listens; a shake
 * while a catalogued game is in front takes a screenshot as root and opens it in CropperActivity.
 */
public class ScreenshotHelper
{
    /**
     * Created once and then reused; only onAppLaunched assigns it.
     */
    private static ShakeDetector detector;

    /** True from a shake until its screenshot is taken, so further shakes don't take more. */
    private static volatile boolean capturing;

    public static void onAppLaunched(final BrivoViaClientApplication app)
    {
        // With the setting off, an existing detector is left as it is, neither registered again
        // nor removed.
        if (!SettingHelper.getBoolean("pref_screen_shot", true))
        {
            return;
        }

        if (detector == null)
        {
            detector = new ShakeDetector(app);
            detector.setListener(new ShakeDetector.OnShakeListener()
            {
                @Override
                public void onShake()
                {
                    takeScreenshot(app);
                }
            });
        }
        else
        {
            // Without root the detector stopped listening; each launch listens again.
            detector.unregister();
            detector.register();
        }
    }

    private static void takeScreenshot(final BrivoViaClientApplication app)
    {
        // The setting may have been turned off after the detector started.
        if (capturing || !SettingHelper.getBoolean("pref_screen_shot", true))
        {
            return;
        }

        // Info comes back only for a package GameLaunchMonitor knows as a game, so a shake over
        // any other app does nothing.
        GameLauncherInfo info = GameLaunchMonitor.findLauncherInfo(PackageUtil.getForegroundPackage(app));
        if (info == null)
        {
            return;
        }
        final int gameId = info.getGameId();
        final String gameName = String.valueOf(info.getLabel(app.getPackageManager()));

        // Set before the handoff, so a shake that arrives while the task runs is dropped by the
        // check above.
        capturing = true;
        TaskExecutor.execute2(new Runnable()
        {
            @Override
            public void run()
            {
                // Falls back to the internal cache when getExternalCacheDir returns null, as it
                // does when external storage is unavailable.
                File dir = app.getExternalCacheDir();
                if (dir == null)
                {
                    dir = app.getCacheDir();
                }
                // The millisecond timestamp gives each capture its own file, which CropperActivity
                // deletes when it is destroyed.
                File file = new File(dir, "screenshot_" + System.currentTimeMillis() + ".png");

                // Success needs the root command's check to pass and the file to exist; if either
                // fails, the toast is shown instead.
                boolean taken = RootShell.runRootCommandAndCheckExit("screencap -p " + file.getAbsolutePath())
                        && file.exists();
                // Cleared before the result is handled, so the next shake can capture even while
                // the crop screen is opening.
                capturing = false;

                if (taken)
                {
                    Intent intent = new Intent(app, CropperActivity.class);
                    // Starting an activity from the application context rather than an activity
                    // requires NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(CropperActivity.EXTRA_PATH, file.getAbsolutePath());
                    intent.putExtra(CropperActivity.EXTRA_GAME_ID, gameId);
                    intent.putExtra(CropperActivity.EXTRA_GAME_NAME, gameName);
                    app.startActivity(intent);
                }
                else
                {
                    // The toast is posted to the main looper, not made on the background task
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(app, "截图失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
