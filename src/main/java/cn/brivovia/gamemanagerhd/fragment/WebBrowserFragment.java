/*
 * Shows a web page inside a WebBrowserView and sets the activity's action bar title from it.
 * Factory methods store the URI, an optional custom title and an alias flag in the arguments. A
 * URI not starting with "http" counts as an alias: it is resolved against the local HTML directory
 * from HtmlDirUtil and loaded as a script. Other URIs load as ordinary URLs with this class's view
 * and title clients. The title is the custom title if one is given, otherwise the page title for
 * ordinary pages or the text of WEBVIEW_EVENT_SET_TITLE messages for alias pages. Links starting
 * with "ext:" are handled as commands instead of being loaded.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.widget.WebBrowserView;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

public class WebBrowserFragment extends BaseFragment implements MessageReceiver {

	/**
	 * 当is_alias为true时, uri会被装入HtmlDirUtil.getHtmlDirUrl()的dir中
	 */
	protected String uri;
	protected String customTitle;
	protected boolean isAlias = false;
	protected BrowserTab browserTab;
	protected WebBrowserView webView;
	
	public static WebBrowserFragment newInstance(String uri) {
		return newInstanceWithTitle(uri, null);
	}

	public static WebBrowserFragment newInstanceWithTitle(String uri, String customTitle) {
		// A null URI is not an alias. "file" URIs are aliases, but onActivityCreated leaves them
		// without the directory prefix.
		boolean isAlias = uri != null && !uri.startsWith("http");

		return newInstanceWithOptions(uri, customTitle, isAlias);
	}

	public static WebBrowserFragment newInstanceWithOptions(String uri, String title, boolean isAlias) {

		WebBrowserFragment fragment = new WebBrowserFragment();
		Bundle args = new Bundle();
		args.putString("uri", uri);
		args.putString("custom_title", title);
		args.putBoolean("is_alias", isAlias);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (args != null) {
			uri = args.getString("uri");
			isAlias = args.getBoolean("is_alias", false);
			customTitle = args.getString("custom_title", null);
		}
		
		webView = new WebBrowserView(getActivity());
		webView.setDownloadEnable(true);
		browserTab = webView.getWebView();

		// Alias pages keep BrowserTab's reset clients, so ext: handling and page-title updates
		// apply only to ordinary pages. The message listener registered here is removed in
		// onDestroy.
		if (isAlias) {
			browserTab.resetClients();
			// 别名页面通过消息设置标题
			if (customTitle == null) {
				MessagePump.getInstance().addListener(Message.Type.WEBVIEW_EVENT_SET_TITLE, this);
			}
		} else {
			browserTab.initialize(new PageViewClient(), new TitleChromeClient());
		}

		return webView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (uri != null) {
			// Relative alias names get the HTML directory prefix, so "help.html" becomes
			// HtmlDirUtil's directory URL plus "/help.html". Alias URIs already starting with
			// "file" load as given.
			if (isAlias && !uri.startsWith("file")) {
				// html dir
				uri = HtmlDirUtil.getHtmlDirUrl(getActivity()) + "/" + uri;
			}
			
			loadPage(uri, isAlias);
		}

		if (customTitle != null) {
			setTitle2(customTitle);
		}
	}

	/**
	 * Unlike the factory path, a "file" URI here is not an alias and loads as a URL. Only names
	 * starting with neither "http" nor "file" are prefixed and loaded as scripts.
	 */
	public void loadUri(String newUri) {
		boolean isAlias = false;
		if (newUri != null && !newUri.startsWith("http") && !newUri.startsWith("file")) {
			isAlias = true;
			newUri = HtmlDirUtil.getHtmlDirUrl(getActivity()) + "/" + newUri;
		}
		
		loadPage(newUri, isAlias);
	}
	
	public void loadPage(String uri, boolean isAlias) {
		// Records the URI and mode before loading, so the fields describe the last page requested.
		this.uri = uri;
		this.isAlias = isAlias;
		if (isAlias) {
			webView.loadScript(uri);
		} else {
			webView.loadUrl(uri);
		}
	}
	
	@Override
	public void onReceiveMessage(Message message) {
		if (message.type == Message.Type.WEBVIEW_EVENT_SET_TITLE) {
			setTitle2((String) message.data);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		MessagePump.getInstance().removeListener(Message.Type.WEBVIEW_EVENT_SET_TITLE, this);
	}

	private class PageViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true in every case keeps the WebView from loading any link itself.
			// "ext:back" becomes the command "back", and other URLs go through
			// BrowserTab.loadPage.
			if (url != null && url.startsWith("ext:")) {
				String command = url.substring("ext:".length());
				dispatchExtCommand(command);
			} else {
				((BrowserTab) view).loadPage(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Reports state 1 to the view when a page finishes and -1 on a load error.
			webView.onStateChanged(1);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			webView.onStateChanged(-1);
		}
	}

	private class TitleChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A custom title takes precedence over page titles.
			if (customTitle == null) {
				setTitle2(title);
			}
			
		}
	}

	private void setTitle2(String title) {
		// Title updates can arrive while the fragment is detached; getActivity then returns null
		// and the update is dropped.
		Activity activity = getActivity();
		if (activity != null) {
			activity.getActionBar().setTitle(title);
		}
	}

	/**
	 * 处理ext命令
	 * @param command
	 */
	private void dispatchExtCommand(String command) {
		// Only "back" is recognised, and other commands are ignored. In MainActivity it pops this
		// fragment; elsewhere it finishes the activity.
		if ("back".equals(command)) {
			Activity activity = getActivity();
			if (activity != null) {
				if (activity instanceof MainActivity) {
					((MainActivity)activity).popFragment();
				} else {
					activity.finish();
				}
			}
		}
	}
}
