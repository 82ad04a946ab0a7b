package cn.brivovia.gamemanagerhd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskDaoTest {

	@Test
	public void ignoredUpgradesAreStoredAndReadBack() {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "t.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE IF NOT EXISTS ignore_upgrade ( pkg_name text primary key, pkg_ver_code int )");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		TaskDao dao = new TaskDao(helper);
		assertTrue(dao.getIgnoredUpgrades().isEmpty());
		dao.addIgnoredUpgrade("com.example.game", 7);
		dao.addIgnoredUpgrade("com.example.other", 3);
		Map<String, Integer> ignored = dao.getIgnoredUpgrades();
		assertEquals(2, ignored.size());
		assertEquals(Integer.valueOf(7), ignored.get("com.example.game"));
	}
}
