package cn.brivovia.gamemanagerhd.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for pkgs.db, the list of known game packages (table pkgs) that AppListManager copies
 * from the bundled asset before opening it. The table is created here only when the copy left an
 * empty database.
 */
public class DatabaseProvider extends SQLiteOpenHelper {

    public DatabaseProvider(Context context) {
        super(context, "pkgs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS leaves a table that came with the copied asset untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS pkgs (pkg_name text primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps the existing rows and only creates the table when it is missing.
        onCreate(db);
    }
}
