/*
 * Stores download records in two SQLite tables through the helper inherited from DbHelperWrapper:
 * download_list_new2, looked up by game_id and pkg_name, and download_list_packet_new, looked up
 * by id or by that same pair. Save methods insert new rows or revive existing ones. Progress
 * methods patch only the columns given a value other than -1. The reset and mark methods move rows
 * between state numbers in bulk. Read methods turn cursor rows into DownloadRecord objects; packet
 * rows carry 1 and versionUpdateDesc where plain rows carry 0 and null or an empty string. The
 * static dbLock serializes the two save methods and the two list readers across all instances, and
 * the other methods run without it.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao extends DbHelperWrapper{

    /**
     * Static, so one lock is shared by every DownloadDao instance; only saveRecord,
     * savePacketRecord, getDownloadRecords and getPacketRecords synchronize on it.
     */
    private static final Object dbLock = new Object();
    public DownloadDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    // Returns true when a new row was inserted or the operation failed, false when the record already existed.
    public boolean saveRecord(DownloadRecord rRecord) {
        // The existence check and the following write run under dbLock, so two callers saving the
        // same game_id and pkg_name cannot both see no row and both go down the insert branch.
        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getWritableDatabase();
                // The shared builder is appended to directly and cleared with delete(0, length)
                // before each later statement, so text from the select never carries into the
                // write.
                StringBuilder sql = CommonUtil.getSharedBuilder();
                // game_id is spliced into the text as a number, while pkg_name goes through a
                // bound argument.
                sql.append("SELECT 1 FROM download_list_new2").append(" WHERE game_id=").append(rRecord.gameId).append(" AND pkg_name=?");
                cursor = db.rawQuery(sql.toString(), new String[]{rRecord.pkgName});
                // A hit means the pair is already stored: only a row in state 2 is put back to
                // state 0, rows in any other state keep it, and the method then falls through to
                // return false.
                if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                    sql.delete(0, sql.length());
                    sql.append("UPDATE download_list_new2").append(" SET state=").append(0).append(" WHERE game_id=").append(rRecord.gameId).append(" AND pkg_name=? AND state=").append(2);
                    db.execSQL(sql.toString(), new Object[]{rRecord.pkgName});
                } else {
                    sql.delete(0, sql.length());
                    // INSERT OR IGNORE makes SQLite skip the row instead of throwing when a
                    // constraint conflicts, and true is still returned in that case.
                    sql.append("INSERT OR IGNORE INTO download_list_new2")
                            .append(" (game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, file_length, game_type, category, id)")
                            .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    // Values are bound in the same order as the column list, with versionCode
                    // bound as its String form.
                    db.execSQL(sql.toString(), new Object[]{
                            rRecord.gameId,
                            rRecord.pkgName,
                            rRecord.appName,
                            rRecord.versionName,
                            String.valueOf(rRecord.versionCode),
                            rRecord.appUrl,
                            rRecord.appDestPath,
                            rRecord.appIconUrl,
                            rRecord.appIconDestPath,
                            rRecord.signature,
                            rRecord.fileLength,
                            rRecord.gameType,
                            rRecord.category,
                            rRecord.id});
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                // Runs on every path, including the return inside the try and the return in the
                // catch.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    // Returns false when a record with the same id already existed; the insert is attempted either way.
    public boolean savePacketRecord(DownloadRecord rRecord) {
        synchronized (dbLock) {
            Cursor cursor = null;
            // Starts true and only a hit from the select turns it false, so a failure before or
            // during the select still reports a new record.
            boolean isNew = true;
            try {
                SQLiteDatabase db = getWritableDatabase();
                StringBuilder sql = CommonUtil.getSharedBuilder();
                // The lookup here is by id alone, unlike the game_id and pkg_name pair in
                // saveRecord.
                sql.append("SELECT 1 FROM download_list_packet_new").append(" WHERE id=").append(rRecord.id);
                cursor = db.rawQuery(sql.toString(), null);
                // An existing row in state 2 goes back to state 0; rows in any other state keep
                // theirs.
                if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                    sql.delete(0, sql.length());
                    sql.append("UPDATE download_list_packet_new").append(" SET state=").append(0).append(" WHERE id=").append(rRecord.id).append(" AND state=").append(2);
                    db.execSQL(sql.toString());
                    isNew = false;
                }
                sql.delete(0, sql.length());
                // Runs whether or not the row existed; OR IGNORE lets SQLite skip the insert
                // rather than fail when it conflicts with a constraint. file_length is not among
                // the columns, so a new row takes the table's default for it.
                sql.append("INSERT OR IGNORE INTO download_list_packet_new")
                        .append(" (id, game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, game_type, category, versionUpdateDesc)")
                        .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                db.execSQL(sql.toString(), new Object[]{
                        rRecord.id,
                        rRecord.gameId,
                        rRecord.pkgName,
                        rRecord.appName,
                        rRecord.versionName,
                        String.valueOf(rRecord.versionCode),
                        rRecord.appUrl,
                        rRecord.appDestPath,
                        rRecord.appIconUrl,
                        rRecord.appIconDestPath,
                        rRecord.signature,
                        rRecord.gameType,
                        rRecord.category,
                        rRecord.versionUpdateDesc});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return isNew;
        }
    }

    /**
     * Deletes from the packet table by matching the argument against the id column, not game_id;
     * errors are printed and swallowed, and dbLock is not taken.
     */
    public void deletePacketRecord(int rGameId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sql;
            sql = new StringBuilder()
                    .append("DELETE FROM download_list_packet_new")
                    .append(" WHERE id=")
                    .append(rGameId);
            db.execSQL(sql.toString());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every download_list_new2 row, newest timestamp first. On an error it returns the rows
     * read so far, possibly an empty list, and never null.
     */
    public List<DownloadRecord> getDownloadRecords() {
        List<DownloadRecord> lPkgList = new ArrayList<DownloadRecord>();

        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                // strftime('%s', timestamp) turns the stored timestamp into Unix seconds as text,
                // which getLong(13) reads as a number; this is the only reader that carries the
                // timestamp, through the 19-argument constructor.
                cursor = db.rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code"
                        + ", app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature"
                        + ", downloaded_bytes, file_length, state, strftime('%s', timestamp), game_type, category, id"
                        + " FROM download_list_new2"
                        + " ORDER BY timestamp DESC", null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Indices follow the SELECT list: 13 is the timestamp, and id is last at
                        // 16, passed after the literal 0 and null.
                        DownloadRecord record = new DownloadRecord(
                                cursor.getInt(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getInt(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(9),
                                cursor.getLong(10),
                                cursor.getLong(11),
                                cursor.getInt(12),
                                cursor.getLong(13),
                                cursor.getInt(14),
                                cursor.getString(15),
                                0,
                                null,
                                cursor.getInt(16));
                        lPkgList.add(record);

                        // isAfterLast only turns true once moveToNext steps past the last row, so
                        // without this call the loop would never end.
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return lPkgList;
    }

    /**
     * Lists every packet row, newest first, passing 1 and versionUpdateDesc where
     * getDownloadRecords passes 0 and null.
     */
    public List<DownloadRecord> getPacketRecords() {
        List<DownloadRecord> lPkgList = new ArrayList<DownloadRecord>();
        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = getReadableDatabase();
                cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, version_name, version_code"
                        + ", app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature"
                        + ", downloaded_bytes, file_length, state, game_type, category, versionUpdateDesc"
                        + " FROM download_list_packet_new"
                        + " ORDER BY timestamp DESC", null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // id is the first selected column but goes last into the constructor, so
                        // up to state every index is one higher than in getDownloadRecords.
                        int id = cursor.getInt(0);
                        DownloadRecord record = new DownloadRecord(
                                cursor.getInt(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getInt(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                cursor.getString(9),
                                cursor.getString(10),
                                cursor.getLong(11),
                                cursor.getLong(12),
                                cursor.getInt(13),
                                cursor.getInt(14),
                                cursor.getString(15),
                                1,
                                cursor.getString(16),
                                id);
                        lPkgList.add(record);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return lPkgList;
    }

    /**
     * Builds one UPDATE holding only the columns whose argument is not -1, so -1 means leave that
     * column unchanged. Example: downloadedBytes 500, fileLength -1, state 3 and game 7 give SET
     * downloaded_bytes=500, state=3 WHERE game_id=7 AND pkg_name=<escaped name>. With all three at
     * -1 nothing runs.
     */
    public void updateRecordProgress(int rGameId, String rPkgName, long downloadedBytes, long fileLength, int state) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sql = null;
            if (downloadedBytes != -1) {
                sql = new StringBuilder().append("UPDATE download_list_new2").append(" SET downloaded_bytes=").append(downloadedBytes);
            }
            if (fileLength != -1) {
                if (sql != null) {
                    sql.append(", file_length=").append(fileLength);
                } else {
                    sql = new StringBuilder().append("UPDATE download_list_new2").append(" SET file_length=").append(fileLength);
                }
            }
            if (state != -1) {
                if (sql != null) {
                    sql.append(", state=").append(state);
                } else {
                    sql = new StringBuilder().append("UPDATE download_list_new2").append(" SET state=").append(state);
                }
            }
            if (sql != null) {
                // The package name is written into the text as a single-quoted literal after
                // passing through CommonUtil.escapeQuotes, since execSQL is called here without
                // bind arguments.
                sql.append(" WHERE game_id=").append(rGameId).append(" AND pkg_name='").append(CommonUtil.escapeQuotes(rPkgName)).append('\'');
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same -1-means-unchanged update as updateRecordProgress, but for the packet table and matched
     * by id only, so no string is spliced into the statement.
     */
    public void updatePacketProgress(int rId, long downloadedBytes, long fileLength, int state) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sql = null;
            if (downloadedBytes != -1) {
                sql = new StringBuilder().append("UPDATE download_list_packet_new").append(" SET downloaded_bytes=").append(downloadedBytes);
            }
            if (fileLength != -1) {
                if (sql != null) {
                    sql.append(", file_length=").append(fileLength);
                } else {
                    sql = new StringBuilder().append("UPDATE download_list_packet_new").append(" SET file_length=").append(fileLength);
                }
            }
            if (state != -1) {
                if (sql != null) {
                    sql.append(", state=").append(state);
                } else {
                    sql = new StringBuilder().append("UPDATE download_list_packet_new").append(" SET state=").append(state);
                }
            }
            if (sql != null) {
                sql.append(" WHERE id=").append(rId);
                db.execSQL(sql.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the download_list_new2 row for the game_id and pkg_name pair, with pkg_name bound;
     * failures are printed and ignored.
     */
    public void deleteRecord(int rGameId, String rPkgName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sql;
            sql = new StringBuilder()
                    .append("DELETE FROM download_list_new2")
                    .append(" WHERE game_id=").append(rGameId)
                    .append(" AND pkg_name=?");
            db.execSQL(sql.toString(), new Object[]{rPkgName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every row in state 0 or 1 to state 2 in both tables.
     */
    public void resetUnfinishedStates() {
        SQLiteDatabase db = getWritableDatabase();
        // Both updates share one transaction. setTransactionSuccessful is reached only if both
        // execSQL calls return, so endTransaction commits both or rolls both back.
        // getWritableDatabase sits outside the try, so an error opening the database reaches the
        // caller.
        db.beginTransaction();
        try {
            StringBuilder sql = new StringBuilder()
                    .append("UPDATE download_list_new2")
                    .append(" SET state=").append(2)
                    .append(" WHERE state=").append(0)
                    .append(" OR state=").append(1);
            db.execSQL(sql.toString());

            sql.delete(0, sql.length());
            sql.append("UPDATE download_list_packet_new")
                    .append(" SET state=").append(2)
                    .append(" WHERE state=").append(0)
                    .append(" OR state=").append(1);
            db.execSQL(sql.toString());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves download_list_new2 rows in state 5 or 6 to state 3; the packet table is not touched.
     */
    public void markStoppedStates() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sql = new StringBuilder()
                    .append("UPDATE download_list_new2")
                    .append(" SET state=").append(3)
                    .append(" WHERE state=").append(5)
                    .append(" OR state=").append(6);
            db.execSQL(sql.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every download_list_new2 row and, for each one whose app_dest_path
     * NativeUtil.fileExists reports as missing, zeroes downloaded_bytes and sets state 2 in both
     * tables.
     */
    public void resetMissingFileRecords() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT game_id, pkg_name, app_dest_path FROM download_list_new2", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (c != null && c.moveToFirst()) {
            // One builder is reused for every row; resetRecordState empties it after each
            // statement.
            StringBuilder sql = new StringBuilder();
            // All resets run in a single transaction. An exception from the loop skips
            // setTransactionSuccessful, so endTransaction rolls every reset back and the exception
            // reaches the caller.
            db.beginTransaction();
            try {
                while (!c.isAfterLast()) {
                    int gameId = c.getInt(0);
                    String pkgName = c.getString(1);
                    String filePath = c.getString(2);
                    // Only the plain table's stored path is checked, yet the packet rows with the
                    // same game_id and pkg_name are reset as well.
                    if (!NativeUtil.fileExists(filePath)) {
                        resetRecordState(db, sql, gameId, pkgName);
                    }
                    c.moveToNext();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Writes through the caller's db inside the caller's transaction. sql must be empty on entry
     * because the text is appended to it, and it is left empty on return.
     */
    private void resetRecordState(SQLiteDatabase db, StringBuilder sql, int gameId, String pkgName) {
        sql.append("UPDATE download_list_new2").append(" SET downloaded_bytes=0, state=").append(2).append(" WHERE game_id=").append(gameId).append(" AND pkg_name=?");
        db.execSQL(sql.toString(), new Object[]{pkgName});
        sql.delete(0, sql.length());

        // Packet rows are matched here by game_id and pkg_name, not by id.
        sql.append("UPDATE download_list_packet_new").append(" SET downloaded_bytes=0, state=").append(2).append(" WHERE game_id=").append(gameId).append(" AND pkg_name=?");
        db.execSQL(sql.toString(), new Object[]{pkgName});
        sql.delete(0, sql.length());
    }

    /**
     * Returns the first download_list_new2 row for the pair, or null when none matches or an error
     * occurs; gameId and pkgName in the result come from the arguments, not the row.
     */
    public DownloadRecord getRecord(int rGameId, String rPkgName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            
            
            cursor = db.rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code"
            		+ ", app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature"
            		+ ", downloaded_bytes, file_length, state, game_type, category, id"
                    + " FROM download_list_new2"
                    + " WHERE game_id=" + rGameId + " AND pkg_name=?", new String[]{rPkgName});
            
            
            // This select has no timestamp, so game_type, category and id sit at 13, 14 and 15.
            // The 18-argument constructor is used, with 0 and an empty string in place of null.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
            	DownloadRecord record = new DownloadRecord(
            		rGameId,
            		rPkgName,
            		cursor.getString(2),
            		cursor.getString(3),
            		cursor.getInt(4),
            		cursor.getString(5),
            		cursor.getString(6),
            		cursor.getString(7),
            		cursor.getString(8),
            		cursor.getString(9),
            		cursor.getLong(10),
            		cursor.getLong(11), 
            		cursor.getInt(12),
            		cursor.getInt(13),
            		cursor.getString(14),
            		0,
            		"",
            		cursor.getInt(15));
            	return record;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    
    
    /**
     * Finds a download_list_new2 row by package name and version code, using the file length only
     * to choose among several rows. A count of 0 returns null. With one row, file length is
     * ignored; with two or more, file_length must equal rFileLength, or null is returned. Example:
     * rows for version 5 with lengths 100 and 200, and rFileLength 200, yield the 200 row.
     */
    public DownloadRecord findRecordByVersion(String rPkgName, int rVersionCode, long rFileLength) {
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            
            c = db.rawQuery("SELECT count(*) from download_list_new2" 
            				+ " WHERE pkg_name=?"
            				+ " AND version_code=?" , new String[]{rPkgName, String.valueOf(rVersionCode)});
            if (c.moveToFirst() && !c.isAfterLast()) {
            	int count = c.getInt(0);
            	if (count > 0) {
            		// The count cursor is closed before c is reassigned; the finally block then
            		// closes the second cursor.
            		c.close();
            		
            		String sql = "SELECT game_id, pkg_name, app_name, version_name, version_code"
                            + ", app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature"
                            + ", downloaded_bytes, file_length, state, game_type, category, id"
                            + " FROM download_list_new2"
                            + " WHERE pkg_name=?"
                            + " AND version_code=? ";
            		
            		//叠出现两个条目时，才添加要求文件大小信息
            		if (count > 1) {
            			sql += " AND file_length=" + rFileLength;
            		}
            		
            		// With no ORDER BY, moveToFirst takes whichever matching row SQLite returns
            		// first when several still match.
            		c = db.rawQuery(sql, new String[]{rPkgName, String.valueOf(rVersionCode)});
            		if (c.moveToFirst() && !c.isAfterLast()) {
                        // versionCode and fileLength come from the arguments, so with a single
                        // match the record reports rFileLength even when the stored length
                        // differs.
                        DownloadRecord record = new DownloadRecord(
                                c.getInt(0),
                                rPkgName,
                                c.getString(2),
                                c.getString(3),
                                rVersionCode,
                                c.getString(5),
                                c.getString(6),
                                c.getString(7),
                                c.getString(8),
                                c.getString(9),
                                c.getLong(10),
                                rFileLength, 
                                c.getInt(12),
                                c.getInt(13),
                                c.getString(14),
                                0,
                                "",
                                c.getInt(15));
                        return record;
            		}
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Returns the first download_list_packet_new row for game_id and pkg_name, or null on no match
     * or error; gameId and pkgName in the result come from the arguments.
     */
    public DownloadRecord getPacketRecord(int rGameId, String rPkgName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, version_name, version_code"
                            + ", app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature"
                            + ", downloaded_bytes, file_length, state, game_type, category, versionUpdateDesc"
                            + " FROM download_list_packet_new"
                            + " WHERE game_id=" + rGameId + " AND pkg_name=?",
                    new String[]{rPkgName});

            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                // id is column 0 but is passed last, and the record carries 1 and
                // versionUpdateDesc just as getPacketRecords builds it.
                int id = cursor.getInt(0);
                DownloadRecord record = new DownloadRecord(
                        rGameId,
                        rPkgName,
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getLong(11),
                        cursor.getLong(12),
                        cursor.getInt(13),
                        cursor.getInt(14),
                        cursor.getString(15),
                        1,
                        cursor.getString(16),
                        id);
                return record;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

}
