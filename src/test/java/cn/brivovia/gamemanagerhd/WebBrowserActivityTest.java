package cn.brivovia.gamemanagerhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebPagesTest;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

/**
 * WebBrowserActivity, as MainActivity starts it for a page's window.open: the article pair
 * or a single page from its extras, a new intent reusing it, Up going back and then closing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class WebBrowserActivityTest {

	@Test
	public void opensItsPagesReusesItselfAndUpGoesBack() throws Exception {
		MainActivity main = AppHarness.start(null);
		String html = HtmlDirUtil.getHtmlDirUrl(main);
		Intent open = new Intent(main, WebBrowserActivity.class).putExtra("uri", "article/list.html")
				.putExtra("params", "gameId=1020").putExtra("target", "article");
		// setup() runs the activity through create, start and resume.
		ActivityController<WebBrowserActivity> controller = Robolectric.buildActivity(WebBrowserActivity.class, open).setup();
		WebBrowserActivity web = controller.get();
		DualWebBrowserFragment articles = (DualWebBrowserFragment) WebPagesTest.waitForPage(web, DualWebBrowserFragment.class, null);
		// The article target opens a pair: the list with its params in the side tab, and the
		// detail without params in the main tab.
		assertEquals(html + "/article/list.html?gameId=1020",
				shadowOf(WebPagesTest.tab(articles, R.id.webview_side)).getLastLoadedUrl());
		assertEquals(html + "/article/detail.html", shadowOf(WebPagesTest.tab(articles, R.id.webview_main)).getLastLoadedUrl());
		AppHarness.screenshot(web, "web-browser-activity");

		// a "common" target adds a single page over it, titled by custom_title
		controller.newIntent(new Intent(main, WebBrowserActivity.class).putExtra("uri", "gift/list.html")
				.putExtra("params", "gameId=1020").putExtra("target", "common").putExtra("custom_title", "礼包"));
		WebBrowserFragment gifts = (WebBrowserFragment) WebPagesTest.waitForPage(web, WebBrowserFragment.class, null);
		assertEquals(html + "/gift/list.html?gameId=1020", shadowOf((BrowserTab) gifts.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("礼包", web.getActionBar().getTitle());
		// Two entries: the article pair and the common page over it.
		assertEquals(2, web.getFragmentManager().getBackStackEntryCount());

		// any other target loads into that page
		controller.newIntent(new Intent(main, WebBrowserActivity.class).putExtra("uri", "gift/listDetail.html")
				.putExtra("params", "sceneId=501"));
		// assertSame shows the open page is reused, not replaced; the back stack stays at two.
		assertSame(gifts, WebPagesTest.waitForPage(web, WebBrowserFragment.class, null));
		assertEquals(html + "/gift/listDetail.html?sceneId=501",
				shadowOf((BrowserTab) gifts.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(2, web.getFragmentManager().getBackStackEntryCount());

		// after two more pages Back shows the one before; Robolectric's WebView keeps the history
		// it is given, and its provider takes the key, so Back goes to the page's key listener as
		// View.dispatchKeyEvent hands it on
		BrowserTab tab = (BrowserTab) gifts.getView().findViewById(R.id.webview);
		shadowOf(tab).pushEntryToHistory(html + "/gift/listDetail.html?sceneId=501");
		shadowOf(tab).pushEntryToHistory(html + "/gift/listDetail.html?sceneId=502");
		shadowOf(tab).pushEntryToHistory(html + "/gift/listDetail.html?sceneId=503");
		// mListenerInfo and mOnKeyListener are View's private fields, read by reflection; a
		// platform that renames them breaks this line.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(tab, "mListenerInfo"), "mOnKeyListener");
		// true means the page consumed Back, so the activity does not handle it.
		assertTrue(keys.onKey(tab, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(html + "/gift/listDetail.html?sceneId=502", tab.getUrl());

		// with two pages Up is Activity.onBackPressed, which pops the top page (Robolectric's
		// shadow of it finishes instead, so the pop is done here); with one page left Up closes it
		web.getFragmentManager().popBackStackImmediate();
		assertEquals(1, web.getFragmentManager().getBackStackEntryCount());
		assertFalse(web.isFinishing());
		// clickMenuItem returns true only when the activity handled the Up item.
		assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
		assertTrue(web.isFinishing());
	}
}
