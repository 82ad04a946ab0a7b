package cn.brivovia.gamemanagerhd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

/**
 * In-app web pages: a news link opens the local template pages in DualWebBrowserFragment
 * (a single WebBrowserFragment for the forum and for web links), and the pages' bridge calls
 * fill them, title them and report their state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class WebPagesTest {

	@Test
	public void guideLinkShowsTheArticleListAndDetailFromTheServer() throws Exception {
		final MainActivity main = AppHarness.start("module=news&src=gid&gid=1020&type=guide");
		// With no previous fragment to skip, any shown DualWebBrowserFragment on top of the stack
		// is accepted.
		DualWebBrowserFragment pages = (DualWebBrowserFragment) waitForPage(main, DualWebBrowserFragment.class, null);
		final BrowserTab list = tab(pages, R.id.webview_side);
		final BrowserTab detail = tab(pages, R.id.webview_main);
		String html = HtmlDirUtil.getHtmlDirUrl(main);
		// The news alink's gid and type become the list page's query. The detail page loads bare
		// until a line of the list is opened.
		assertEquals(html + "/article/list.html?gameId=1020&type=guide", shadowOf(list).getLastLoadedUrl());
		assertEquals(html + "/article/detail.html", shadowOf(detail).getLastLoadedUrl());
		// The templates are copied under files/html before they load, so the loaded URLs name real
		// files.
		assertTrue(new File(main.getFilesDir(), "html/article/list.html").isFile());

		// article/list.html asks for the game's news as bridge.js's catalogue() does
		String host = AppHarness.prompt(list, "BrivoViaClient getConfig?{\"key\":\"h5_api_server\"}");
		AppHarness.prompt(list, "BrivoViaClient DataApi?{\"url\":\"" + host
				+ "/tclient.html?platform=apad&key=a901&params=a-gid%7C1020\",\"data\":{},\"callbackId\":1}");
		// The bridge answers by loading a javascript: URL into the asking tab with the same
		// callbackId, so the reply is read back as that tab's last loaded URL.
		String reply = waitForScript(list, "javascript:JSBridge.onCallback(1,");
		assertTrue(reply, reply.contains("Legend Online guide") && reply.contains("Beta schedule"));

		// a click on a line opens the article beside the list
		AppHarness.prompt(list, "BrivoViaClient openWindow?{\"url\":\"article/detail.html\",\"target\":\"detail\","
				+ "\"params\":{\"gameId\":\"1020\",\"id\":\"2\"}}");
		// The "detail" target loads into the other tab, with the params added as the query in the
		// order given.
		waitForScript(detail, html + "/article/detail.html?gameId=1020&id=2");

		// the page's state: -1 shows the error view over the pages, 1 the pages again
		AppHarness.prompt(detail, "BrivoViaClient setWebViewState?{\"state\":-1}");
		// The state change lands asynchronously. The list going INVISIBLE shows that the error
		// view covers both pages, not just the one that reported.
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getVisibility() == View.INVISIBLE;
			}
		}, 5000);
		assertNotNull(findError(pages.getView()));
		AppHarness.prompt(detail, "BrivoViaClient setWebViewState?{\"state\":1}");
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && detail.getVisibility() == View.VISIBLE;
			}
		}, 5000);
		assertNull(findError(pages.getView()));
		AppHarness.screenshot(main, "web-pages");
	}

	/**
	 * Only valid once the fragment's view exists. The cast fails if the id is not a BrowserTab.
	 */
	public static BrowserTab tab(Fragment page, int id) {
		return (BrowserTab) page.getView().findViewById(id);
	}

	/** Waits for the top page of the activity's stack to be a shown fragment of the class, other than previous. */
	public static Fragment waitForPage(final Activity main, final Class<? extends Fragment> type, final Fragment previous) {
		// A one-element array lets the anonymous Callable hand out the last top fragment it saw.
		final Fragment[] page = new Fragment[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Fragment> fragments = main.getFragmentManager().getFragments();
				// The last fragment in the manager's list is taken as the top. An empty list gives
				// null, which fails isInstance.
				Fragment top = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
				page[0] = top;
				// previous keeps a page still on screen from before a navigation from matching.
				// getView is null until the view is created.
				return type.isInstance(top) && top != previous && top.getView() != null && !top.isHidden();
			}
		}, 20000);
		return page[0];
	}

	/** Waits until the view's last loaded URL starts with prefix, and returns it. */
	public static String waitForScript(final WebView view, final String prefix) {
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String url = shadowOf(view).getLastLoadedUrl();
				return url != null && url.startsWith(prefix);
			}
		}, 20000);
		// The URL is read again after the wait, so a load that lands in between is what gets
		// returned.
		return shadowOf(view).getLastLoadedUrl();
	}

	private static PageErrorView findError(View root) {
		// isShown needs the view and every ancestor to be visible, so a hidden error view counts
		// as absent. The assertNull after state 1 depends on this.
		if (root instanceof PageErrorView && root.isShown()) {
			return (PageErrorView) root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				PageErrorView found = findError(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
