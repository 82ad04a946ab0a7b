/*
 * Builds the share dialogs directly on a bare Activity with hand-made ShareParams and a
 * RennPlatform subclass that treats any URL with access_token= as a successful sign-in.
 * OAuthDialog loads the OAuth URL and is fed page-start events by the test through its
 * WebViewClient. It stays open on other pages and, on the callback page, closes after handing the
 * params to onShareEditRequested. ShareEditDialog then counts characters, builds the posted text
 * on confirm, and drops the picture on cancel.
 */
package cn.brivovia.gamemanagerhd.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.brivovia.gamemanagerhd.AppHarness;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.share.platform.RennPlatform;

/**
 * A platform that signs in shows its page in OAuthDialog until the callback page, then the
 * text goes through ShareEditDialog, with its 80-character counter, to the platform.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class ShareSignInTest {

	private static final String TEXT = "我正在玩Sky Racer，快来下载吧：http://127.0.0.1:18080/game.html?gid=1001";

	@Test
	public void signInPageOpensTheEditorWhoseTextIsPosted() throws Exception {
		AppHarness.warmUpNativeGraphics();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final ShareParams params = new ShareParams();
		params.setGameId("1001");
		params.setGameName("Sky Racer");
		params.setPicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		params.setTitle("人人网");
		// The title is what the sign-in dialog must show, and the URL is what its WebView must
		// load.
		params.setOauthUrl("https://graph.renren.com/oauth/authorize?client_id=1");
		// Renren whose SDK signs in, as a reachable one would.
		RennPlatform renren = new RennPlatform(host) {
			@Override
			public boolean handleAuthCallback(String url) {
				// Any URL carrying access_token= counts as the callback; others return false and
				// keep the dialog open.
				return url.contains("access_token=");
			}
		};
		// The array slot keeps what onShareEditRequested receives, so the test can check it is the
		// very same params object.
		final Object[] edit = new Object[1];
		ShareCallback callback = new ShareCallback() {
			@Override
			public void onShareEditRequested(Object share) {
				edit[0] = share;
			}

			@Override
			public void onShareDone(Object share) {
			}
		};

		// The sign-in page: other pages keep it open loading; the callback page hands on to the editor.
		OAuthDialog oauth = new OAuthDialog(host, params, renren, callback);
		oauth.show();
		assertNotNull(AppHarness.findText(oauth.getWindow().getDecorView(), "人人网"));
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		assertEquals(params.getOauthUrl(), web.getUrl());
		// Page starts go straight to the client without loading anything; a login page without a
		// token leaves the dialog open with its loading layout shown.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://graph.renren.com/login", null);
		assertTrue(oauth.isShowing() && oauth.findViewById(R.id.loadingLayout).isShown());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://graph.renren.com/oauth/login_success.html#access_token=t", null);
		assertTrue(edit[0] == params);
		assertFalse(oauth.isShowing());

		// The editor counts down from 80, not below 0, and posts the user's text before the game's.
		ShareEditDialog editor = new ShareEditDialog(host, params, renren);
		editor.show();
		EditText input = (EditText) editor.findViewById(R.id.editText);
		TextView count = (TextView) editor.findViewById(R.id.count);
		// Ninety-five x characters: 80 minus 95 would be −15, so the counter stops at 0/80.
		input.setText(new String(new char[95]).replace('\0', 'x'));
		assertEquals("0/80", count.getText().toString());
		input.setText("Nice game");
		// "Nice game" is 9 characters, leaving 80 − 9 = 71.
		assertEquals("71/80", count.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		AppHarness.screenshot(editor.getWindow().getDecorView(), "f7-share-edit");
		editor.findViewById(R.id.btn_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The posted text is the user's text, a space, then the game's share text; the toast that
		// follows shows Renren could not be reached.
		assertEquals("Nice game " + TEXT, params.getText());
		assertEquals("无法连接人人网，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isShowing());

		// Cancel frees the picture without posting.
		params.setPicture(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		// A fresh picture is set so the null check below shows that cancel released it.
		editor = new ShareEditDialog(host, params, renren);
		editor.show();
		// The toast count is taken before cancel; an equal count afterwards shows cancel posted
		// nothing.
		int toasts = ShadowToast.shownToastCount();
		editor.findViewById(R.id.btn_cancel).performClick();
		assertNull(params.getPicture());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(editor.isShowing());
	}
}
