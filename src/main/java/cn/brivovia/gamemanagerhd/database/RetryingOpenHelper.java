package cn.brivovia.gamemanagerhd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 在SQLiteOpenHelper的基础上增加延时重试机制
 */
public abstract class RetryingOpenHelper extends SQLiteOpenHelper {
    
    public RetryingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase ret = null;
        // Failed opens and passes that find the lock held by the calling thread count toward the
        // limit of 200. With a 5 ms pause after each, giving up takes at least about one second and
        // then returns null, or the opened instance if only the lock check kept failing.
        int count = 0;
        int max = 200;
        while(count < max) {
            try {
                // Once opened, the same instance is kept and only the lock check repeats on later
                // passes.
                if(ret == null) {
                    ret = super.getReadableDatabase();
                }
                // Return as soon as the database is not held locked by the calling thread.
                if(!ret.isDbLockedByCurrentThread()) {
                    break;
                }
                count++;
            } catch (Exception e) {
                count++;
                e.printStackTrace();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase ret = null;
        int count = 0;
        int max = 200;
        while(count < max) {
            try {
                // Same retry rules as getReadableDatabase: 200 failed passes, 5 ms apart.
                if(ret == null) {
                    ret = super.getWritableDatabase();
                }
                if(!ret.isDbLockedByCurrentThread()) {
                    break;
                }
                count++;
            } catch (Exception e) {
                count++;
                e.printStackTrace();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
