/*
 * Drives the bridge calls a template page makes, using the guide news pair that the alink opens in
 * MainActivity. Its side list tab and main detail tab act as two pages sharing one bridge.
 * AppHarness.prompt sends a "Class method?json" string as a page's prompt() would and returns the
 * synchronous answer. Calls that carry a callbackId answer later by loading
 * javascript:JSBridge.onCallback(id, …) into the calling tab, which waitForScript watches for;
 * events arrive as JSBridge.onEvent. The order of steps matters: setSession before getSession,
 * clearCache emptying the key for the next read, registerEvent before triggerEvent.
 */
package cn.brivovia.gamemanagerhd.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.WebBrowserActivity;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebPagesTest;
import cn.brivovia.gamemanagerhd.pojo.MyGameNotificationInfo;
import cn.brivovia.gamemanagerhd.statistics.Statistics;
import cn.brivovia.gamemanagerhd.util.CommonUtil;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;
import cn.brivovia.gamemanagerhd.util.NativeUtil;

/**
 * The calls a template page makes through prompt() to BrivoViaHDClientJSBridge: UI,
 * environment, data, events and statistics, each answering or calling back as the page expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class BridgeCallsTest {

	@Test
	public void pageCallsReachTheAppAndAnswer() throws Exception {
		// A news link of type guide opens DualWebBrowserFragment, as in ActionDispatcherTest.
		final MainActivity main = AppHarness.start("module=news&src=gid&gid=1020&type=guide");
		DualWebBrowserFragment pages = (DualWebBrowserFragment) WebPagesTest.waitForPage(main, DualWebBrowserFragment.class, null);
		final BrowserTab list = WebPagesTest.tab(pages, R.id.webview_side);
		BrowserTab detail = WebPagesTest.tab(pages, R.id.webview_main);
		String html = HtmlDirUtil.getHtmlDirUrl(main);

		// UI
		AppHarness.prompt(list, "BrivoViaClient showMessage?{\"msg\":\"hi\"}");
		// The toast is shown asynchronously, so this polls up to 5 s rather than checking at once.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "hi".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000);
		// With target "self", the relative URL is resolved against the html folder and loaded into
		// the calling tab itself.
		AppHarness.prompt(detail, "BrivoViaClient openWindow?{\"url\":\"article/detail.html?gameId=1020&id=3\",\"target\":\"self\"}");
		assertEquals(html + "/article/detail.html?gameId=1020&id=3", shadowOf(detail).getLastLoadedUrl());
		// With target "blank", WebBrowserActivity is started instead. The params object is
		// flattened to a query string: {"gameId":"1020"} becomes "gameId=1020".
		AppHarness.prompt(list, "BrivoViaClient openWindow?{\"url\":\"gift/list.html\",\"target\":\"blank\",\"params\":{\"gameId\":\"1020\"}}");
		Intent started = AppHarness.waitForStartedActivity(main);
		assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("gift/list.html", started.getStringExtra("uri"));
		assertEquals("gameId=1020", started.getStringExtra("params"));

		// environment
		assertEquals(Build.MODEL, AppHarness.prompt(list, "BrivoViaClient getEnv?{\"key\":\"model\"}"));
		// Answers "true" under the xlarge qualifiers this test runs with.
		assertEquals("true", AppHarness.prompt(list, "BrivoViaClient getEnv?{\"key\":\"isTablet\"}"));
		// An unknown key answers an empty string.
		assertEquals("", AppHarness.prompt(list, "BrivoViaClient getEnv?{\"key\":\"nothing\"}"));
		assertEquals(main.getString(R.string.api_host), AppHarness.prompt(list, "BrivoViaClient getConfig?{\"key\":\"h5_api_server\"}"));
		// A boolean value is stored and read back as the string "false". It is then set back to
		// true, leaving the setting as the later steps and other tests expect.
		AppHarness.prompt(list, "BrivoViaClient setConfig?{\"key\":\"is_receiving_recommended_list\",\"value\":false}");
		assertEquals("false", AppHarness.prompt(list, "BrivoViaClient getConfig?{\"key\":\"is_receiving_recommended_list\"}"));
		AppHarness.prompt(list, "BrivoViaClient setConfig?{\"key\":\"is_receiving_recommended_list\",\"value\":true}");
		assertEquals("true", AppHarness.prompt(list, "BrivoViaClient getConfig?{\"key\":\"is_receiving_recommended_list\"}"));

		// data: the html folder's files, the page session (read once with clearCache), the cache and
		// the booked daily news
		assertEquals("1\n", AppHarness.prompt(list, "BrivoViaClient readFile?{\"path\":\"/version\"}"));
		// The same file with a callbackId is answered through onCallback(4, '1\n') in the tab.
		AppHarness.prompt(list, "BrivoViaClient readFile?{\"path\":\"/version\",\"callbackId\":4}");
		WebPagesTest.waitForScript(list, "javascript:JSBridge.onCallback(4, '1\n')");
		AppHarness.prompt(list, "BrivoViaClient readFile?{\"path\":\"/article/list.html\",\"callbackId\":6}");
		// In the callback the file text sits inside single quotes, so its own quotes arrive
		// escaped as \' (written "\\'" in Java).
		assertTrue(WebPagesTest.waitForScript(list, "javascript:JSBridge.onCallback(6, '").contains("JSBridge.query(\\'gameId\\')"));
		AppHarness.prompt(list, "BrivoViaClient setSession?{\"key\":\"k\",\"value\":\"v\"}");
		// A session value set from the list page is read from the detail page, so the session is
		// shared between pages. clearCache:true removes it on read, which is why the next read
		// answers "".
		assertEquals("v", AppHarness.prompt(detail, "BrivoViaClient getSession?{\"key\":\"k\",\"clearCache\":true}"));
		assertEquals("", AppHarness.prompt(detail, "BrivoViaClient getSession?{\"key\":\"k\"}"));
		// A value is read within its 60,000 ms maxAge.
		AppHarness.prompt(list, "BrivoViaClient setCache?{\"key\":\"c\",\"value\":\"x\",\"maxAge\":60000}");
		assertEquals("x", AppHarness.prompt(detail, "BrivoViaClient getCache?{\"key\":\"c\"}"));
		long now = System.currentTimeMillis();
		// getArticleList for game_daily answers from stored notifications whose link carries
		// type=game_daily. The id comes from news_id (31), the title from the notification, and
		// the date is the time given at insert. This one is valid from now to now + 86,400,000 ms
		// (one day).
		BrivoViaClientApplication.getInstance().getDbManager().getNotificationTable().insertNotification(
				new MyGameNotificationInfo(9101, 9, "Patch day", "", now, "module=news&src=booknews&type=game_daily&news_id=31",
						1, now, now + 86400000L, "00:00:00", "23:59:59"));
		AppHarness.prompt(list, "BrivoViaClient getArticleList?{\"type\":\"game_daily\",\"callbackId\":5}");
		// Matched exactly: the JSON array follows the comma with no space, unlike readFile's
		// quoted answer.
		assertEquals("javascript:JSBridge.onCallback(5,[{\"id\":\"31\",\"title\":\"Patch day\",\"date\":" + now + "}])",
				WebPagesTest.waitForScript(list, "javascript:JSBridge.onCallback(5,"));
		// The answer is Base64. decodeChannelRange gives the offset (range[0]) and length
		// (range[1]) at which the original data lies in the decoded bytes.
		byte[] sealed = Base64.decode(AppHarness.prompt(list, "BrivoViaClient encryptDataSync?{\"data\":\"hello\"}"), Base64.DEFAULT);
		int[] range = CommonUtil.decodeChannelRange(sealed);
		assertEquals("hello", new String(sealed, range[0], range[1], "utf-8"));
		// signDataSync answers NativeUtil.getMd5Treated of the data.
		assertEquals(NativeUtil.getMd5Treated("hello"), AppHarness.prompt(list, "BrivoViaClient signDataSync?{\"data\":\"hello\"}"));

		// events: a page's event reaches the pages registered for it, until they unregister
		AppHarness.prompt(list, "BrivoViaClient registerEvent?{\"type\":\"comment_added\"}");
		// An event triggered from the detail page reaches the list page, which registered for it,
		// carrying the data object as JSON.
		AppHarness.prompt(detail, "BrivoViaClient triggerEvent?{\"type\":\"comment_added\",\"data\":{\"gameId\":1020}}");
		assertEquals("javascript:JSBridge.onEvent(\"comment_added\", {\"gameId\":1020})", shadowOf(list).getLastLoadedUrl());
		AppHarness.prompt(list, "BrivoViaClient unregisterEvent?{\"type\":\"comment_added\"}");
		AppHarness.prompt(detail, "BrivoViaClient triggerEvent?{\"type\":\"comment_added\",\"data\":{\"gameId\":1}}");
		// After unregisterEvent, the list's last load is still the earlier 1020 event, so the
		// second trigger never reached it.
		assertTrue(shadowOf(list).getLastLoadedUrl().contains("1020"));

		// statistics
		AppHarness.prompt(list, "BrivoViaClient addStat?{\"key\":\"web_gift_click\"}");
		// The private counts map of the Statistics singleton is read by reflection, to see that
		// addStat recorded the key.
		Field counts = Statistics.class.getDeclaredField("counts");
		counts.setAccessible(true);
		assertTrue(((Map<?, ?>) counts.get(Statistics.getInstance())).containsKey("web_gift_click"));
	}
}
