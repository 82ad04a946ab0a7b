/*
 * Stores the user's gift packs in the my_gifts table and reads them back as MyGiftInfo objects.
 * Writes go through fillValues, which maps each object field to its column. Reads go through
 * readGift, which takes columns by position from queries that select every column. Filters are
 * either written inline or built by buildGiftFilter and buildIdFilter, which join the conditions
 * that apply with "and" and return the clause with its arguments. Book entries are rows with
 * book_type 1, and insertBook sets that flag before a normal insert. Failures are caught and
 * reported through the return value: -1 or 0 for writes, null for lookups.
 */
package cn.brivovia.gamemanagerhd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import cn.brivovia.gamemanagerhd.pojo.MyGiftInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的礼包(不分页)
 */

public class MyGiftDao extends DbHelperWrapper {

    public MyGiftDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the new row id, or -1 if getting the database or inserting throws.
     */
    public long insert(MyGiftInfo giftInfo) {
        long newId = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            fillValues(giftInfo, values);

            newId = db.insert("my_gifts", null, values);

        } catch (Exception e) {
        }
        return newId;
    }

    /**
     * 批量插入礼包
     */
    public long insertAll(List<MyGiftInfo> myGiftInfoList) {
        // Inserts all gifts in one transaction and returns the row id of the last insert only, so
        // an empty list returns -1. The transactionSet flag makes sure endTransaction is called
        // only after beginTransaction has succeeded.
        long newId = -1;
        SQLiteDatabase db = getWritableDatabase();
        boolean transactionSet = false;
        try {
            db.beginTransaction();
            transactionSet = true;
            for (MyGiftInfo gift : myGiftInfoList) {
                ContentValues val = new ContentValues();
                fillValues(gift, val);
                newId = db.insert("my_gifts", null, val);
            }
            // Reached only if no insert threw; otherwise endTransaction rolls back every row
            // inserted in this batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transactionSet) {
                db.endTransaction();
            }
        }

        return newId;
    }


    public long insertBook(MyGiftInfo giftInfo) {
        // Changes the caller's object, so giftInfo reads as a book entry after this call even if
        // the insert fails.
        giftInfo.bookType = 1;
        return insert(giftInfo);
    }

    public int deleteById(long id) {
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // buildIdFilter(-1, -1, id) skips both type conditions and yields "_id=?" with the id
            // as its only argument, so this deletes by row id, not by gift id.
            Pair<String, String[]> whereArgs = buildIdFilter(-1, -1, id);
            count = db.delete("my_gifts", whereArgs.first, whereArgs.second);
        } catch (Exception e) {
        }
        return count;
    }

    public int deleteBookById(long id) {
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();

            // Removes only book rows (book_type 1) for this gift id; a plain row for the same gift
            // is kept.
            count = db.delete("my_gifts", "book_type=? and gift_id=?", new String[]{"1", String.valueOf(id)});
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 删除所有礼包
     */
    public int deleteAll() {
        int count = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // A null where clause removes every row in my_gifts.
            count = db.delete("my_gifts", null, null);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Overwrites every column that fillValues fills, on all rows with this gift_id, so a book row
     * and a plain row of one gift both take on giftInfo's values, bookType included. Returns the
     * number of rows changed, or 0 on failure.
     */
    public int update(MyGiftInfo giftInfo) {
        int count = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            ContentValues values = new ContentValues();
            fillValues(giftInfo, values);
            final String whereClause = "gift_id=?";
            final String[] whereArgs = {String.valueOf(giftInfo.giftId)};
            count = db.update("my_gifts", values, whereClause, whereArgs);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Writes only expired and the two validity times for each gift, inside one transaction. The
     * count returned is that of the last gift's update: an empty list gives 0, and an exception
     * gives -1 with all updates rolled back.
     */
    public int updateValidity(List<MyGiftInfo> myGiftInfoList) {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // Begun outside the try so that the finally can always end it; if beginTransaction itself
        // throws, the exception leaves the method.
        db.beginTransaction();
        try {
            for (MyGiftInfo gift : myGiftInfoList) {
                ContentValues val = new ContentValues();
                val.put("expired", gift.expired);
                val.put("valid_time_begin", gift.validTimeBegin);
                val.put("valid_time_end", gift.validTimeEnd);
                final String whereClause = "gift_id=?";
                final String[] whereArgs = {String.valueOf(gift.giftId)};
                count = db.update("my_gifts", val, whereClause, whereArgs);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            count = -1;
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Works like updateValidity but writes only the expired value; the count again comes from the
     * last gift's update, or is -1 on error.
     */
    public int updateExpired(List<MyGiftInfo> myGiftInfoList) {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        boolean transactionSet = false;
        try {
            db.beginTransaction();
            transactionSet = true;
            for (MyGiftInfo gift : myGiftInfoList) {
                ContentValues val = new ContentValues();
                val.put("expired", gift.expired);

                final String whereClause = "gift_id = ?";
                final String[] whereArgs = {String.valueOf(gift.giftId)};
                count = db.update("my_gifts", val, whereClause, whereArgs);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            count = -1;
        } finally {
            if (transactionSet) {
                db.endTransaction();
            }
        }
        return count;
    }

    public List<MyGiftInfo> queryAll() {
        return query2(null, null);
    }

    /**
     * Returns an empty list when nothing matches but null when the query fails, so callers of
     * queryAll and queryBookGifts must handle both cases.
     */
    private List<MyGiftInfo> query2(String where, String[] whereArgs) {
        List<MyGiftInfo> gifts = new ArrayList<MyGiftInfo>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Rows with a higher expired value come first, and within each expired value newer
            // rows (larger _id) come first.
            cursor = db.query("my_gifts", null, where, whereArgs, null, null, "expired DESC, _id DESC");

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final MyGiftInfo gift = readGift(cursor);
                    gifts.add(gift);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            gifts = null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return gifts;
    }

    /**
     * 根据giftId查找记录
     */
    public MyGiftInfo findByGiftId(long giftId) {
        // With the book and pickup conditions off, this becomes "gift_id=?" for a positive giftId.
        // The _id DESC order makes queryOne return the most recently inserted row when a gift is
        // stored more than once.
        Pair<String, String[]> whereArgs = buildGiftFilter(-1, -1, giftId);
        return queryOne(whereArgs.first, whereArgs.second, "_id DESC");
    }

    public MyGiftInfo findById(int id) {
        String where = "_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        return queryOne(where, whereArgs, "_id DESC");
    }


    private MyGiftInfo queryOne(String where, String[] whereArgs, String orderBy) {
        MyGiftInfo gift = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("my_gifts", null, where, whereArgs, null, null, orderBy);

            // Only the first row in the given order becomes a MyGiftInfo; if nothing matches, gift
            // stays null.
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    gift = readGift(cursor);
                }
            }

        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gift;
    }

    public List<MyGiftInfo> queryBookGifts() {
        return query2("book_type=?", new String[]{"1"});
    }

    public MyGiftInfo findBookByGiftId(long giftId) {
        // buildGiftFilter(1, -1, giftId) gives "book_type=? and gift_id=?" with the arguments
        // {"1", giftId}. No order is given, so when several rows match, the one returned is
        // whichever the query yields first.
        Pair<String, String[]> whereArgs = buildGiftFilter(1, -1, giftId);
        return queryOne(whereArgs.first, whereArgs.second, null);
    }

    /**
     * _id is not put here, so an insert gets a new row id and update leaves _id unchanged.
     */
    private void fillValues(MyGiftInfo giftInfo, ContentValues val) {
        val.put("gift_id", giftInfo.giftId);
        val.put("game_id", giftInfo.gameId);
        val.put("package_name", giftInfo.packageName);
        val.put("gift_code", giftInfo.code);
        val.put("gift_property", giftInfo.property);
        val.put("pickup_type", giftInfo.pickupType);
        val.put("is_transfer", giftInfo.isTransfer);
        val.put("is_multi", giftInfo.isMulti);
        val.put("title", giftInfo.title);
        val.put("summary", giftInfo.summary);
        val.put("icon_url", giftInfo.iconUrl);
        val.put("get_gift_time", giftInfo.getGiftTime);
        val.put("book_type", giftInfo.bookType);
        val.put("expired", giftInfo.expired);
        val.put("valid_time_begin", giftInfo.validTimeBegin);
        val.put("valid_time_end", giftInfo.validTimeEnd);

    }

    /**
     * Reads by position, not by name. Because queries pass null to select every column, the
     * table's columns must come in exactly the order read here, from _id through expired.
     * book_type is read before get_gift_time here, while fillValues puts them the other way round;
     * order does not matter in ContentValues.
     */
    private MyGiftInfo readGift(Cursor cursor) {
        int col = 0;
        int id = cursor.getInt(col++);
        long giftId = cursor.getLong(col++);
        int gameId = cursor.getInt(col++);
        String pkgName = cursor.getString(col++);
        String code = cursor.getString(col++);
        String property = cursor.getString(col++);
        int pickupType = cursor.getInt(col++);
        int isTransfer = cursor.getInt(col++);
        int isMulti = cursor.getInt(col++);

        String title = cursor.getString(col++);
        String summary = cursor.getString(col++);
        String iconUrl = cursor.getString(col++);
        int bookType = cursor.getInt(col++);

        long getGiftTime = cursor.getLong(col++);
        long validTimeBegin = cursor.getLong(col++);
        long validTimeEnd = cursor.getLong(col++);
        int expired = cursor.getInt(col++);

        MyGiftInfo gift = new MyGiftInfo(id, giftId, gameId, pkgName, code, property,
                pickupType, isTransfer, isMulti, title, summary, iconUrl,
                bookType, getGiftTime, validTimeBegin, validTimeEnd, expired);

        return gift;
    }


    /**
     * Appends each active condition in a fixed order (book_type, pickup_type, gift_id), joined
     * with "and". A value of -1 turns a type condition off, and giftId must be positive to be
     * used. Example: (1, -1, 42) yields "book_type=? and gift_id=?" with {"1", "42"}.
     */
    private Pair<String, String[]> buildGiftFilter(int bookType, int pickupType, long giftId) {
        StringBuilder builder = new StringBuilder();
        List<String> whereArgsList = new ArrayList<String>(3);
        if (bookType > -1) {
            builder.append("book_type").append("=?");
            whereArgsList.add(String.valueOf(bookType));
        }
        if (pickupType > -1) {
            if (bookType > -1)
                builder.append(" and ");
            builder.append("pickup_type").append("=?");
            // The pickup argument is not pickupType itself. It is 1 only when pickupType is
            // positive and bookType is 0, and 0 otherwise; for example (0, 3, ...) binds 1 but (1,
            // 3, ...) binds 0.
            if (pickupType > 0 && bookType == 0) {
                whereArgsList.add(String.valueOf(1));
            } else {
                whereArgsList.add(String.valueOf(0));
            }
        }
        if (giftId > 0) {
            if (bookType > -1 || pickupType > -1)
                builder.append(" and ");
            builder.append("gift_id").append("=?");
            whereArgsList.add(String.valueOf(giftId));
        }
        String sql = builder.toString();
        String[] args = whereArgsList.toArray(new String[whereArgsList.size()]);
        return new Pair<String, String[]>(sql, args);
    }

    /**
     * Same as buildGiftFilter except that the last condition is on _id and accepts 0, since it
     * checks id > -1; for example (-1, -1, 7) yields "_id=?" with {"7"}.
     */
    private Pair<String, String[]> buildIdFilter(int bookType, int pickupType, long id) {
        StringBuilder builder = new StringBuilder();
        List<String> whereArgsList = new ArrayList<String>(3);
        if (bookType > -1) {
            builder.append("book_type").append("=?");
            whereArgsList.add(String.valueOf(bookType));
        }
        if (pickupType > -1) {
            if (bookType > -1)
                builder.append(" and ");
            builder.append("pickup_type").append("=?");
            if (pickupType > 0 && bookType == 0) {
                whereArgsList.add(String.valueOf(1));
            } else {
                whereArgsList.add(String.valueOf(0));
            }
        }
        if (id > -1) {
            if (bookType > -1 || pickupType > -1)
                builder.append(" and ");
            builder.append("_id").append("=?");
            whereArgsList.add(String.valueOf(id));
        }
        String sql = builder.toString();
        String[] args = whereArgsList.toArray(new String[whereArgsList.size()]);
        return new Pair<String, String[]>(sql, args);
    }

}
