/*
 * Runs XMLHttpRequest calls from the guide page's side tab through the bridge class
 * "XMLHttpRequest". request() creates an object, opens and sends it by its id, then parses each
 * setProperties(...) script loaded into the tab until one with that id reaches readyState 4. The
 * cases covered are a server GET, a POST with a body, a file of the html folder, and a path
 * leading out of that folder, which answers status 500 with no responseText.
 */
package cn.brivovia.gamemanagerhd.bridge.xhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.DualWebBrowserFragment;
import cn.brivovia.gamemanagerhd.fragment.WebPagesTest;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

/**
 * A page's XMLHttpRequest through the bridge class "XMLHttpRequest": the request goes to the
 * server, or to a file of the html folder, and its answer comes back as
 * XMLHttpRequest.setProperties(...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class XMLHttpRequestTest {

	/**
	 * request strips this prefix and the closing parenthesis to get the properties JSON.
	 */
	private static final String ANSWER = "javascript:XMLHttpRequest.setProperties(";

	@Test
	public void requestsAnswerWithTheirStatusAndText() throws Exception {
		MainActivity main = AppHarness.start("module=news&src=gid&gid=1020&type=guide");
		DualWebBrowserFragment pages = (DualWebBrowserFragment) WebPagesTest.waitForPage(main, DualWebBrowserFragment.class, null);
		BrowserTab page = WebPagesTest.tab(pages, R.id.webview_side);
		String host = main.getString(R.string.api_host);
		String html = HtmlDirUtil.getHtmlDirUrl(main);

		// GET from the server: the headers, then the text
		JSONObject done = request(page, "GET", host + "/autocomplete.html?kwd=Sky", null, 4);
		assertEquals(200, done.getInt("status"));
		assertTrue(done.getString("responseText"), done.getString("responseText").contains("Sky Racer"));
		// The server records request paths without their query.
		assertTrue(AppHarness.server().requests.contains("/autocomplete.html"));

		// POST with a body
		done = request(page, "POST", host + "/score.html?game_id=1001", "score=4", 4);
		assertEquals("1", done.getString("responseText"));

		// a file of the html folder, read at once; one outside it fails
		done = request(page, "GET", html + "/version", null, 4);
		assertEquals("1\n", done.getString("responseText"));
		// "/.." climbs out of the html folder, so the file is not read.
		done = request(page, "GET", html + "/../shared_prefs/BrivoViaClient.xml", null, 4);
		assertEquals(500, done.getInt("status"));
		assertTrue(!done.has("responseText"));
	}

	/** newXMLHttpRequestObject, open, send, then waits for the request's readyState 4. */
	private static JSONObject request(final BrowserTab page, String method, String url, String body, int state) throws Exception {
		// The new object's id comes back as a decimal string; open and send must both carry it.
		final String id = AppHarness.prompt(page, "XMLHttpRequest newXMLHttpRequestObject");
		JSONObject open = new JSONObject().put("id", Integer.parseInt(id)).put("method", method).put("url", url);
		AppHarness.prompt(page, "XMLHttpRequest open?" + open);
		JSONObject send = new JSONObject().put("id", Integer.parseInt(id));
		// Only a body-bearing request sends data.
		if (body != null) {
			send.put("data", body);
		}
		AppHarness.prompt(page, "XMLHttpRequest send?" + send);
		final JSONObject[] answer = new JSONObject[1];
		AppHarness.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String js = shadowOf(page).getLastLoadedUrl();
				// Scripts other than setProperties answers are ignored, and the poll goes on.
				if (js == null || !js.startsWith(ANSWER)) {
					return false;
				}
				// Cutting from the prefix's end to length − 1 drops the final ")":
				// "…setProperties({"id":1})" yields {"id":1}.
				JSONObject props = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
				answer[0] = props;
				// Only the latest load is seen, so intermediate readyStates may be skipped.
				// Polling goes on until this id's state is 4.
				return props.getInt("id") == Integer.parseInt(id) && props.getInt("readyState") == 4;
			}
		}, 20000);
		return answer[0];
	}
}
