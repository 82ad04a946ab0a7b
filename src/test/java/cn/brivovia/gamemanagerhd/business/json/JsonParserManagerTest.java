/*
 * Builds one catalogue reply by hand and feeds it both to JsonParserManager directly and to two
 * data stores, checking how columns and items come back. The reply holds two columns. The ad
 * column's data_frag is a quoted JSON string, and the game column's is a real array, so both forms
 * are parsed. The stores are filled by parserTotalJson under a request key, then read with
 * getValueList and getPagerInfo by that key and a column name.
 */
package cn.brivovia.gamemanagerhd.business.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import cn.brivovia.gamemanagerhd.business.BusinessConst;
import cn.brivovia.gamemanagerhd.business.bean.GameItem;
import cn.brivovia.gamemanagerhd.business.json.beans.RespJson;

/**
 * A legacy catalogue reply (column_ary of data_frag blocks, outside.md §6) parsed by
 * JsonParserManager inside the app's data stores into GameItems read by DataStoreUtil paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JsonParserManagerTest {

	/**
	 * One game with nested game and gpkg objects, including a dataPkgsField array for the
	 * path-through-array checks; GAME2's empty dataPkgsField covers the missing-path case.
	 */
	private static final String GAME = "{\"game\":{\"id\":1001,\"name\":\"Sky Racer\",\"avrgScore\":\"6.5\",\"apad\":1},"
			+ "\"gpkg\":{\"id\":10011,\"downUrl\":\"http://127.0.0.1:18080/files/apk/com.example.game01.apk\","
			+ "\"packageName\":\"com.example.game01\",\"orgVersionCode\":10,"
			+ "\"dataPkgsField\":[{\"id\":7,\"downUrl\":\"http://127.0.0.1:18080/files/data/a.zip\"},{\"id\":8}]}}";
	private static final String GAME2 = "{\"game\":{\"id\":1002,\"name\":\"Dragon Quest Lite\"},\"gpkg\":{\"dataPkgsField\":[]}}";
	private static final String AD = "{\"id\":5,\"alink\":\"module=detail&src=game&gid=1001\",\"logo\":\"http://127.0.0.1:18080/files/ad/a.png\",\"title\":\"Sky\"}";

	/** data_frag as a JSON array in one column and as a string holding one in the other. */
	private static String reply() {
		// Ad column: data_idx 0, total 1. Game column: data_idx 4, total 9, which getPagerInfo
		// reports back.
		return "{\"curPageLen\":2,\"totalPage\":3,\"column_ary\":["
				+ "{\"col_name\":\"a201\",\"data_idx\":0,\"total\":1,\"data_frag\":" + quote("[" + AD + "]") + "},"
				+ "{\"col_name\":\"b101\",\"data_idx\":4,\"total\":9,\"data_frag\":[" + GAME + "," + GAME2 + "]}]}";
	}

	private static String quote(String s) {
		// Backslashes are escaped before quotes; in the other order, each backslash added for a
		// quote would be doubled again.
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Test
	public void rootNoteKeepsEachDataFragAsJsonText() {
		RespJson root = JsonParserManager.getInstance().parserRootNote(reply(), RespJson.class);
		assertEquals(3, root.totalPage);
		assertEquals(2, root.getColumnArray().size());
		// parser returns one entry per element of the named column's data_frag, whether it arrived
		// as an array or as a string.
		List<?> ads = JsonParserManager.getInstance().parser(root, "a201");
		List<?> games = JsonParserManager.getInstance().parser(root, "b101");
		assertEquals(1, ads.size());
		assertEquals(2, games.size());
		// An unknown column gives null rather than an empty list, and malformed JSON gives a null
		// root.
		assertNull(JsonParserManager.getInstance().parser(root, "c201"));
		assertNull(JsonParserManager.getInstance().parserRootNote("{not json", RespJson.class));
	}

	@Test
	public void mainPageStoreGivesGameItemsReadByPath() {
		MainPageDataStore store = new MainPageDataStore();
		// The first argument is the request key that the parsed columns are stored under.
		assertTrue(store.parserTotalJson("home", reply()));

		List<GameItem> games = store.getValueList("home", "b101", BusinessConst.KEYS_ARRAY_GMAE);
		assertEquals(2, games.size());
		GameItem sky = games.get(0);
		assertEquals(1001, sky.getIntValue("game:id"));
		// The same stored value reads as both int and string.
		assertEquals("1001", sky.getStringValue("game:id"));
		assertEquals("Sky Racer", sky.getStringValue("game:name"));
		assertEquals(6.5, sky.getDoubleValue("game:avrgScore"), 0.001);
		// apad 1 reads as true.
		assertTrue(sky.getBooleanValue("game:apad"));
		assertEquals("http://127.0.0.1:18080/files/apk/com.example.game01.apk", sky.getStringValue("gpkg:downUrl"));
		assertEquals("com.example.game01", sky.getStringValue("gpkg:packageName"));
		// a path through an array follows its first element
		assertEquals(7, sky.getIntValue("gpkg:dataPkgsField:id"));
		assertEquals("http://127.0.0.1:18080/files/data/a.zip", sky.getStringValue("gpkg:dataPkgsField:downUrl"));
		// every asked key is present, missing ones as null
		assertTrue(sky.getValueMap().containsKey("game:svrUrl"));
		assertFalse(sky.has("game:svrUrl"));
		// An empty array leaves any path through it unset.
		assertFalse(games.get(1).has("gpkg:dataPkgsField:id"));

		GameItem ad = store.getValueList("home", "a201", BusinessConst.KEYS_ARRAY_AD).get(0);
		assertEquals("module=detail&src=game&gid=1001", ad.getStringValue("alink"));
		assertEquals(5, ad.getIntValue("id"));
		assertNull(store.getValueList("home", "c201", BusinessConst.KEYS_ARRAY_AD));
	}

	@Test
	public void pagedListStoreKeepsEachPageAndItsPager() {
		CommonGameListDataStore store = new CommonGameListDataStore("b101");
		assertTrue(store.parserTotalJson("page2", reply()));
		// Non-JSON input makes parserTotalJson return false and stores nothing under that key, so
		// the later read of "bad" gives null.
		assertFalse(store.parserTotalJson("bad", "<html>"));

		List<GameItem> games = store.getValueList("page2", "b101", BusinessConst.KEYS_ARRAY_GMAE);
		assertEquals("Dragon Quest Lite", games.get(1).getStringValue("game:name"));
		assertEquals(9, store.getPagerInfo("page2", "b101").total);
		// data_idx 4 and total 9 of the b101 column come back as the pager's index and total.
		assertEquals(4, store.getPagerInfo("page2", "b101").index);
		assertNull(store.getValueList("bad", "b101", BusinessConst.KEYS_ARRAY_GMAE));
	}
}
