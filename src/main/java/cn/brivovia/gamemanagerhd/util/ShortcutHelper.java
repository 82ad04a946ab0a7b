/*
 * Puts this app's launcher shortcuts in place and keeps them from being added twice. Shortcuts are
 * added and removed with the launcher's install and uninstall broadcasts. Their presence is
 * checked by querying the launcher's favorites provider, whose authority is found by scanning
 * installed providers and then cached. A preferences flag records that the game shortcut exists:
 * ensureMyGameShortcut reads it, createMyGameShortcut sets it and removeMyGameShortcut clears it,
 * so a remove followed by an ensure rebuilds the shortcut. Two version callbacks run these steps
 * after an upgrade.
 */
package cn.brivovia.gamemanagerhd.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import cn.brivovia.gamemanagerhd.GameLauncherActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.UserGuideActivity;
import cn.brivovia.gamemanagerhd.ClientVersionTracker;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 快捷方式操作助手
 */
public class ShortcutHelper {
    /**
     * Authority of the launcher's settings provider, filled lazily by countShortcuts and shared by
     * all calls. While no matching provider is found it stays null, and the lookup is repeated on
     * each count.
     */
    private static String launcherAuthority = null; // 桌面的authority

    /**
     * 桌面添加“我的游戏”快捷方式
     * 
     * @param context
     * @return 创建成功返回true，已存在或创建失败返回false
     */
    public static synchronized boolean ensureMyGameShortcut(Context context) {
        // Returns true only when this call sent the install broadcast without error. A null
        // context, a flag that is already set, or a matching launcher row all give false.
        if (context == null)
            return false;

        // 是否已经创建过快捷方式
        SharedPreferences pref = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
        // Once the flag is set, the launcher is not queried, so a shortcut the user deleted is not
        // put back until removeMyGameShortcut clears the flag.
        boolean bHasCreatedMyGameShortcut = pref.getBoolean("has_created_mygame_shortcut", false);
        if (!bHasCreatedMyGameShortcut) {
            // 统计桌面快捷方式
            String shortcutName = context.getResources().getString(R.string.mygame_name);
            // A match needs both the localized title and a launcher intent containing this package
            // name. countShortcuts also returns 0 when the launcher cannot be queried, and that
            // leads to creation here.
            int nCount = countShortcuts(context, shortcutName, context.getPackageName());
            if (nCount == 0) {
                return createMyGameShortcut(context);
            }
        }

        return false;
    }

    /**
     * 创建新快捷方式"我的游戏"
     * 
     * @param context
     * @return
     */
    public static boolean createMyGameShortcut(Context context) {
        // Success only means the broadcast was built and sent without an exception; whether the
        // launcher acts on it is not observed.
        boolean isSuccess = true;
        try {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra("duplicate", false);

            // 快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.mygame_name));

            // 快捷方式图标
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, buildMyGameIcon(context));

            // 快捷方式动作
            Intent myAppsIntent = new Intent(context, GameLauncherActivity.class);
            myAppsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 0x20000000);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myAppsIntent);
            context.sendBroadcast(shortcut);

            // The flag is written only after the broadcast went out. Any exception above,
            // including one thrown while composing the icon, skips this write and returns false.
            SharedPreferences pref = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            Editor ed = pref.edit();
            ed.putBoolean("has_created_mygame_shortcut", true);
            ed.commit();
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 移除“我的游戏”
     * 
     * @param context
     * @return
     */
    public static boolean removeMyGameShortcut(Context context) {
        boolean isSuccess = false;
        try {
            // Uses the uninstall broadcast with the same name. The target intent is parsed from a
            // fixed intent URI naming GameLauncherActivity, and a parse failure lands in the catch
            // and returns false.
            Intent i = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            i.putExtra("duplicate", false);

            // 快捷方式名称
            i.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.mygame_name));

            Intent myAppsIntent = Intent.parseUri("#Intent;action=android.intent.action.VIEW;launchFlags=0x30000000;component=cn.brivovia.gamemanagerhd/.GameLauncherActivity;end", 0);
            i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myAppsIntent);
            context.sendBroadcast(i);

            SharedPreferences pref = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
            Editor ed = pref.edit();
            ed.putBoolean("has_created_mygame_shortcut", false);
            ed.commit();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * With no stored game ids, returns the plain add icon. Otherwise it draws the background
     * scaled to a density-dependent square and lays up to four installed-game icons over it in a
     * 2x2 grid.
     */
    private static Bitmap buildMyGameIcon(Context context) {
        Bitmap retBmp = null;
        List<String> gameIdList = loadGameIds(4);
        if (gameIdList.isEmpty()) {
            Drawable d = context.getResources().getDrawable(R.drawable.icon_mygame_add);
            retBmp = ((BitmapDrawable) d).getBitmap();
        } else {
            Bitmap mainBmp = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_mygame)).getBitmap();
            int width = 72;
            int height = 72;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Density 1.0 or less gives 72 px, below 1.5 gives 86, below 2 gives 96, and anything
            // higher gives 144. For example, density 1.5 gives 96.
            if (dm.density <= 1)// low
            {
                width = 72;
                height = 72;
            } else if (dm.density < 1.5) {// medium
                width = 86;
                height = 86;
            } else if (dm.density < 2)// high
            {
                width = 96;
                height = 96;
            } else// xhigh
            {
                width = 144;
                height = 144;
            }
            retBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(retBmp);
            Paint paint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            cv.drawBitmap(mainBmp, null, new Rect(0, 0, width, height), paint);

            Drawable packageDrawable = null;
            PackageManager pm = BrivoViaClientApplication.getInstance().getPackageManager();

            // Each icon takes 85% of half the side, and the remaining 15% is split into five gaps.
            // At 96 px an icon is 40.8 px and a gap is 2.88 px; the first icon starts two gaps
            // (5.76 px) in, which leaves the same 5.76 px margin after the second column.
            float iconWidth = width * 0.85f / 2.0f;
            float iconHeight = height * 0.85f / 2.0f;

            float offSetX = width * 0.15f / 5.0f;
            float offSetY = height * 0.15f / 5.0f;

            float startX = offSetX * 2;
            float startY = offSetY * 2;

            int count = gameIdList.size() >= 4 ? 4 : gameIdList.size();
            for (int i = 0; i < count; i++) {
                packageDrawable = PackageUtil.getPackageDrawable(pm, gameIdList.get(i));
                if (null != packageDrawable) {
                    // The cast expects a bitmap drawable; any other type throws
                    // ClassCastException, which createMyGameShortcut catches and turns into false.
                    Bitmap bmp = ((BitmapDrawable) packageDrawable).getBitmap();
                    cv.drawBitmap(bmp, null, new RectF(startX, startY, startX + iconWidth, startY + iconHeight), paint);
                }
                // 图标按2x2排列
                spanBetweenEachIcons: {
                    // Cells fill row by row, and the position advances even when a game's drawable
                    // was not found, leaving that cell empty. At 96 px the cells start at (5.76,
                    // 5.76), (49.44, 5.76), (5.76, 49.44) and (49.44, 49.44).
                    if (i == 0 || i == 2) {
                        startX = offSetX * 2 + iconWidth + offSetX;
                    } else if (i == 1) {
                        startX = offSetX * 2;
                        startY = offSetY * 2 + iconHeight + offSetY;
                    }
                }
            }

        }
        return retBmp;
    }

    // 加载我的游戏列表中的gameId
    private static List<String> loadGameIds(int neededCount) {
        // The preference holds a JSON object keyed by game id and defaults to an empty object.
        // Only keys whose value is itself an object are kept, in the order keys() yields them, up
        // to neededCount: {"a":{},"b":1,"c":{}} gives [a, c]. Malformed JSON gives an empty list.
        String strGameIds = BrivoViaClientApplication.getInstance()
                .getSharedPreferences("pref_game_info_id_file", Context.MODE_MULTI_PROCESS)
                .getString("pref_game_id_info", "{}");

        List<String> txtLogLst = Collections.emptyList();
        try {
            JSONObject objTxtLogs = new JSONObject(strGameIds);
            txtLogLst = new ArrayList<String>(4);
            for (Iterator<String> it = objTxtLogs.keys(); it.hasNext();) {
                String logId = it.next();
                if (!(objTxtLogs.get(logId) instanceof JSONObject))
                    continue;
                txtLogLst.add(logId);
                if (txtLogLst.size() >= neededCount)
                    break;
            }
        } catch (JSONException e) {
            txtLogLst = Collections.emptyList();
        }
        return txtLogLst;
    }

    /**
     * 删除“我的游戏”快捷方式，成功后延迟1秒重新添加
     * 
     * @return 始终返回false
     */
    public static synchronized boolean recreateMyGameShortcutDelayed(final Context context) {
        // Only a removal that was sent without error schedules the re-add. It runs one second
        // later on the main handler, after the flag was cleared, so ensureMyGameShortcut queries
        // the launcher instead of trusting the flag.
        boolean removed = removeMyGameShortcut(context);
        if (removed) {
            BrivoViaClientApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureMyGameShortcut(context);
                }
            }, 1000L);
        }

        return false;
    }

    /**
     * 桌面添加应用程序快捷方式
     */
    public static void createAppShortcut(Context context) {
        if (context == null)
            return;
        // 统计桌面快捷方式
        String shortcutName = context.getResources().getString(R.string.app_name);
        int nCount = countShortcuts(context, shortcutName, context.getPackageName());
        if (nCount == 0) {
            addShortcut(context, shortcutName, R.drawable.icon);
        }
    }

    /**
     * 添加快捷方式
     * 
     * @param context
     * @param shortcutName
     * @return 广播发送成功返回true，失败返回false
     */
    public static boolean addShortcut(Context context, String shortcutName, int nIconResId) {
        boolean isSuccess = false;
        try {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra("duplicate", false);

            // 快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
            // The icon is passed as a resource reference for the launcher to load, unlike the game
            // shortcut, which sends a composed bitmap.
            Parcelable icon = Intent.ShortcutIconResource.fromContext(context, nIconResId);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            // 快捷方式动作
            Intent myAppsIntent = new Intent(context, UserGuideActivity.class);
            myAppsIntent.setAction(Intent.ACTION_MAIN);
            myAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myAppsIntent);
            context.sendBroadcast(shortcut);

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 统计桌面快捷方式数量
     * 
     * @param context
     * @param name
     *            快捷方式的名称
     * @param containString
     *            快捷方式的意图包含的字符串
     * @return 快捷方式数量
     */
    public static int countShortcuts(Context context, String name, String containString) {
        int nResult = 0;
        try {
            // The provider is found by text contained in its read permission, so any launcher
            // whose provider permission contains that string can match.
            if (launcherAuthority == null) {
                launcherAuthority = findLauncherAuthority(context, "launcher.permission.READ_SETTINGS");
            }
            if (launcherAuthority == null) {
                return nResult;
            }

            String strSQL = "content://" + launcherAuthority + "/favorites?notify=true";
            Cursor c = context.getContentResolver().query(Uri.parse(strSQL), null, "title=?", new String[] { name }, null);
            if (c == null) {
                return nResult;
            }

            nResult = c.getCount();
            boolean bContainString = false;
            // If at least one titled row's intent contains containString, the result is the total
            // of all titled rows, not only the matching ones. Three same-titled rows with one
            // match give 3; with no match they give 0.
            if (nResult > 0) {
                // 限定名称的快捷方式中，必须有一个包含特殊意图的，才算正确
                // 否则不计入快捷方式数量中
                int nIntentColumn = 0;
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        nIntentColumn = c.getColumnIndex("intent");
                        String strIntent = c.getString(nIntentColumn);
                        if (strIntent.contains(containString)) {
                            bContainString = true;
                            break;
                        }
                        c.moveToNext();
                    }
                }
                if (!bContainString) {
                    nResult = 0;
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a null intent column or a refused query, counts as no shortcut,
            // which makes callers create one.
            nResult = 0;
        }
        return nResult;
    }

    /**
     * Returns the authority of the first provider, across all installed packages, whose read
     * permission contains the given text. With several matching launchers, the result depends on
     * the order getInstalledPackages returns them.
     */
    private static String findLauncherAuthority(Context context, String readSettingsPermission) {
        if (readSettingsPermission == null) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packages == null) {
            return null;
        }
        for (PackageInfo pkg : packages) {
            ProviderInfo[] providers = pkg.providers;
            if (providers == null)
                continue;
            for (ProviderInfo provider : providers) {
                if (provider.readPermission != null && provider.readPermission.contains(readSettingsPermission)) {
                    // When the matched permission also contains a particular vendor marker, a
                    // fixed authority string is returned instead of the provider's own.
                    if (provider.readPermission.contains("htc")){
                        return "com.htc.launcher.settings";
                    }
                    return provider.authority;
                }
            }
        }
        return null;
    }

    /**
     * 编译版本号，取自R.string.build
     * 
     * @param context
     * @return
     */
    public static String getBuild(Context context) {
        return context.getString(R.string.build);
    }

    /**
     * 升级时检测是否需要重建“我的游戏”快捷方式
     */
    public static class MyGameShortcutCallback extends ClientVersionTracker.VersionCallback {
        @Override
        public void onUpgradeFinish(ClientVersionTracker tracker, int oldVersion, int currentVersion) {
            // Runs the remove-then-re-add cycle when the old version is at least 5 and either
            // below 10 or the current version is 999. For example, 7 to 12 rebuilds, while 12 to
            // 13 and 3 to 12 do not.
            if (oldVersion >= 5 && (oldVersion < 10 || currentVersion == 999)) {
                if (ShortcutHelper.recreateMyGameShortcutDelayed(BrivoViaClientApplication.getInstance())) {
                    // 我的游戏图标需要更新
                    GameLauncherManager.getInstance().setIconRefreshTime(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * 从build号5（不含）之前升级的，检测是否需要加快捷方式
     */
    public static class AppShortcutCallback extends ClientVersionTracker.VersionCallback {
        @Override
        public void onUpgradeFinish(ClientVersionTracker tracker, int oldVersion, int currentVersion) {
            // Needs a positive old version, then either an old version below 5 or a current
            // version of 999. For example, 3 to 12 calls ensureMyGameShortcut, while 0 to 12 and 6
            // to 12 do not.
            if (oldVersion > 0) {
                if ((oldVersion < 5 || currentVersion == 999)) {
                    if (ShortcutHelper.ensureMyGameShortcut(BrivoViaClientApplication.getInstance())) {
                        // "我的游戏"快捷方式刚刚添加成功
                        GameLauncherManager.getInstance().setIconRefreshTime(System.currentTimeMillis());
                    }
                }
            }
        }
    }
}
