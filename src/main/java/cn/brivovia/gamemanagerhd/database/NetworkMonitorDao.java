/*
 * Writes one app's traffic-monitor entry from a TaskTimer into network_monitor_apps; failures are
 * only printed, so the caller gets no signal.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanagerhd.pojo.TaskTimer;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

/**
 * 流量监控
 */

public class NetworkMonitorDao extends DbHelperWrapper {

    public NetworkMonitorDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public void saveMonitorApp(TaskTimer timer) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = CommonUtil.getSharedBuilder();
            // INSERT OR REPLACE makes a row that clashes on a unique key replace the old one
            // instead of failing. The statement text is built in the builder returned by
            // CommonUtil.getSharedBuilder.
            builder.append("INSERT OR REPLACE INTO network_monitor_apps (pkg_name, wifi, gprs, start_time, end_time) VALUES ")
                    .append("(?, ?, ?, ?, ?)");
            // Bind order maps name to pkg_name, totalBytes to wifi, lastBytes to gprs, startTime
            // to start_time and lastUpdateTime to end_time.
            db.execSQL(builder.toString(), new Object[]{timer.name, timer.totalBytes, timer.lastBytes,
                    timer.startTime, timer.lastUpdateTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
