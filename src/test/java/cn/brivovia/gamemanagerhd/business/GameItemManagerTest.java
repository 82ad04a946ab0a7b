/*
 * Exercises GameItemManager's request path end to end. A test pushes a request under a DataKey
 * with the shared listener and waits until that key reaches the done set. It then reads the parsed
 * GameItems back from the manager by the same key. The listener records callbacks in two
 * concurrent sets: done for an answer of any kind and failed for errors, so a wait can tell a
 * failed request from one still pending. The gift helpers fetch the latest gift list before and
 * after a code is taken, so the second read sees the server's changed count.
 */
package cn.brivovia.gamemanagerhd.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.gift.GiftHttpDataHelper;

/**
 * GameItemManager's two transports against the stand-in server: the catalogue GET
 * (HttpGetClientImpl, /tclient.html) and the M9 POST of the new API (HttpPostClientImpl, /api/*),
 * each answered from the server's own changing state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameItemManagerTest {

	/**
	 * Concurrent sets, since callbacks may come from threads other than the test thread that polls
	 * them. Entries are never removed, and JUnit builds a new instance per test, so both sets
	 * start empty for each test.
	 */
	private final Set<DataKey> done = ConcurrentHashMap.newKeySet();
	private final Set<DataKey> failed = ConcurrentHashMap.newKeySet();
	/** Held here: GameItemManager keeps listeners weakly. */
	private final GameItemManager.GameItemListener listener = new GameItemManager.GameItemListener() {
		@Override
		public void onRequestComplete(DataKey key) {
			done.add(key);
		}

		@Override
		public void onRequestError(DataKey key) {
			// An error also goes into done so a wait ends at once; await then fails on the failed
			// set instead of running into its timeout.
			failed.add(key);
			done.add(key);
		}

		@Override
		public void onDataUpdate(DataKey key) {
			// A data update counts as an answer just like completion.
			done.add(key);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Makes sure the harness server is up before any request a test pushes.
		AppHarness.server();
	}

	private void await(final DataKey key) {
		// Blocks up to 15 seconds until any callback has named this key, then fails the test if
		// that callback was an error, quoting the key's URL.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.contains(key);
			}
		}, 15000);
		assertFalse("request failed: " + key.getUrl(), failed.contains(key));
	}

	/** Whether the listener hears of the request within ms (AppHarness.waitFor waits a minute at least). */
	private boolean heardWithin(DataKey key, long ms) throws InterruptedException {
		// Each round advances the main looper 100 ms so callbacks posted to it run, then sleeps 20
		// ms of real time so worker threads can progress.
		long end = System.currentTimeMillis() + ms;
		while (!done.contains(key) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a key that arrives on the last round still counts.
		return done.contains(key);
	}

	/**
	 * Builds a GAME_SEARCH_RESULT key from keyword, start offset and page size, pushes it and
	 * returns only after the answer arrives, so the caller can read results at once.
	 */
	private DataKeyWithParams search(String keyword, int start, int count) {
		DataKeyWithParams key = new DataKeyWithParams(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT);
		key.setParams(keyword, start, count);
		GameItemManager.getInstance().pushRequest(listener, new GameItemManager.GameItemTask(key, false, false), key.getParams());
		await(key);
		return key;
	}

	@Test
	public void searchGetReturnsTheMatchingGamesPaged() {
		GameItemManager manager = GameItemManager.getInstance();
		// The key paths each returned GameItem is filled with.
		String[] fields = BusinessConst.keysOf(BusinessConst.TYPE_SEARCH_RESULT_LIST);

		DataKeyWithParams sky = search("sky", 0, 24);
		// "104" is passed both here and to getGameItemSummarySize, naming the part of the reply
		// the items are read from.
		List<GameItem> found = manager.getGameItemList(sky, "104", fields);
		assertEquals(1, found.size());
		assertEquals("Sky Racer", found.get(0).getStringValue("game:name"));
		assertEquals(1001, found.get(0).getIntValue("game:id"));
		// The download URL must start with the app's current API host rather than a fixed address.
		String host = BrivoViaClientApplication.getInstance().getApiHost();
		assertEquals(host + "/files/apk/com.example.game01.apk", found.get(0).getStringValue("gpkg:downUrl"));

		// Page size 1 over a keyword that matches two games: the page holds one item while the
		// summary size reports both.
		DataKeyWithParams run = search("run", 0, 1);
		List<GameItem> firstPage = manager.getGameItemList(run, "104", fields);
		assertEquals(1, firstPage.size());
		assertTrue(firstPage.get(0).getStringValue("game:name").toLowerCase(Locale.ROOT).contains("run"));
		assertEquals(2, manager.getGameItemSummarySize(run, "104"));
		// Offset 1 must give the other match, showing that start shifts the window rather than
		// repeating the first item.
		DataKeyWithParams second = search("run", 1, 1);
		assertNotEquals(firstPage.get(0).getStringValue("game:id"),
				manager.getGameItemList(second, "104", fields).get(0).getStringValue("game:id"));
	}

	@Test
	public void searchForAKeywordWithAnAmpersandIsAnswered() throws Exception {
		// "R&B" splits the query into a part without "="; the search must still report back
		DataKeyWithParams key = new DataKeyWithParams(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT);
		key.setParams("R&B", 0, 24);
		GameItemManager.getInstance().pushRequest(listener, new GameItemManager.GameItemTask(key, false, false), key.getParams());
		// heardWithin counts an error callback as heard too, so this checks only that some answer
		// comes back.
		assertTrue("no answer for " + key.getUrl(), heardWithin(key, 15000));
	}

	@Test
	public void queuedRequestRunsAfterFiveWithoutCallback() throws Exception {
		// five background loads without a listener, as pushRequest(data, readCache) makes
		for (int i = 0; i < 5; i++) {
			DataKey bare = new DataKey(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT.getKey());
			// The key itself is the URL template, formatted here with keyword sky, offsets 0 to 4
			// and page size 1, giving five distinct requests.
			bare.setUrl(String.format(bare.getKey(), "sky", i, 1));
			// Pushed without a listener, so nothing is recorded for them; they are ahead of the
			// listened request.
			GameItemManager.getInstance().pushRequest(bare, false);
		}
		DataKeyWithParams key = new DataKeyWithParams(BusinessConst.DataStoreKeys.GAME_SEARCH_RESULT);
		key.setParams("run", 0, 24);
		GameItemManager.getInstance().pushRequest(listener, new GameItemManager.GameItemTask(key, true, false), key.getParams());
		// The listened request comes after the five; heardWithin gives it up to 15 seconds to
		// reach the listener.
		assertTrue("queued request never ran", heardWithin(key, 15000));
		// heardWithin also counts errors, so this separate check makes sure the queued request
		// succeeded.
		assertFalse(failed.contains(key));
	}

	/** The first gift in the latest list that still has codes (status 30). */
	private GameItem giftWithCodesLeft() {
		// Fetches page 1 of up to 20 latest gifts with an empty first argument; first is the
		// DataRequest the reply is stored under.
		DataRequest list = GiftHttpDataHelper.fetchLastestKaList("", 1, 20, listener).first;
		await(list);
		// The reply's state code must be 2000000 before the list is read.
		assertEquals(2000000, list.getState().code);
		List<GameItem> gifts = GameItemManager.getInstance().getGameItemList(list, BusinessConst.TYPE_KA_LASTEST,
				BusinessConst.keysOf(BusinessConst.TYPE_KA_LASTEST));
		for (GameItem gift : gifts) {
			if (gift.getIntValue("status") == 30) {
				return gift;
			}
		}
		throw new AssertionError("no gift with codes left");
	}

	/**
	 * Re-fetches the same gift list and returns assignedCount for sceneId, so the caller sees the
	 * server's count after its own change.
	 */
	private int assignedCount(String sceneId) {
		DataRequest list = GiftHttpDataHelper.fetchLastestKaList("", 1, 20, listener).first;
		await(list);
		for (GameItem gift : GameItemManager.getInstance().getGameItemList(list, BusinessConst.TYPE_KA_LASTEST,
				BusinessConst.keysOf(BusinessConst.TYPE_KA_LASTEST))) {
			if (sceneId.equals(gift.getStringValue("sceneId"))) {
				return gift.getIntValue("assignedCount");
			}
		}
		// Fails if the gift is no longer among the first 20 entries.
		throw new AssertionError("gift " + sceneId + " left the list");
	}

	@Test
	public void m9PostTakesAGiftCodeThatThenLeavesThePool() {
		GameItem gift = giftWithCodesLeft();
		String sceneId = gift.getStringValue("sceneId");
		int assigned = gift.getIntValue("assignedCount");

		// directGetKa requests a code for this gift; its answer is read as a single GameItem with
		// the TYPE_GET_KA fields.
		DataRequest get = GiftHttpDataHelper.directGetKa(sceneId, listener).first;
		await(get);
		assertEquals(2000000, get.getState().code);
		GameItem taken = GameItemManager.getInstance().getGameItem(get, BusinessConst.TYPE_GET_KA,
				BusinessConst.keysOf(BusinessConst.TYPE_GET_KA));
		String code = taken.getStringValue("code");
		assertNotNull(code);
		assertFalse(code.isEmpty());

		// Taking one code must raise the gift's assignedCount by exactly 1, for example from 4 to
		// 5.
		assertEquals(assigned + 1, assignedCount(sceneId));
	}
}
