/*
 * Wraps an SQLiteOpenHelper through DbHelperWrapper and adds no methods of its own.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDaoCompat extends DbHelperWrapper {

    public DownloadDaoCompat(SQLiteOpenHelper helper) {
        super(helper);
    }

}
