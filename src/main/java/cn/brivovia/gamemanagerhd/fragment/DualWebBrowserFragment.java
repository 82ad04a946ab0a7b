/*
 * Shows two BrowserTab web views in one fragment: a side view loading listUrl and a main view
 * loading mainUrl, or a local detail page when mainUrl is null. The factory methods store the URLs
 * and an optional title in the arguments, and onCreateView reads them back, installs error clients
 * and registers with the MessagePump. onActivityCreated resolves relative URLs against the local
 * HTML directory and starts loading. Pump messages sent by either tab change the title, a shared
 * state (progress bar, error view, visibility of both views) or the URL of one pane. onDestroyView
 * must undo the registrations made in onCreateView before it destroys the views.
 */
package cn.brivovia.gamemanagerhd.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.JSBridgeDispatcher;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.widget.PageErrorView;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.Quad;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;
import cn.brivovia.gamemanagerhd.util.HtmlDirUtil;

import org.json.JSONObject;

public class DualWebBrowserFragment extends BaseFragment implements MessageReceiver {
    /**
     * Page for the side view; it may be a relative path until onActivityCreated or
     * handleOpenWindow resolves it.
     */
    protected String listUrl;
    /**
     * When null, loadMainPage falls back to the local article/detail.html.
     */
    protected String mainUrl;
    /**
     * When non-null it fixes the action bar title, and page titles are not listened for.
     */
    protected String customTitle;
    private BrowserTab sideWebView;
    private BrowserTab mainWebView;
    private ProgressBar progressBar;
    private PageErrorView errorView;

    public static DualWebBrowserFragment createFromUri(String uri) {
        Uri parsedUri = Uri.parse(uri);
        String detailUrl = parsedUri.getQueryParameter("detailUrl");

        if (detailUrl != null) {
            detailUrl = appendQueryParams(detailUrl, parsedUri);
        }

        return newInstance(uri, detailUrl);
    }

    // Copies every query parameter of the source URI except detailUrl onto the base URL.
    private static String appendQueryParams(String baseUrl, Uri sourceUri) {
        // Avoids doubling a separator: "d.html" gets "?", "d.html?y=1" gets "&", and "d.html?" or
        // "d.html?y=1&" gets nothing.
        String separator = baseUrl.endsWith("?") || baseUrl.endsWith("&") ? "" : (baseUrl.contains("?") ? "&" : "?");
        StringBuilder builder = new StringBuilder(baseUrl + separator);

        for (String key : sourceUri.getQueryParameterNames()) {
            if ("detailUrl".equals(key)) {
                continue;
            }

            String value = sourceUri.getQueryParameter(key);
            builder.append(Uri.encode(key)).append('=').append(Uri.encode(value)).append('&');
        }

        // Drops the last character, normally the trailing "&"; if detailUrl was the only parameter
        // it drops the separator itself, so "d.html" stays "d.html".
        builder.delete(builder.length() - 1, builder.length());
        return builder.toString();
    }

    public static DualWebBrowserFragment newInstance(String listUrl, String mainUrl) {
        return newInstanceWithTitle(listUrl, mainUrl, null);
    }

    /**
     * The keys used here are the ones onCreateView reads back.
     */
    public static DualWebBrowserFragment newInstanceWithTitle(String listUrl, String mainUrl, String customTitle) {
        DualWebBrowserFragment fragment = new DualWebBrowserFragment();
        Bundle args = new Bundle();
        args.putString("list_uri", listUrl);
        args.putString("main_uri", mainUrl);
        args.putString("custom_title", customTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            listUrl = args.getString("list_uri");
            mainUrl = args.getString("main_uri");
            customTitle = args.getString("custom_title");
        }

        // The root has no parent at inflation; it is what getView returns later, where
        // showErrorView attaches the error view and onDestroyView clears it.
        ViewGroup rootView = (ViewGroup) View.inflate(getActivity().getApplicationContext(),
                R.layout.dual_web_browser_fragment, null);
        sideWebView = (BrowserTab) rootView.findViewById(R.id.webview_side);
        // Each tab gets its own client, and a load error in either one puts both panes into state
        // -1.
        sideWebView.setProxyWebViewClient(new ErrorWebViewClient());
        mainWebView = (BrowserTab) rootView.findViewById(R.id.webview_main);
        mainWebView.setProxyWebViewClient(new ErrorWebViewClient());
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        if (customTitle == null) {
            MessagePump.getInstance().addListener(Message.Type.WEBVIEW_EVENT_SET_TITLE, this);
        }

        MessagePump.getInstance().addListener(Message.Type.WEBVIEW_EVENT_STATE_UPDATE, this);
        MessagePump.getInstance().addListener(Message.Type.WEBVIEW_EVENT_BROADCAST, this);
        MessagePump.getInstance().addListener(Message.Type.OPEN_WINDOW, this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both URLs are resolved before any load, but the main page is only loaded through
        // loadListUrl, so with listUrl null nothing loads here.
        if (mainUrl != null) {
            mainUrl = resolveUrl(mainUrl);
        }

        if (listUrl != null) {
            listUrl = resolveUrl(listUrl);
            loadListUrl(listUrl);
        }

        if (customTitle != null) {
            setActionBarTitle(customTitle);
        }
    }

    /**
     * The url is stored as given and is not resolved; offline, nothing loads and the error state
     * is shown instead.
     */
    public void loadListUrl(String url) {
        listUrl = url;

        if (isNetworkAvailable()) {
            sideWebView.loadPage(listUrl);
            loadMainPage();
        }
    }

    /**
     * Has a side effect: an unavailable network switches both panes to state -1. Without an
     * activity the network counts as available.
     */
    private boolean isNetworkAvailable() {
        Activity activity = getActivity();
        if (activity != null && NetworkStateDetector.getNetworkState(activity) == NetworkState.UNAVAILABLE) {
            updateState(-1);
            return false;
        }
        return true;
    }

    private void loadMainPage() {
        String targetUrl = mainUrl;

        if (targetUrl == null) {
            targetUrl = HtmlDirUtil.getHtmlDirUrl(getActivity()) + "/article/detail.html";
        }

        mainWebView.loadPage(targetUrl);
    }

    @Override
    public void onReceiveMessage(Message message) {
        switch (message.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                if (message.extra == sideWebView || message.extra == mainWebView) {
                    setActionBarTitle((String) message.data);
                }
                break;

            case WEBVIEW_EVENT_STATE_UPDATE:
                if (message.extra == sideWebView || message.extra == mainWebView) {
                    updateState((Integer) message.data);
                }
                break;

            case WEBVIEW_EVENT_BROADCAST:
                if (message.data != null) {
                    // The first value is the event name and the second its JSON parameters.
                    Pair2 eventData = (Pair2) message.data;
                    dispatchBridgeEvent((String) eventData.first, (JSONObject) eventData.second);
                }
                break;

            case OPEN_WINDOW:
                // only this pair's pages open windows in it, not a page of another pair
                if (message.extra == sideWebView || message.extra == mainWebView) {
                    Quad windowData = (Quad) message.data;
                    // The first value is the URL, the second the target pane and the fourth extra
                    // query text; the third is not read.
                    handleOpenWindow((String) windowData.first, (String) windowData.second, (String) windowData.fourth);
                }
                break;
        }
    }

    /**
     * "detail" retargets the main view and adds params, e.g. "article/x.html" with "id=3" gives
     * the HTML dir plus "/article/x.html?id=3". "list" retargets the side view and ignores params,
     * and any other target or a null url does nothing.
     */
    private void handleOpenWindow(String url, String target, String params) {
        if (url == null) {
            return;
        }

        if ("detail".equals(target)) {
            mainUrl = resolveUrl(url);
            mainUrl = appendUrlParam(mainUrl, params);

            if (isNetworkAvailable()) {
                loadMainPage();
            }
        } else if ("list".equals(target)) {
            listUrl = resolveUrl(url);

            if (isNetworkAvailable()) {
                sideWebView.loadPage(listUrl);
            }
        }
    }

    /**
     * Joins param to url with "?", or with "&" when url already has a query; e.g. "a.html" with
     * "x=1" gives "a.html?x=1", and "a.html?y=2" gives "a.html?y=2&x=1".
     */
    public static String appendUrlParam(String url, String param) {
        // A null param leaves url unchanged, and a null url stays null.
        if (url == null || param == null) {
            return url;
        }

        // A url already ending in a separator gets the param as is, e.g. "a.html?" gives
        // "a.html?x=1".
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + param;
        } else if (url.contains("?")) {
            return url + "&" + param;
        } else {
            return url + "?" + param;
        }
    }

    // Relative paths are resolved against the local HTML directory.
    private String resolveUrl(String url) {
        if (url == null) {
            return null;
        }

        // Any URL starting with "file" or "http" (https included) is kept; otherwise a leading
        // slash is ensured, so "article/list.html" becomes the HTML dir plus "/article/list.html".
        if (!url.startsWith("file") && !url.startsWith("http")) {
            if (!url.startsWith("/")) {
                url = "/" + url;
            }

            url = HtmlDirUtil.getHtmlDirUrl(getActivity()) + url;
        }

        return url;
    }

    private void dispatchBridgeEvent(String eventName, JSONObject params) {
        JSBridgeDispatcher.fireEvent(sideWebView, eventName, params);
        JSBridgeDispatcher.fireEvent(mainWebView, eventName, params);
    }

    private void setActionBarTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getActionBar().setTitle(title);
        }
    }

    /**
     * Each state goes to both tabs first, so one tab's state applies to the pair. -1 shows the
     * error view and hides both views; 0 only shows progress; 1 and 127 clear progress and error
     * and show both views; other values reach only the tabs.
     */
    public void updateState(int state) {
        sideWebView.setState(state);
        mainWebView.setState(state);

        switch (state) {
            case -1:
                hideProgress();
                showErrorView();
                // INVISIBLE keeps the views' layout space while the error view covers the page.
                sideWebView.setVisibility(View.INVISIBLE);
                mainWebView.setVisibility(View.INVISIBLE);
                break;

            case 0:
                showProgress();
                break;

            case 1:
                hideProgress();
                hideErrorView();
                sideWebView.setVisibility(View.VISIBLE);
                mainWebView.setVisibility(View.VISIBLE);
                break;

            case 127:
                hideProgress();
                hideErrorView();
                sideWebView.setVisibility(View.VISIBLE);
                mainWebView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showErrorView() {
        hideProgress();
        // Both web views report their error, so a shown error view stays and no second one is added.
        if (errorView != null && errorView.getParent() != null) {
            return;
        }
        errorView = PageErrorView.attach((ViewGroup) getView());
        // Offline, the click does nothing. Otherwise it reloads both pages and removes the error
        // view, but the web views stay invisible until a state of 1 or 127 arrives.
        errorView.setOnRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkStateDetector.getNetworkState(v.getContext()) == NetworkState.UNAVAILABLE) {
                    return;
                }

                showProgress();
                if (listUrl != null) {
                    sideWebView.loadPage(listUrl);
                }
                loadMainPage();
                hideErrorView();
            }
        });
    }

    private void hideErrorView() {
        // Clearing the reference lets showErrorView create a fresh view on the next error.
        if (errorView != null) {
            errorView.detach();
            errorView = null;
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // The message handlers use the web views destroyed below, so they are removed first. The
        // views are detached from the root before they are destroyed.
        super.onDestroyView();

        MessagePump.getInstance().removeListener(Message.Type.WEBVIEW_EVENT_SET_TITLE, this);
        MessagePump.getInstance().removeListener(Message.Type.WEBVIEW_EVENT_STATE_UPDATE, this);
        MessagePump.getInstance().removeListener(Message.Type.WEBVIEW_EVENT_BROADCAST, this);
        MessagePump.getInstance().removeListener(Message.Type.OPEN_WINDOW, this);

        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            rootView.removeAllViews();
        }

        if (sideWebView != null) {
            sideWebView.setProxyWebViewClient(null);
            sideWebView.setDownloadListener(null);
            sideWebView.destroy();
        }

        if (mainWebView != null) {
            mainWebView.setProxyWebViewClient(null);
            mainWebView.setDownloadListener(null);
            mainWebView.destroy();
        }
    }

    private class ErrorWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            updateState(-1);
        }
    }
}
