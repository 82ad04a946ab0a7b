package cn.brivovia.gamemanagerhd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * The ignored-upgrade rows that the upgrade list filters by: written and read back through the
 * app's own DaoManager, TaskDao and the brivovia.db schema; and an older brivovia.db upgraded by it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

	@Test
	public void ignoredUpgradesAreStoredAndReadBack() {
		DaoManager db = BrivoViaClientApplication.getInstance().getDbManager();
		// The table starts empty in each test.
		assertTrue(db.getIgnoredUpgrades().isEmpty());
		db.addIgnoredUpgrade("com.example.game01", 11);
		db.addIgnoredUpgrade("com.example.game02", 3);
		Map<String, Integer> ignored = db.getIgnoredUpgrades();
		assertEquals(2, ignored.size());
		// Each package maps to the number stored with it.
		assertEquals(Integer.valueOf(11), ignored.get("com.example.game01"));
	}

	@Test
	public void commentsAreKeptAfterUpgradingAVersion9Database() {
		Application app = RuntimeEnvironment.getApplication();
		// brivovia.db as version 9 left it: game_history held ratings only, one game rated.
		app.deleteDatabase("brivovia.db");
		SQLiteDatabase old = app.openOrCreateDatabase("brivovia.db", 0, null);
		old.execSQL("CREATE TABLE game_history (_id INT primary key, game_id INT NOT NULL, rating FLOAT DEFAULT 0, rating_timestamp INT DEFAULT 0)");
		old.execSQL("INSERT INTO game_history (game_id, rating, rating_timestamp) VALUES (1001, 4, 1000)");
		// Version 9 makes BrivoViaDatabase run its upgrade from 9 when it opens the file.
		old.setVersion(9);
		old.close();

		// Opened by this version, the comment the user sends is kept next to the old rating.
		CommentHistoryDao history = new DaoManager(new BrivoViaDatabase(app)).getCommentHistoryDao();
		history.saveComment(1001, "Great racing game", 2000);
		assertEquals(Pair.create("Great racing game", 2000L), history.getCommentPair(1001));
		// The rating of the old row survives the upgrade next to the new comment.
		assertEquals(4f, history.getRating(1001), 0f);
	}
}
