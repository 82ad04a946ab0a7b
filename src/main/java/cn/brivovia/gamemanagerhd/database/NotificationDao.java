/*
 * Keeps online-game notification records in the net_game_notification table, found either by row
 * id or by the pair of target id and alarm type. Lookups share queryOne and readNotification.
 * Writes build their values with toValues and run through insert2, update2 and delete2, which
 * catch exceptions and return -1 or 0 instead. popNext works as a time-ordered queue peek: it
 * first drops rows whose get_gift_time is more than two minutes in the past, then returns the row
 * with the smallest get_gift_time without removing it.
 */
package cn.brivovia.gamemanagerhd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanagerhd.pojo.NetGameNotificationInfo;

/**
 * 网游通知记录
 */

public class NotificationDao extends DbHelperWrapper {

    public NotificationDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public NetGameNotificationInfo findById(int recordId) {
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(recordId)};
        return queryOne(where, whereArgs);
    }

    /**
     * @param targetId  通知目标Id
     * @param alarmType 通知类型
     */
    public NetGameNotificationInfo findByTarget(long targetId, int alarmType) {
        String where = "target_id=? and alarm_type=?";
        String[] whereArgs = {String.valueOf(targetId), String.valueOf(alarmType)};
        return queryOne(where, whereArgs);
    }

    /**
     * Returns the first matching row, or null when nothing matches or the query throws. No order
     * is given, so with duplicate target and alarm pairs, which row comes first is left to SQLite.
     */
    private NetGameNotificationInfo queryOne(String where, String[] whereArgs) {
        NetGameNotificationInfo prefer = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("net_game_notification", null, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
                prefer = readNotification(cursor);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return prefer;
    }

    public NetGameNotificationInfo popNext() {
        // 2 * 60 * 1000 is 120000 ms, so with the clock at 1,000,000, every row with get_gift_time
        // below 880,000 is deleted first. The boolean that deleteBefore returns is ignored.
        deleteBefore(String.valueOf(System.currentTimeMillis() - 2 * 60 * 1000));
        return queryFirst();
    }

    /**
     * The earliest get_gift_time is chosen by ORDER BY ... ASC LIMIT 1; an empty table or a
     * failure gives null.
     */
    private NetGameNotificationInfo queryFirst() {
        NetGameNotificationInfo prefer = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            final String sql = "SELECT * FROM net_game_notification ORDER BY get_gift_time ASC LIMIT 1";
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
                prefer = readNotification(cursor);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return prefer;
    }

    /**
     * The cutoff arrives as a string bound to the placeholder. The returned flag is true only when
     * the cursor has a first row.
     */
    private boolean deleteBefore(String getGiftTime) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                final String sql = "DELETE FROM net_game_notification where  get_gift_time < ?";
                cursor = db.rawQuery(sql, new String[]{getGiftTime});
                result = cursor != null && cursor.moveToFirst();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns the new row id, or -1 on failure. _id is not among the values from toValues, so the
     * database assigns it.
     */
    public long insert2(NetGameNotificationInfo record) {
        SQLiteDatabase db = null;
        long newId = -1;
        try {
            db = getWritableDatabase();
            ContentValues values = toValues(record);
            newId = db.insert("net_game_notification", null, values);
        } catch (Exception e) {
        }
        return newId;
    }

    public int deleteByTarget(long targetId, int alarmType) {
        String where = "target_id=? and alarm_type=?";
        String[] whereArgs = {String.valueOf(targetId), String.valueOf(alarmType)};
        return delete2(where, whereArgs);
    }

    public int deleteById(int recordId) {
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(recordId)};
        return delete2(where, whereArgs);
    }

    /**
     * Returns the number of rows deleted, or 0 if the delete throws.
     */
    public int delete2(String where, String[] whereArgs) {
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            count = db.delete("net_game_notification", where, whereArgs);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Rewrites every column from toValues on the row whose _id equals record.recordId.
     */
    public int updateById(NetGameNotificationInfo record) {
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(record.recordId)};
        return update2(toValues(record), where, whereArgs);
    }

    /**
     * Changes only get_gift_time for the matching target and alarm type, which moves the row's
     * place in popNext's order and changes when the expiry cutoff removes it.
     */
    public int updateGiftTime(long targetId, long getGiftTime, int alarmType) {
        ContentValues values = new ContentValues();
        values.put("get_gift_time", getGiftTime);
        String where = "target_id=? and alarm_type=?";
        String[] whereArgs = {String.valueOf(targetId), String.valueOf(alarmType)};
        return update2(values, where, whereArgs);
    }

    public int updateByTarget(ContentValues values, long targetId, int alarmType) {
        String where = "target_id=? and alarm_type=?";
        String[] whereArgs = {String.valueOf(targetId), String.valueOf(alarmType)};
        return update2(values, where, whereArgs);
    }

    /**
     * Returns the number of rows changed, or 0 when nothing matches or the update throws.
     */
    public int update2(ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            count = db.update("net_game_notification", values, where, whereArgs);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Reads by position, so the table's columns must follow the order noted beside each read, from
     * _id to show_end. show_start and show_end are read as strings, while valid_start and
     * valid_end are read as longs.
     */
    private NetGameNotificationInfo readNotification(Cursor cursor) {
        NetGameNotificationInfo notice = new NetGameNotificationInfo();
        int col = 0;
        notice.recordId = cursor.getInt(col++); // _id
        notice.gameId = cursor.getInt(col++); // game_id
        notice.targetId = cursor.getLong(col++); // target_id
        notice.alarmType = cursor.getInt(col++); // alarm_type
        notice.title = cursor.getString(col++); // title
        notice.content = cursor.getString(col++); // content
        notice.getGiftTime = cursor.getLong(col++); // get_gift_time
        notice.url = cursor.getString(col++); // url
        notice.status = cursor.getInt(col++); // status

        notice.validStart = cursor.getLong(col++); // valid_start
        notice.validEnd = cursor.getLong(col++); // valid_end
        notice.showStart = cursor.getString(col++); // show_start
        notice.showEnd = cursor.getString(col++); // show_end
        return notice;
    }

    /**
     * Leaves out _id, so the same values serve both insert2 and updateById without changing a
     * row's id.
     */
    private ContentValues toValues(NetGameNotificationInfo record) {
        ContentValues values = new ContentValues();
        values.put("target_id", record.targetId);
        values.put("game_id", record.gameId);
        values.put("alarm_type", record.alarmType);
        values.put("title", record.title);
        values.put("content", record.content);
        values.put("get_gift_time", record.getGiftTime);
        values.put("url", record.url);
        values.put("status", record.status);
        values.put("valid_start", record.validStart);
        values.put("valid_end", record.validEnd);
        values.put("show_start", record.showStart);
        values.put("show_end", record.showEnd);
        return values;
    }
}
