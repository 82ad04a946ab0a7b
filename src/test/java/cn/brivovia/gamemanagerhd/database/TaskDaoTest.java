package cn.brivovia.gamemanagerhd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;

/**
 * The ignored-upgrade rows that the upgrade list filters by: written and read back through the
 * app's own DaoManager, TaskDao and the brivovia.db schema.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

	@Test
	public void ignoredUpgradesAreStoredAndReadBack() {
		DaoManager db = BrivoViaClientApplication.getInstance().getDbManager();
		assertTrue(db.getIgnoredUpgrades().isEmpty());
		db.addIgnoredUpgrade("com.example.game01", 11);
		db.addIgnoredUpgrade("com.example.game02", 3);
		Map<String, Integer> ignored = db.getIgnoredUpgrades();
		assertEquals(2, ignored.size());
		assertEquals(Integer.valueOf(11), ignored.get("com.example.game01"));
	}
}
