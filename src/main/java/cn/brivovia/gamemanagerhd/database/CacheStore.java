/*
 * Keeps string key-value pairs with an expiry time in the SQLite table cache, reached through the
 * helper held by DbHelperWrapper. put writes or replaces a row, and get reads a row back and
 * deletes it if its expiry has passed. remove and removeExpired delete rows. Every method passes
 * the key through CommonUtil.encodeString first, so the same key text always leads to the same
 * stored key. Each method catches and prints its own exceptions, and on failure get returns null.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import cn.brivovia.gamemanagerhd.cache.CacheEntry;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

/**
 * 缓存数据库存储类
 */
public class CacheStore extends DbHelperWrapper {
    
    public CacheStore(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 存入缓存数据
     * 
     * @param value 缓存值
     * @param expire 过期时间(秒)
     */
    public void put(String key, String value, long expire) {
        // expire is stored as given, but get and removeExpired compare it with the current time in
        // whole seconds, so it acts as an absolute Unix time in seconds.
        try {
            SQLiteDatabase db = getWritableDatabase();
            String key1 = CommonUtil.encodeString(key);
            String value1 = CommonUtil.encodeString(value);
            
            StringBuilder buffer = CommonUtil.getSharedBuilder();
            buffer.append("INSERT OR REPLACE INTO cache (key, value, expire_time) VALUES ")
                .append("(").append("'").append(key1).append("'")
                .append(", ")
                .append("'").append(value1).append("'")
                .append(", ")
                .append(expire)
                .append(")");
            db.execSQL(buffer.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 删除缓存数据
     */
    public void remove(String key) {
        try {
            String sql  = "DELETE FROM cache WHERE key='" + CommonUtil.encodeString(key) + "'";
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取缓存对象
     */
    public CacheEntry get(String key) {
        SQLiteDatabase db;
        Cursor c = null;
        CacheEntry ret = null;
        try {
            db = getWritableDatabase();
            String key1 = CommonUtil.encodeString(key);
            String sql  = "SELECT value, expire_time FROM cache WHERE key='" + key1 + "'";
            c = db.rawQuery(sql, null);
            if(c.moveToFirst() && !c.isAfterLast()) {
                String value = c.getString(0);
                long expire = c.getLong(1);
                // The comparison is strict: with expire 1000, the row is still returned at second
                // 1000 and deleted at second 1001, when get returns null.
                if(expire < (System.currentTimeMillis() / 1000)) {
                    // 缓存已经过期, 删除对应的缓存
                    db.execSQL("DELETE FROM cache WHERE key='" + key1 + "'");
                } else {
                    // the value was stored encoded by put
                    byte[] data = Base64.decode(value, 0);
                    // The two numbers returned are used as the offset and length into the decoded
                    // bytes for the resulting string.
                    int[] range = CommonUtil.decodeChannelRange(data);
                    ret = new CacheEntry(new String(data, range[0], range[1]), expire);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return ret;
    }
    
    public void removeExpired() {
        try {
            String sql  = "DELETE FROM cache WHERE expire_time<" + (System.currentTimeMillis() / 1000);
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
