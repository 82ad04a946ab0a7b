/*
 * Adds nothing to DbHelperWrapper beyond passing the helper to it.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * 默认的数据库操作帮助类包装
 */
public class DefaultDbHelper extends DbHelperWrapper {
    
    public DefaultDbHelper(SQLiteOpenHelper helper) {
        super(helper);
    }
}
