package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.action.ActionDispatcher;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

/**
 * The page each news and web link opens (NewsPageAction, WebPageAction), and a page's title
 * through the bridge when the link gives none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class WebPageLinksTest {

	@Test
	public void eachLinkTypeOpensItsPageAndThePageTitlesIt() throws Exception {
		final MainActivity main = AppHarness.start(null);
		// The base URL of the local pages; every expected page URL below is built on it.
		String html = HtmlDirUtil.getHtmlDirUrl(main);

		// a link without a title: the page names itself through setNavTitle
		ActionDispatcher.getInstance().startPage(main, "module=news&src=gid&gid=1020&type=netgame&sceneid=501");
		DualWebBrowserFragment gifts = (DualWebBrowserFragment) WebPagesTest.waitForPage(main, DualWebBrowserFragment.class, null);
		BrowserTab list = WebPagesTest.tab(gifts, R.id.webview_side);
		// gid and sceneid become gameId and sceneId of the list in the side pane; the main pane
		// holds the list's detail page.
		assertEquals(html + "/gift/list.html?gameId=1020&sceneId=501", shadowOf(list).getLastLoadedUrl());
		assertEquals(html + "/gift/listDetail.html",
				shadowOf(WebPagesTest.tab(gifts, R.id.webview_main)).getLastLoadedUrl());
		// The link has no title, so the title can only come from the page's own setNavTitle call.
		AppHarness.prompt(list, "BrivoViaClient setNavTitle?{\"value\":\"礼包\"}");
		waitForTitle(main, "礼包");

		// the forum is a web page of its own, without the list beside it
		ActionDispatcher.getInstance().startPage(main, "module=news&src=gid&gid=1020&type=forum&title=Forum");
		WebBrowserFragment forum = (WebBrowserFragment) WebPagesTest.waitForPage(main, WebBrowserFragment.class, gifts);
		// The forum page uses only gid and ignores the link's title; the title goes to the action
		// bar instead.
		assertEquals("http://apadclient.example/tclient/gobbs.html?platform=apad&gid=1020",
				shadowOf(forum.browserTab).getLastLoadedUrl());
		waitForTitle(main, "Forum");

		// a web link keeps its own query and drops the statistics code
		ActionDispatcher.getInstance().startPage(main,
				"module=page&src=web&url=http://127.0.0.1:18080/files/news/2.html?a=1&statiscode=x");
		WebBrowserFragment web = (WebBrowserFragment) WebPagesTest.waitForPage(main, WebBrowserFragment.class, forum);
		// The URL keeps a=1 and drops statiscode=x.
		assertEquals("http://127.0.0.1:18080/files/news/2.html?a=1", shadowOf(web.browserTab).getLastLoadedUrl());

		// the daily-news link opens the list with the news item beside it
		ActionDispatcher.getInstance().startPage(main, "module=news&src=booknews&type=game_daily&id=7");
		DualWebBrowserFragment daily = (DualWebBrowserFragment) WebPagesTest.waitForPage(main, DualWebBrowserFragment.class, gifts);
		// The list gets both id and type, while the detail gets only id.
		assertEquals(html + "/article/recommendedList.html?id=7&type=game_daily",
				shadowOf(WebPagesTest.tab(daily, R.id.webview_side)).getLastLoadedUrl());
		assertEquals(html + "/article/recommendedDetail.html?id=7",
				shadowOf(WebPagesTest.tab(daily, R.id.webview_main)).getLastLoadedUrl());

		// a news item opens beside its own list only, not in the gift pages below
		AppHarness.prompt(WebPagesTest.tab(daily, R.id.webview_side), "BrivoViaClient openWindow?{\"url\":"
				+ "\"article/recommendedDetail.html\",\"target\":\"detail\",\"params\":{\"id\":\"8\"}}");
		// The side list's openWindow with target "detail" loads id 8 into this page's main tab
		// only.
		WebPagesTest.waitForScript(WebPagesTest.tab(daily, R.id.webview_main), html + "/article/recommendedDetail.html?id=8");
		// The gift page's main tab still shows the detail it loaded first.
		assertEquals(html + "/gift/listDetail.html", shadowOf(WebPagesTest.tab(gifts, R.id.webview_main)).getLastLoadedUrl());
	}

	private static void waitForTitle(final Activity activity, final String title) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// contentEquals compares by content, since the action bar returns a CharSequence
				// rather than a String.
				return title.contentEquals(activity.getActionBar().getTitle());
			}
		}, 5000);
	}
}
