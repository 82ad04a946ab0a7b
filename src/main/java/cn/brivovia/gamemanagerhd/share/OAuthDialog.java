/*
 * Shows a platform's OAuth page in a WebView inside a dialog and watches page loads for the
 * redirect that carries the result. show() loads the auth URL taken from ShareParams once onCreate
 * has bound the views. The WebViewClient then checks each started page against a rule for the
 * handler's type (Sina, Tencent Weibo or Renren) and hands a match to handleAuthCallback. A true
 * result sets loginFinished, which stops all further checks, asks the callback (if one is set) to
 * open the editor with the same ShareParams, and dismisses the dialog.
 */
package cn.brivovia.gamemanagerhd.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.fragment.OrientationLockDialog;
import cn.brivovia.gamemanagerhd.share.core.ShareCallback;
import cn.brivovia.gamemanagerhd.share.core.ShareChannel;
import cn.brivovia.gamemanagerhd.share.core.ShareParams;
import cn.brivovia.gamemanagerhd.share.platform.RennPlatform;
import cn.brivovia.gamemanagerhd.share.platform.SinaPlatform;
import cn.brivovia.gamemanagerhd.share.platform.TencentWeiboShare;
import cn.brivovia.gamemanagerhd.util.Logger;

public class OAuthDialog extends OrientationLockDialog
{
	private String authUrl;
	private WebView webView;
	private String title;
	private TextView titleView;
	private Button cancelButton;
	private String logTag = "OAuthWebPage";

	private ShareChannel shareHandler;

	private View loadingView;

	/**
	 * Set once an auth callback succeeds; from then on onPageStarted ignores every page.
	 */
	private boolean loginFinished = false;

	private ShareCallback shareListener;

	private ShareParams shareContent;

	/**
	 * shareContent must be non-null: the title and auth URL are read from it here, and it is
	 * passed back unchanged on success.
	 */
	public OAuthDialog(Context context, ShareParams shareContent, ShareChannel handler,
			ShareCallback shareListener)
	{
		super(context);
		this.title = shareContent.getTitle();
		this.authUrl = shareContent.getOauthUrl();

		this.shareHandler = handler;

		this.shareContent = shareContent;
		this.shareListener = shareListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 去掉窗口标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.oauthwebpage);

		initViews();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	/**
	 * 使用WebView显示的界面关闭的时候，销毁该WebView
	 */
	@Override
	public void onDetachedFromWindow()
	{
		// Both this and dismiss destroy the WebView; the null check and reset let whichever runs
		// second skip it.
		if (webView != null)
		{
			webView.stopLoading();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}

		super.onDetachedFromWindow();
	}

	/**
	 * 去掉URL中的查询参数和片段，避免授权令牌写入日志
	 */
	private static String stripParams(String url)
	{
		if (url == null)
		{
			return null;
		}

		int end = url.length();
		int query = url.indexOf('?');
		if (query != -1)
		{
			end = query;
		}
		int fragment = url.indexOf('#');
		if (fragment != -1 && fragment < end)
		{
			end = fragment;
		}
		return url.substring(0, end);
	}

	private void initViews()
	{
		webView = (WebView) findViewById(R.id.oauth_webview);
		titleView = (TextView) findViewById(R.id.tv_title);
		cancelButton = (Button) findViewById(R.id.btn_finish);
		loadingView = findViewById(R.id.loadingLayout);

		titleView.setText(title);
		cancelButton.setText("取消");

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);

		com.sina.weibo.sdk.b.c.a(getContext(), authUrl);

		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient()
		{
			// Kept per client, so the Sina redirect reaches handleAuthCallback at most once even
			// if that page starts again.
			public boolean urlHandled;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Logger.verbose(logTag, "onPageStarted:" + stripParams(url));

				if (!loginFinished)
				{
					if (shareHandler instanceof SinaPlatform)
					{
						if (url.startsWith("http://android.9game.cn/game/detail_529359.html") && !urlHandled)
						{
							urlHandled = true;

							// The handler decides success from the URL; false leaves the dialog
							// open and the page loading.
							loginFinished = shareHandler.handleAuthCallback(url);
						}
					}
					else if (shareHandler instanceof TencentWeiboShare)
					{
						// Matched by the token name anywhere in the URL, so each such page is
						// retried until one succeeds.
						if (url.indexOf("access_token") != -1)
						{
							loginFinished = shareHandler.handleAuthCallback(url);
						}
					}
					else if (shareHandler instanceof RennPlatform)
					{
						if (url.startsWith("http://graph.renren.com/oauth/login_success.html"))
						{
							loginFinished = shareHandler.handleAuthCallback(url);
						}
					}

					if (loginFinished)
					{
						if (shareListener != null)
						{
							shareListener.onShareEditRequested(shareContent);
						}

						view.stopLoading();
						dismiss();
					}
					else
					{
						// Stays visible until onPageFinished hides it.
						loadingView.setVisibility(View.VISIBLE);

						super.onPageStarted(view, url, favicon);
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				Logger.verbose(logTag, "onPageFinished:" + stripParams(url));

				loadingView.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Logger.verbose(logTag, "onReceivedError:" + errorCode + ",description:" + description
						+ ",failingurl:" + stripParams(failingUrl));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Logger.verbose(logTag, "shouldOverrideUrlLoading:" + stripParams(url));
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	@Override
	public void show()
	{
		super.show();

		// webView is bound by initViews from onCreate, which super.show() runs on first show, so
		// loading has to follow it.
		webView.loadUrl(authUrl);
	}

	@Override
	public void dismiss()
	{
		super.dismiss();

		if (webView != null)
		{
			webView.stopLoading();
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

}
