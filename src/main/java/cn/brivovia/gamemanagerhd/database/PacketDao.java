/*
 * Stores, finds and deletes rows of the packets table through the database handles from
 * DbHelperWrapper, mapping each row to and from an InstalledGameRecord. All three methods catch
 * and print every exception, so a failed write is silent and a failed read returns null.
 */
package cn.brivovia.gamemanagerhd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanagerhd.pojo.InstalledGameRecord;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

public class PacketDao extends DbHelperWrapper {
	
	public PacketDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}
	
	/**
	 * INSERT OR REPLACE replaces any row it conflicts with under the table's constraints. Each
	 * field is bound with String.valueOf, so a null field is stored as the text "null".
	 */
	public void savePacket(InstalledGameRecord game) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			StringBuilder sb = CommonUtil.getSharedBuilder();
			sb.append("INSERT OR REPLACE INTO packets")
			.append(" (id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes)").append(" ")
			.append("VALUES").append(" (?, ?, ?, ?, ?, ?, ?, ?)");
			// values are bound as text, as the quoted literals were
			db.execSQL(sb.toString(), new Object[] {
					String.valueOf(game.installedGameId),
					String.valueOf(game.gameId),
					String.valueOf(game.pkgName),
					String.valueOf(game.appName),
					String.valueOf(game.packetName),
					String.valueOf(game.packetPath),
					String.valueOf(game.appIconUrl),
					String.valueOf(game.packetBytes) });
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first row that matches pkgName is read. Returns null when no row matches or on any
	 * error, and the cursor is closed in finally on every path.
	 */
	public InstalledGameRecord findPacket(String pkgName) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes FROM packets WHERE pkg_name=?",
					new String[] { String.valueOf(pkgName) });
			if (cursor.moveToFirst() && !cursor.isAfterLast()) {
				int id = cursor.getInt(0);
				int installedGameId = cursor.getInt(1);
				String pkgNameReturned = cursor.getString(2);
				String appName = cursor.getString(3);
				String packetName = cursor.getString(4);
				String packetPath = cursor.getString(5);
				String appIconUrl = cursor.getString(6);
				long packetBytes = cursor.getLong(7);
				
				InstalledGameRecord game = new InstalledGameRecord(id, installedGameId, pkgNameReturned, appName, packetName, packetPath, appIconUrl, packetBytes);
				return game;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Deletes only a row whose id and pkg_name both match. The id is the value savePacket wrote
	 * from installedGameId.
	 */
	public void deletePacket(int installedGameId, String pkgName) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("DELETE FROM packets WHERE id=? AND pkg_name=?",
					new Object[] { installedGameId, String.valueOf(pkgName) });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
