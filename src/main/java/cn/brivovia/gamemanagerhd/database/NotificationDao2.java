/*
 * Reads and writes rows of notifications_tb through the database handles supplied by
 * DbHelperWrapper. Writes insert a row keyed by code, delete rows by code or type, or overwrite a
 * row's status or all of its fields, while every read goes through queryNotifications, which
 * builds the SELECT from a where fragment and optional limit and maps each row into a
 * MyGameNotificationInfo. Most failures are caught: insert, update and read failures are printed,
 * delete failures are dropped without output, and reads then return whatever rows were collected,
 * possibly none.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationDao2 extends DbHelperWrapper
{

    public NotificationDao2(SQLiteOpenHelper sqLiteOpenHelper)
    {
        super(sqLiteOpenHelper);
    }


    public void insertNotification(MyGameNotificationInfo notificationInfo)
    {

        // Invalid notifications are dropped before any database handle is opened.
        if (MyGameNotificationInfo.isInvalid(notificationInfo))
        {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = CommonUtil.getSharedBuilder();
            // OR IGNORE keeps an existing row with the same code unchanged, so changing a stored
            // notification needs updateNotification instead.
            sb.append("INSERT OR IGNORE").append(" INTO ").append("notifications_tb").append(
                    " (code, type, title, content, show_time, " +
                            "url, status, valid_start, valid_end, show_start, show_end) VALUES ")
                    .append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // 所有值按文本绑定，与带引号的字面量效果相同
            sqLiteDatabase.execSQL(sb.toString(), new Object[]{
                    String.valueOf(notificationInfo.id),
                    String.valueOf(notificationInfo.type),
                    String.valueOf(notificationInfo.title),
                    String.valueOf(notificationInfo.summary),
                    String.valueOf(notificationInfo.displayTime),
                    String.valueOf(notificationInfo.targetLocation),
                    String.valueOf(notificationInfo.displayState),
                    String.valueOf(notificationInfo.validStartTime),
                    String.valueOf(notificationInfo.validEndTime),
                    String.valueOf(notificationInfo.showStartTime),
                    String.valueOf(notificationInfo.showEndTime)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteNotification(MyGameNotificationInfo notificationInfo)
    {
        // getWritableDatabase runs outside the try, so a failure to open the database reaches the
        // caller, while SQL errors inside the try are silently dropped.
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ").append("notifications_tb").append(" WHERE code=").append(notificationInfo.id);
            sqLiteDatabase.execSQL(sb.toString());
        } catch (Exception e)
        {

        }
    }


    public void deleteByType(int type)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
            // type is an int, so appending it directly cannot break the statement; this removes
            // every notification of that type.
            sb.append("delete from ").append("notifications_tb").append(" WHERE type=").append(type);
            sqLiteDatabase.execSQL(sb.toString());
        } catch (Exception e)
        {

        }
    }

    public void updateNotificationStatus(int code, int status)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append("notifications_tb").append(" SET status=")
                    .append(status).append(" WHERE code=").append(code);
            // If no row has this code, the UPDATE changes nothing, and no row is inserted.
            sqLiteDatabase.execSQL(sb.toString());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void updateNotification(int code, int type, String title,String content,long showTime, String url, int status,
                                   long  validStart,long validEnd, String showStart, String showEnd){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
            // The numeric values are appended directly, while the five text values use
            // placeholders; the values in the array below must stay in the order title, content,
            // url, show_start, show_end to match those placeholders.
            sb.append("UPDATE ").append("notifications_tb").append(" SET type=")
                    .append(type).append(" , title=?")
                    .append(" , content=?")
                    .append(" , show_time=")
                    .append(showTime)
                    .append(" , url=?")
                    .append(" , status=")
                    .append(status)
                    .append(" , valid_start=")
                    .append(validStart)
                    .append(" , valid_end=")
                    .append(validEnd)
                    .append(" , show_start=?")
                    .append(" , show_end=?")
                    .append(" WHERE code=").append(code);
            sqLiteDatabase.execSQL(sb.toString(), new Object[]{
                    String.valueOf(title),
                    String.valueOf(content),
                    String.valueOf(url),
                    String.valueOf(showStart),
                    String.valueOf(showEnd)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Notifications in the given status, optionally only of one type.
     */
    public List<MyGameNotificationInfo> getNotificationsByStatus(int status, Integer type)
    {
        // A null type matches every type; for example, status 1 and type 2 give "status=? AND
        // type=?" with the arguments "1" and "2".
        if (type == null)
        {
            return queryNotifications("status=?", new String[]{String.valueOf(status)}, "");
        }
        return queryNotifications("status=? AND type=?",
                new String[]{String.valueOf(status), String.valueOf(type)}, "");
    }

    /**
     * Notifications of one type; limit is a clause such as " limit 10", or null for all.
     */
    public List<MyGameNotificationInfo> queryByType(int type, String limit)
    {
        // The limit text is appended right after the where fragment with nothing in between, so it
        // must start with a space: " limit 10" gives "type=? limit 10".
        return queryNotifications("type=?", new String[]{String.valueOf(type)}, limit == null ? "" : limit);
    }

    public MyGameNotificationInfo getNotification(int code)
    {
        List<MyGameNotificationInfo> list = queryNotifications("code=?", new String[]{String.valueOf(code)}, "");
        // code is the table's primary key, so the list holds at most one row.
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasNotification(int code)
    {
        // This reads and maps the whole row just to test whether it exists.
        return getNotification(code) != null;
    }

    private List<MyGameNotificationInfo> queryNotifications(String where, String[] args, String limit)
    {
        List<MyGameNotificationInfo> list = new ArrayList<MyGameNotificationInfo>();
        Cursor cursor = null;
        try
        {
            // where is appended after WHERE and limit is appended directly after it; the column
            // order here fixes the cursor indices 0 to 10 used below.
            cursor = getReadableDatabase().rawQuery("SELECT code, type, title, content, show_time, url, status, "
                    + "valid_start, valid_end, show_start, show_end FROM notifications_tb WHERE " + where + limit, args);
            while (cursor.moveToNext())
            {
                // The constructor arguments are positional and follow the SELECT column order.
                MyGameNotificationInfo info = new MyGameNotificationInfo(cursor.getInt(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getString(5),
                        cursor.getInt(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9),
                        cursor.getString(10));
                // Fills the alias fields from the stored ones: jumpUrl and actionParams both get
                // the url, imageUrl gets the summary, expireDate gets the validity end and time
                // gets the validity start.
                info.jumpUrl = info.targetLocation;
                info.actionParams = info.targetLocation;
                info.imageUrl = info.summary;
                info.expireDate = info.validEndTime;
                info.time = info.validStartTime;
                list.add(info);
            }
        } catch (Exception e)
        {
            // If reading fails partway, the rows mapped so far are still returned.
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return list;
    }
}
