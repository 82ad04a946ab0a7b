/*
 * Defines the app's SQLite schema and migrates it between versions. onCreate and onUpgrade both
 * start with createTables, which issues CREATE TABLE IF NOT EXISTS for every current table inside
 * one transaction, so fresh and upgraded databases end up with the same set of tables. onUpgrade
 * then runs version-gated steps in source order, each keyed on oldVersion, to move rows between
 * renamed download tables, relocate downloaded apk files, rebuild tables whose layout changed and
 * add columns. The context kept by the constructor is used only by onUpgrade, for shared
 * preferences and the external cache directory.
 */
package cn.brivovia.gamemanagerhd.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.File;

public class BrivoViaDatabase extends RetryingOpenHelper
{
    private Context context;

    /**
     * Database file name handed to the superclass; it is public and static, so it can be read
     * without an instance.
     */
    public static String databaseName = "brivovia"+".db";

    public BrivoViaDatabase(Context context) {
        // 12 is the schema version; the last step in onUpgrade (oldVersion < 12) brings older
        // databases up to it, so raising this number needs a matching step there.
        super(context, databaseName, null, 12);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database needs nothing beyond createTables, because that method already builds
        // every table in its current layout.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Running createTables first guarantees that the tables the later steps read from, write
        // to or drop, such as download_list_new2 and ignore_upgrade, already exist.
        createTables(db);
        if (oldVersion == 1)
        {
            Cursor cursor = null;
            try
            {
                // count(*) always returns exactly one row, even for an empty table, so moveToFirst
                // succeeds whenever download_list exists; if the table is missing, rawQuery
                // throws, the catch prints it and no flag is set.
                cursor = db.rawQuery("SELECT count(*) from download_list", null);
                if (cursor.moveToFirst())
                {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("BrivoViaClient", Context.MODE_MULTI_PROCESS);
                    // commit writes the flag synchronously, so it is stored before the rest of the
                    // upgrade runs.
                    sharedPreferences.edit().putBoolean("pref_need_upgrade_download_list_table", true).commit();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // Gives the old download table an id column filled from game_id; if download_list_new does
        // not exist, the exception is printed and the upgrade carries on.
        if (oldVersion < 4)
        {
            try
            {
                db.execSQL("ALTER TABLE download_list_new ADD COLUMN id int");
                db.execSQL("UPDATE download_list_new SET id=game_id");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (oldVersion < 5)
        {
            try
            {
                // INSERT ... SELECT * matches columns by position, so download_list_new must list
                // its columns in the same order as download_list_new2; the id column added in the
                // step above is appended last, which is also where download_list_new2 has it.
                db.execSQL("INSERT INTO download_list_new2 SELECT * FROM download_list_new");
                // The drop sits in the same try as the copy, so if the copy throws, the old table
                // and its rows are kept.
                db.execSQL("DROP TABLE download_list_new");
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // This step comes after the oldVersion < 5 step, so rows from a version 3 database have
        // already been copied into download_list_new2, which is why the paths are rewritten in
        // that table.
        if (oldVersion == 3)
        {
            Cursor cursor = null;
            try
            {
                // 把apk的位置从/cache/apks迁移到/files/Download/apks下面
                db.execSQL("DELETE FROM download_list_packet_new");

                // The paths are rewritten and the files moved only when download_list_new2 has at
                // least one row; getInt(0) is that row count.
                cursor = db.rawQuery("select count(*) from download_list_new2", null);
                if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                {
                    // For example, a stored path ending in /cache/apks/a.apk becomes one ending in
                    // /files/Download/apks/a.apk, so it matches where the loop below moves the
                    // file.
                    db.execSQL("update download_list_new2 set app_dest_path=REPLACE(app_dest_path, '/cache/apks', '/files/Download/apks')");
                    File destDir = new File(context.getExternalCacheDir(), "apks");
                    // list() returns null when the cache apks directory is missing or cannot be
                    // read, and in that case no file is moved.
                    String destPaths[] = destDir.list();
                    if (destPaths != null)
                    {
                        // The target folder must exist before anything can be renamed into it.
                        CommonUtil.getApkDir(context);
                        for (String destName : destPaths)
                        {
                            String destPath = new File(destDir, destName).getAbsolutePath();
                            // The new name is the old absolute path with the same substring
                            // replacement as the SQL update above, so each file lands where its
                            // row now points.
                            CommonUtil.renameFile(destPath, destPath.replace("/cache/apks", "/files/Download/apks"));
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // createTables has already created game_history above, so because of IF NOT EXISTS this
        // call leaves the table unchanged.
        if (oldVersion <= 7)
        {
            // 添加游戏历史的表
            createGameHistoryTable(db);
        }

        if (oldVersion < 8)
        {
            // This is outside any try, so a failure here aborts onUpgrade. The table exists
            // because createTables ran first; dropping it discards every stored row, and
            // recreating it gives the current layout.
            db.execSQL("DROP TABLE ignore_upgrade");
            createIgnoreUpgradeTable(db);
        }
        if (oldVersion < 9)
        {
            // Same pattern as ignore_upgrade: existing notifications are discarded and the table
            // is rebuilt in its current column layout.
            db.execSQL("DROP TABLE notifications_tb");
            createNotificationsTable(db);
        }
        // ALTER TABLE ADD COLUMN fails if the column already exists. For versions 8 and 9
        // game_history already exists, so createTables leaves it without the new columns and they
        // have to be added here.
        if(oldVersion >= 8 && oldVersion<10){
        	//增加评论的列
        	addCommentColumn(db);
        }
        // Both creates use IF NOT EXISTS, so repeating them after createTables changes nothing
        // when the tables are already there.
        if (oldVersion < 11)
        {
            // 添加礼包相关的表
            createMyGiftsTable(db);

            //网游模块 增加相关的notification表
            createNetGameNotificationTable(db);
        }
        if(oldVersion < 12){
            //游戏推广app表
            createMyGameAdTable(db);
        }
    }

    private void createTables(SQLiteDatabase db)
    {
        // The creates are committed as one unit, and only once all of them have run;
        // setTransactionSuccessful must come before endTransaction for that commit to happen.
        db.beginTransaction();
        createDownloadListTable(db);
        createBookmarksTable(db);
        createFavoritesTable(db);
        createCacheTable(db);
        createIgnoreUpgradeTable(db);
        createDownloadListPacketTable(db);
        createNotificationsTable(db);
        createNetworkMonitorAppsTable(db);
        createPacketsTable(db);
        createPacketsCacheTable(db);
        createGameHistoryTable(db);
        createMyGiftsTable(db);
        createNetGameNotificationTable(db);
        createMyGameAdTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void createDownloadListTable(SQLiteDatabase db)
    {
        // The composite key (game_id, pkg_name) allows one game id to have rows under different
        // package names, but not two rows with the same pair.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS "
                + "download_list_new2"
                + " (game_id int, pkg_name text, app_name text, version_name text, version_code int, app_url "
                + "text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, "
                + "downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0, timestamp "
                + "DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, id int, "
                + "primary key (game_id, pkg_name))";

        db.execSQL(createTableSQL);
    }

    private void createDownloadListPacketTable(SQLiteDatabase db)
    {
        // id is the only key here; this table is emptied in full during the migration from version
        // 3.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS "
                + "download_list_packet_new"
                + " (id int primary key "
                + ","
                + "game_id int, pkg_name text, app_name text, version_name text, version_code int, app_url "
                + "text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, "
                + "downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0, timestamp "
                + "DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, versionUpdateDesc text)";

        db.execSQL(createTableSQL);
    }

    private void createBookmarksTable(SQLiteDatabase db)
    {
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "bookmarks"
                + " (_id integer primary key AUTOINCREMENT, title text, url text, url_hash text, timestamp "
                + "DATETIME DEFAULT (datetime('now', 'localtime')))";
        db.execSQL(createTableSQL);
        // The unique index makes any insert with an already stored url_hash fail, so each hash
        // appears at most once.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS bookmarks_url_hash_idx ON " +
                "bookmarks" + "(url_hash)");
    }

    private void createFavoritesTable(SQLiteDatabase db)
    {
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "favorites"
                + "(game_id int primary key, title text, version_name text, version_code int, url text, "
                + "app_url text, app_icon_url text, app_icon_dest_path text, file_length int, game_type "
                + "tinyint, category text, timestamp DATETIME DEFAULT (datetime('now', 'localtime')))";
        db.execSQL(createTableSQL);
    }

    private void createCacheTable(SQLiteDatabase db)
    {
        // key is the primary key, so each cache key holds at most one value.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "cache"
                + "(key text, value text, expire_time DATETIME DEFAULT (datetime('now', 'localtime')), primary key (key))";
        db.execSQL(createTableSQL);
    }

    private void createIgnoreUpgradeTable(SQLiteDatabase db)
    {
        // Keyed by package name, so each package has at most one ignored version code.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "ignore_upgrade"
                + " ( pkg_name text primary key, pkg_ver_code int )";
        db.execSQL(createTableSQL);
    }

    private void createNotificationsTable(SQLiteDatabase db)
    {
        // code is the primary key, which is what lets NotificationDao2's INSERT OR IGNORE skip a
        // notification that is already stored.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "notifications_tb"
                + "(code int primary key, type int, title text, content text, show_time "
                + "DATETIME DEFAULT (datetime('now', 'localtime')), url text, status int DEFAULT 0, "
                + " valid_start DATETIME DEFAULT 0, valid_end DATETIME DEFAULT 0, show_start text, show_end text)";
        db.execSQL(createTableSQL);
    }

    private void createNetworkMonitorAppsTable(SQLiteDatabase db)
    {
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS "
                + "network_monitor_apps"
                + "(pkg_name text primary key, wifi int, gprs int, start_time DATETIME DEFAULT (datetime('now', 'localtime')), end_time DATETIME DEFAULT (datetime('now', 'localtime')))";
        db.execSQL(createTableSQL);
    }

    private void createPacketsTable(SQLiteDatabase db)
    {
        // packets and packets_cache share the same column layout.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "packets"
                + "(id int primary key, game_id int, pkg_name text, app_name text, packet_name text, packet_path text, app_icon_url text, packet_bytes int DEFAULT 0)";
        db.execSQL(createTableSQL);
    }

    private void createPacketsCacheTable(SQLiteDatabase db)
    {
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "packets_cache"
                + "(id int primary key, game_id int, pkg_name text, app_name text, packet_name text, packet_path text, app_icon_url text, packet_bytes int DEFAULT 0)";
        db.execSQL(createTableSQL);
    }

    private void createGameHistoryTable(SQLiteDatabase db)
    {
        // _id is declared INT rather than INTEGER, so in SQLite it is not an alias for rowid and
        // gets no automatic value.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "game_history"
                + " (_id INT primary key, game_id INT NOT NULL, rating FLOAT DEFAULT 0, rating_timestamp INT DEFAULT 0"
                + ", comment TEXT, comment_timestamp INT DEFAULT 0)";
        db.execSQL(createTableSQL);
    }
    
    private void addCommentColumn(SQLiteDatabase db){
    	// Each ALTER adds one column, and each throws if that column already exists; onUpgrade
    	// limits the call to old versions 8 and 9 for that reason.
    	db.execSQL("ALTER TABLE "+"game_history"+" ADD COLUMN comment TEXT;");
    	db.execSQL("ALTER TABLE "+"game_history"+" ADD COLUMN comment_timestamp INT DEFAULT 0;");
    }

    private void createMyGiftsTable(SQLiteDatabase db)
    {
        // Stores gift rows with an autoincrementing _id, so the same gift_id can be stored more
        // than once.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "my_gifts"
                + "(_id integer primary key AUTOINCREMENT, gift_id long, game_id int, " +
                "package_name text, gift_code text,"+
                "gift_property text ,pickup_type int DEFAULT 0, is_transfer int DEFAULT 0, is_multi int DEFAULT 0," +
                " title text, summary text, icon_url text, expired int DEFAULT 0, valid_time_begin long, " +
                "valid_time_end long, get_gift_time long,book_type int DEFAULT 0)";
        db.execSQL(createTableSQL);
    }

    //网游相关通知表
    private void createNetGameNotificationTable(SQLiteDatabase db)
    {
        // Stores per-game alarms with an autoincrementing _id, and reuses the validity and
        // show-window columns of notifications_tb.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "net_game_notification"
                + "(_id integer primary key AUTOINCREMENT, game_id int, target_id long, alarm_type int, title text, content text, "
                + "get_gift_time long, url text, status int DEFAULT 0, "
                + " valid_start DATETIME DEFAULT 0, valid_end DATETIME DEFAULT 0, show_start text, show_end text)";
        db.execSQL(createTableSQL);

    }

    //我的游戏推广app相关表
    private void createMyGameAdTable(SQLiteDatabase db)
    {
        // Stores promoted-game entries; expiration_date is a long column with no default.
        final String createTableSQL = "CREATE TABLE IF NOT EXISTS " + "my_game_ad"
                + "(_id integer primary key AUTOINCREMENT ,game_name text,slogan text,icon_url text ,url text," +
                "game_id int,privilege int ,show int ,grade int,expiration_date long)";
        db.execSQL(createTableSQL);

    }

}
