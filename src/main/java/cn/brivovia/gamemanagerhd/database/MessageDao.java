/*
 * Keeps game ads in the my_game_ad table. A list is written in one transaction, and rows are read
 * back highest _id first, built into MyGameAd objects by column position and filtered against the
 * games the launcher manager lists. Updates and deletes take a Pair of WHERE clause and arguments
 * from the caller and report whether any row was touched. Each public method catches and discards
 * any exception.
 */
package cn.brivovia.gamemanagerhd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.pojo.MyGameAd;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherInfo;
import cn.brivovia.gamemanagerhd.service.gamelaunch.GameLauncherManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告信息表
 */
public class MessageDao extends DbHelperWrapper {
    // 当前类的Log日志输出标记
    private String logTag = "MyGameAdDao";

    public MessageDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 保存多条游戏广告记录
     * 
     * @param list 广告集合
     * @return 保存是否成功
     */
    public boolean insertMyGameAds(List<MyGameAd> list) {
        long insertCount = 0;
        SQLiteDatabase db = null;
        // Guards endTransaction so it runs only once beginTransaction was reached; if
        // getWritableDatabase throws, db is still null.
        boolean transactionSet = false;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            transactionSet = true;
            for (MyGameAd ad : list) {
                ContentValues cv = toContentValues(ad);
                // Holds only the result of the latest insert, -1 if that one failed, so the return
                // value reflects the last ad alone; an empty list leaves it 0 and returns false.
                insertCount = db.insert("my_game_ad", null, cv);
            }
            // Reached only if no exception was thrown; otherwise endTransaction rolls back every
            // insert made in this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (transactionSet) {
                db.endTransaction();
            }
        }

        return insertCount > 0;
    }

    /**
     * 从广告表中获取广告集合
     * 
     * @param queryArgs 查询参数
     * @param limitCount 查询个数
     * @return 广告集合
     */
    public List<MyGameAd> queryMyGameAds(Pair<String, String[]> queryArgs, int limitCount) {
        List<MyGameAd> list = new ArrayList<MyGameAd>();
        try {
            List<GameLauncherInfo> launcherInfos = GameLauncherManager.getInstance().getLauncherInfos();
            SQLiteDatabase db = getWritableDatabase();
            // The launcher list above is fetched once and reused for every row; a null projection
            // returns every column, which readAd reads by position.
            Cursor cursor = db.query("my_game_ad", null,
                    queryArgs.first, queryArgs.second, null, null, "_id" + " desc ");
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    MyGameAd ad = readAd(cursor);
                    boolean exist = isInstalled(launcherInfos, ad);
                    // Installed games are skipped and do not count toward limitCount.
                    if (exist) {
                        cursor.moveToNext();
                        continue;
                    }
                    list.add(ad);
                    // With limit 2 and rows _id 9, 8, 7 where the game of 8 is installed, the
                    // result holds the ads of 9 and 7. A limitCount of 0 or less never equals the
                    // size after an add, so every uninstalled ad is returned.
                    if (list.size() == limitCount) {
                        break;
                    } else {
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
        }
        // After an exception the ads collected so far are returned.
        return list;
    }

    /**
     * 判断当前游戏是否已安装
     * 
     * @param launcherInfos 游戏打开器信息列表
     * @param ad 游戏广告
     */
    private boolean isInstalled(List<GameLauncherInfo> launcherInfos, MyGameAd ad) {
        // A null or empty launcher list means nothing counts as installed; otherwise an ad matches
        // on game id alone.
        if (launcherInfos != null && launcherInfos.size() > 0) {
            for (GameLauncherInfo launcherInfo : launcherInfos) {
                if (launcherInfo.getGameId() == ad.gameId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 修改广告的显示状态
     * 
     * @param queryArgs 修改条件
     * @param showState 显示状态
     * @return 是否有记录被修改
     */
    public boolean updateShowState(Pair<String, String[]> queryArgs, int showState) {
        // -1 stands for a failed update; update returns the number of changed rows, so the result
        // is true only when at least one row matched.
        int updateCount = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("show", showState);
            // queryArgs.first is the WHERE clause with ? placeholders and queryArgs.second fills
            // them; a null clause applies to every row.
            updateCount = db.update("my_game_ad", cv, queryArgs.first, queryArgs.second);
        } catch (Exception e) {
        }
        return updateCount > 0;

    }

    /**
     * 根据条件删除广告数据
     * 
     * @param queryArgs 删除条件
     */
    public boolean deleteMyGameAds(Pair<String, String[]> queryArgs) {
        int deleteCount = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Same Pair convention as updateShowState; a null clause deletes every row.
            deleteCount = db.delete("my_game_ad",
                    queryArgs.first, queryArgs.second);
        } catch (Exception e) {
        }
        return deleteCount > 0;
    }

    /**
     * 将MyGameAd对象转换为ContentValues对象
     * 
     * @param ad MyGameAd对象
     * @return ContentValues对象
     */
    private ContentValues toContentValues(MyGameAd ad) {
        // _id is not put, so only these nine columns are supplied on insert.
        ContentValues values = new ContentValues();
        values.put("game_id", ad.gameId);
        values.put("game_name", ad.name);
        values.put("slogan", ad.slogan);
        values.put("icon_url", ad.iconUrl);
        values.put("url", ad.url);
        values.put("privilege", ad.privilege);
        values.put("grade", ad.grade);
        values.put("show", ad.showState);
        values.put("expiration_date", ad.expirationDate);
        return values;
    }

    /**
     * 将Cursor对象转换为MyGameAd对象
     * 
     * @param cursor Cursor对象
     * @return MyGameAd对象
     */
    private MyGameAd readAd(Cursor cursor) {
        // Values are read by index, so any change to the table's column order changes which field
        // each value lands in.
        int gameId, showState, privilege;
        long expirationDate;
        double grade;
        String name, slogan, iconUrl, url;
        // 第0列为记录_id, 不使用
        cursor.getInt(0);
        name = cursor.getString(1);
        slogan = cursor.getString(2);
        iconUrl = cursor.getString(3);
        url = cursor.getString(4);
        privilege = cursor.getInt(5);
        gameId = cursor.getInt(6);
        showState = cursor.getInt(7);
        grade = cursor.getDouble(8);
        expirationDate = cursor.getLong(9);
        // Column 5 is game_id and column 6 privilege, so the two locals hold each other's value and
        // are passed crosswise.
        MyGameAd ad = new MyGameAd(name, slogan, iconUrl, url, gameId, grade, privilege, showState, expirationDate);
        return ad;
    }
}
