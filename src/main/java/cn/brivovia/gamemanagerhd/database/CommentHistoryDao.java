/*
 * Stores a per-game rating and comment in one game_history row keyed by game_id, each with its own
 * timestamp. The read methods open a readable database, take the first matching row, and fall back
 * to 0 or null when no row matches or the query throws. The save methods open a writable database
 * and call hasRecord. It chooses between updating just their own two columns and inserting a full
 * row with the other pair zeroed or null. Each public method closes the database it opened before
 * returning.
 */
package cn.brivovia.gamemanagerhd.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

/**
 * 游戏评论和评分历史记录
 */
public class CommentHistoryDao extends DbHelperWrapper {
    private static final String TAG = "HistoryDAO";

    public CommentHistoryDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * 返回游戏的评分的数值, 0为未评分
     *
     * @param id 游戏资源id
     */
    public float getRating(final int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Stays 0 when no row matches or the query fails, so an unrated game and a read error look
        // the same to callers.
        float result = 0;
        try {
            db = getReadableDatabase();
            // Only the first matching row is read; any further rows with the same game_id are
            // ignored.
            cursor = db.query("game_history",
                    new String[]{"rating"}, "game_id"
                            + "=?", new String[]{String.valueOf(id)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getFloat(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception on queryRating(), gameId=" + id, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * 返回游戏的评论内容及时间, 无评论时返回null
     *
     * @param id 游戏资源id
     */
    public Pair<String, Long> getCommentPair(final int id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String comment = null;
        long timestamp = 0;
        try {
            db = getReadableDatabase();
            cursor = db.query("game_history",
                    new String[]{"comment", "comment_timestamp"},
                    "game_id" + "=?", new String[]{String.valueOf(id)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                comment = cursor.getString(0);
                timestamp = cursor.getLong(1);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception on queryRating(), gameId=" + id, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // A row created by saveRating has a null comment and comment_timestamp 0, so it still
        // yields null here; a stored comment such as "fun" with timestamp 12345 comes back as the
        // pair ("fun", 12345).
        return comment != null ? new Pair<>(comment, timestamp) : null;
    }

    /**
     * 返回游戏的评论的时间
     *
     * @param gameId 游戏资源id
     */
    public long getLastCommitTime(final int gameId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Returns 0 both when no row exists and when the row was created by saveRating, since
        // insertRecord then stores comment_timestamp 0.
        long timestamp = 0;
        try {
            db = getReadableDatabase();
            cursor = db.query("game_history",
                    new String[]{"comment_timestamp"},
                    "game_id" + "=?", new String[]{String.valueOf(gameId)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception on queryRating(), gameId=" + gameId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return timestamp;
    }

    /**
     * 保存分数到数据库中
     *
     * @param id        游戏资源id
     * @param rating    评分数值
     * @param timestamp 时间戳
     */
    public void saveRating(final int id, final float rating, final long timestamp) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDatabase();
            // hasRecord throws IllegalStateException when its query fails; the catch below takes
            // it, so neither update nor insert runs and the failure is only logged.
            if (hasRecord(id, db)) {
                updateRating(db, id, rating, timestamp);
            } else {
                // The new row carries no comment: comment null and comment_timestamp 0, which
                // getCommentPair reports as no comment.
                insertRecord(db, id, rating, timestamp, null, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception on queryRating(), gameId=" + id, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 修改分数到数据库中
     *
     * @param db        当前数据库对象
     * @param id        游戏资源id
     * @param rating    评分数值
     * @param timestamp 时间戳
     */
    private void updateRating(final SQLiteDatabase db, final int id, final float rating, final long timestamp) {
        // Touches only rating and rating_timestamp, so an existing comment survives; with no
        // matching row nothing changes, which is why saveRating checks hasRecord first.
        ContentValues values = new ContentValues(2);
        values.put("rating", rating);
        values.put("rating_timestamp", timestamp);
        db.update("game_history", values,
                "game_id" + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * 判断游戏记录是否存在, 查询出错时抛出异常
     *
     * @param gameId 游戏资源id
     * @param db     当前数据库对象
     */
    private boolean hasRecord(int gameId, final SQLiteDatabase db) {
        boolean result = false;
        // noError turns true only once the query and count finish, separating a missing row (false
        // returned) from a failed query (exception thrown).
        boolean noError = false;
        Cursor cursor = null;
        try {
            cursor = db.query("game_history",
                    new String[]{"rating"},
                    "game_id" + "=?",
                    new String[]{String.valueOf(gameId)}, null, null, null);
            // Any number of matching rows above zero counts as an existing record.
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
            noError = true;
        } catch (Exception e) {
            Log.w(TAG, "Exception on checkRecordExistOrThrow(), gameId=" + gameId, e);
        } finally {
            // Only the cursor is closed; the database belongs to the caller, which still needs it
            // for the following update or insert.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Throwing after the finally block lets the cursor close first.
        if (!noError) {
            throw new IllegalStateException("Error on checkRecordExistOrThrow");
        }
        return result;
    }

    /**
     * 保存评论内容
     *
     * @param gameId    游戏资源id
     * @param comment   评论内容
     * @param timestamp 时间戳
     */
    public void saveComment(final int gameId, final String comment, final long timestamp) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDatabase();

            // An existing row gets only its comment columns replaced, so its rating is kept.
            if (hasRecord(gameId, db)) {
                updateComment(db, gameId, comment, timestamp);
            } else {
                // A new row starts with rating 0 and rating_timestamp 0, which getRating reports
                // as unrated.
                insertRecord(db, gameId, 0, 0, comment, timestamp);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception on queryRating(), gameId=" + gameId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 更新表中的评论内容
     *
     * @param gameId    游戏资源id
     * @param comment   评论内容
     * @param timestamp 时间戳
     */

    private void updateComment(final SQLiteDatabase db, final int gameId, final String comment, final long timestamp) {
        // A null comment is stored as SQL NULL, after which getCommentPair returns null for this
        // game.
        ContentValues values = new ContentValues(2);
        values.put("comment", comment);
        values.put("comment_timestamp", timestamp);
        db.update("game_history", values,
                "game_id" + "=?", new String[]{String.valueOf(gameId)});
    }

    /**
     * 插入一条评论或评分记录
     *
     * @param gameId           游戏资源id
     * @param rating           评分数值
     * @param ratingTimestamp  评分时间戳
     * @param comment          评论内容
     * @param commentTimestamp 评论时间戳
     */
    private void insertRecord(final SQLiteDatabase db, final int gameId, final float rating, final long ratingTimestamp, final String comment,
                              final long commentTimestamp) {
        // All five columns are written so a new row is complete; callers pass 0 or null for the
        // half they are not saving.
        ContentValues values = new ContentValues();
        values.put("game_id", gameId);
        values.put("rating", rating);
        values.put("rating_timestamp", ratingTimestamp);
        values.put("comment", comment);
        values.put("comment_timestamp", commentTimestamp);

        db.insert("game_history", null, values);
    }
}
