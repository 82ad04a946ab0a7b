/*
 * Records game upgrades to skip as package name and version code pairs in the ignore_upgrade
 * table, and reads them back as a map. Both methods print and swallow any exception.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class TaskDao extends DbHelperWrapper {

    public TaskDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 添加一条需要过滤的升级游戏
     *
     * @param downloadTag 游戏包名
     * @param pkgVerCode  游戏版本号
     */
    public void addIgnoredUpgrade(String downloadTag, int pkgVerCode) {
        try {
            // INSERT OR IGNORE skips a row that would break a table constraint instead of failing;
            // the version code is bound as text.
            getWritableDatabase().execSQL(
                    "INSERT OR IGNORE INTO ignore_upgrade (pkg_name, pkg_ver_code) VALUES (?, ?)",
                    new Object[]{downloadTag, String.valueOf(pkgVerCode)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回所有需要过滤的升级游戏
     */
    public Map<String, Integer> getIgnoredUpgrades() {
        Map<String, Integer> cacheMap = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT pkg_name, pkg_ver_code FROM ignore_upgrade ORDER BY rowid DESC", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Rows arrive highest rowid first and put overwrites, so for a repeated
                    // package the earliest row wins: rowid 5 (a, 200) then rowid 2 (a, 100) leaves
                    // a mapped to 100.
                    cacheMap.put(cursor.getString(0), cursor.getInt(1));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return cacheMap;
    }
}
