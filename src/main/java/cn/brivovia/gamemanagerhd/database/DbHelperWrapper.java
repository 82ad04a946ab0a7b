/*
 * Wraps a SQLiteOpenHelper so that opening a database swallows any exception and returns null
 * instead. Callers such as CacheStore then get a null database and must handle it.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作帮助类的包装类，获取数据库失败时返回null而不抛出异常
 */
public class DbHelperWrapper {
    
    /**
     * 数据库操作helper
     */
    protected SQLiteOpenHelper helper;
    
    public DbHelperWrapper(SQLiteOpenHelper helper) {
        super();
        this.helper = helper;
    }

    public SQLiteOpenHelper getDbHelper() {
        return helper;
    }

    @SuppressWarnings("deprecation")
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase ret = null;
        try {
            // Failures are discarded without logging, unlike the callers' own catch blocks.
            ret = helper.getWritableDatabase();
        } catch (Exception e) {
        }
        return ret;
    }
    
    @SuppressWarnings("deprecation")
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase ret = null;
        try {
            ret = helper.getReadableDatabase();
        } catch (Exception e) {
        }
        return ret;
    }
}
