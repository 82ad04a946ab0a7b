/*
 * Stores a set of package names in the pkgs table and answers membership questions about it.
 * Callers can test one name, read all names, add names one at a time or as a JSON array inside a
 * single transaction, and delete a name; DbHelperWrapper provides the readable and writable
 * database handles. The write methods return false or only print when they fail, while
 * getAllPkgNames lets query exceptions reach the caller.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class PkgDao extends DbHelperWrapper
{
    public PkgDao(DatabaseProvider databaseProvider)
    {
        super(databaseProvider);
    }

    public boolean hasPkg(String pkgName)
    {
        boolean hasPkg = false;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = getReadableDatabase();
            // The name is spliced into a quoted SQL literal after CommonUtil.escapeQuotes, and
            // SELECT 1 returns one row per matching entry, so any row means the package is
            // present.
            cursor = db.rawQuery("SELECT 1 FROM " + "pkgs" + " WHERE pkg_name='"
                            + CommonUtil.escapeQuotes(pkgName) + "'", null);
            if (cursor.moveToFirst() && !cursor.isAfterLast())
            {
                hasPkg = true;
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

        return hasPkg;
    }

    public Set<String> getAllPkgNames()
    {
        Set<String> pkgNames = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT pkg_name FROM " + "pkgs", null);

        // An empty table leaves pkgNames null instead of an empty set, so callers have to handle
        // null.
        if (cursor.moveToFirst())
        {
            int count = cursor.getCount();
            pkgNames = new HashSet<String>(count);
            // The loop stops at whichever comes first, count rows or the end of the cursor.
            for (int i = 0; i < count; i++)
            {
                pkgNames.add(cursor.getString(0));

                if (!cursor.moveToNext())
                {
                    break;
                }
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return pkgNames;
    }

    public boolean insertPkgs(JSONArray pkgsArray)
    {
        boolean transactionSet = false;
        SQLiteDatabase db = null;
        try
        {
            db = getWritableDatabase();
            // All inserts share one transaction: if any element fails, for example getString on a
            // missing entry, the transaction is never marked successful, endTransaction rolls back
            // every row, and the method returns false.
            db.beginTransaction();
            transactionSet = true;
            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + "pkgs"
                    + " (pkg_name) VALUES (?)");
            for (int i = 0; i < pkgsArray.length(); i++)
            {
                // One compiled statement is reused, with parameter 1 rebound for each element; OR
                // REPLACE means a name already present does not cause a failure.
                stmt.bindString(1, pkgsArray.getString(i));
                stmt.executeInsert();
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // transactionSet ensures endTransaction is only called after beginTransaction has
            // succeeded.
            if (transactionSet)
            {
                db.endTransaction();
            }
        }
        return false;
    }

    public boolean insertPkg(String pkgName)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("INSERT OR REPLACE INTO " + "pkgs"
                    + " (pkg_name) VALUES (?)", new Object[]{pkgName});
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the package from the store; failures are only printed.
     */
    public void removeGame(String pkgName)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            // The name is bound as a parameter, and a name that is not present deletes nothing.
            db.execSQL("DELETE FROM " + "pkgs" + " WHERE pkg_name=?", new Object[]{pkgName});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
