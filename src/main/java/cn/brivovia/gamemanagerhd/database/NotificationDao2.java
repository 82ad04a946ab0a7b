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


    /**
     * Invalid notifications are skipped. A notification whose code is already stored is left
     * unchanged because of OR IGNORE.
     */
    public void insertNotification(MyGameNotificationInfo notificationInfo)
    {

        if (MyGameNotificationInfo.isInvalid(notificationInfo))
        {
            return;
        }

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            // The builder comes from CommonUtil, not from a new instance, and is only used within
            // this call.
            StringBuilder sb = CommonUtil.getSharedBuilder();
            sb.append("INSERT OR IGNORE").append(" INTO ").append("notifications_tb").append(
                    " (code, type, title, content, show_time, " +
                            "url, status, valid_start, valid_end, show_start, show_end) VALUES ")
                    .append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // 所有值按文本绑定，与带引号的字面量效果相同
            sqLiteDatabase.execSQL(sb.toString(), new Object[]{
                    String.valueOf(notificationInfo.code),
                    String.valueOf(notificationInfo.type),
                    String.valueOf(notificationInfo.title),
                    String.valueOf(notificationInfo.content),
                    String.valueOf(notificationInfo.showTime),
                    String.valueOf(notificationInfo.url),
                    String.valueOf(notificationInfo.status),
                    String.valueOf(notificationInfo.validStart),
                    String.valueOf(notificationInfo.validEnd),
                    String.valueOf(notificationInfo.showStart),
                    String.valueOf(notificationInfo.showEnd)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by code alone; any failure is swallowed without logging.
     */
    public void deleteNotification(MyGameNotificationInfo notificationInfo)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from ").append("notifications_tb").append(" WHERE code=").append(notificationInfo.code);
            sqLiteDatabase.execSQL(sb.toString());
        } catch (Exception e)
        {

        }
    }


    /**
     * Removes every notification of the given type; any failure is swallowed without logging.
     */
    public void deleteNotificationsByType(int type)
    {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try
        {
            StringBuilder sb = new StringBuilder();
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
            // Numeric fields are inlined into the SQL. Text fields are bound through ? in the same
            // order as the array below: title, content, url, show_start, show_end.
            StringBuilder sb = new StringBuilder();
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

    public List<MyGameNotificationInfo> getNotificationsByStatus(int status, Integer type)
    {
        Cur cur0 = null;
        return null;
    }
}
