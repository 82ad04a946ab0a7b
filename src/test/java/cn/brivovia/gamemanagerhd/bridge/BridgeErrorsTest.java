package cn.brivovia.gamemanagerhd.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;

/**
 * What a page gets back from a call the bridge cannot carry out: an unknown class or method,
 * arguments that are no JSON object or lack what the method needs, a file outside the html
 * folder. Each answers "" (the dispatcher's answer) and does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeErrorsTest {

	@Test
	public void badCallsAnswerEmptyAndDoNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BrowserTab page = new BrowserTab(app);

		// Each line fails in its own way: unknown class, unknown method, JSON cut short, no "msg"
		// key, no arguments at all, no class name.
		assertEquals("", AppHarness.prompt(page, "Nobody showMessage?{\"msg\":\"a\"}"));
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient noSuchMethod?{\"msg\":\"b\"}"));
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient showMessage?{\"msg\":"));
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient showMessage?{\"text\":\"c\"}"));
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient showMessage"));
		assertEquals("", AppHarness.prompt(page, "showMessage?{\"msg\":\"d\"}"));
		// a method of one bridge class is not reached through another
		assertEquals("", AppHarness.prompt(page, "XMLHttpRequest showMessage?{\"msg\":\"e\"}"));
		// Runs any toast the calls above may have posted, so the null check below sees it.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getTextOfLatestToast());
		// A good call proves toasts do reach ShadowToast, so the null above means nothing was
		// shown.
		AppHarness.prompt(page, "BrivoViaClient showMessage?{\"msg\":\"ok\"}");
		ShadowLooper.idleMainLooper();
		assertEquals("ok", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppHarness.prompt(page, "XMLHttpRequest showMessage?{\"msg\":\"f\"}"));
		ShadowLooper.idleMainLooper();
		// One toast only: the "f" call through XMLHttpRequest added none.
		assertEquals(1, ShadowToast.shownToastCount());

		assertEquals("true", AppHarness.prompt(page, "BrivoViaClient checkInterface?{\"clz\":\"BrivoViaClient\",\"method\":\"getEnv\"}"));
		assertEquals("false", AppHarness.prompt(page, "BrivoViaClient checkInterface?{\"clz\":\"BrivoViaClient\",\"method\":\"nothing\"}"));
		// getEnv lacks its arguments here and answers "", unlike checkInterface's "true" or
		// "false".
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient getEnv?{}"));

		// readFile stays inside the html folder
		File secret = new File(app.getFilesDir(), "secret.txt");
		// The file really exists, so the "" below means the read was refused, not that nothing was
		// there.
		FileOutputStream out = new FileOutputStream(secret);
		out.write("secret".getBytes("utf-8"));
		out.close();
		// Two ways out of the folder: a leading "/.." and a ".." deeper in the path with "base"
		// given.
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient readFile?{\"path\":\"/../secret.txt\"}"));
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient readFile?{\"base\":\"html\",\"path\":\"/article/../../secret.txt\"}"));
		// A missing file inside the folder answers the same "".
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient readFile?{\"path\":\"/no/such.html\"}"));

		// DataApi without its data neither asks the server nor calls back
		String before = shadowOf(page).getLastLoadedUrl();
		assertEquals("", AppHarness.prompt(page, "BrivoViaClient DataApi?{\"url\":\"http://127.0.0.1:1/api/x\",\"callbackId\":1}"));
		ShadowLooper.idleMainLooper();
		// An unchanged last loaded URL shows no callback javascript was loaded into the page.
		assertEquals(before, shadowOf(page).getLastLoadedUrl());
	}
}
