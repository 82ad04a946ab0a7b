package cn.brivovia.gamemanagerhd.fragment.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.brivovia.gamemanagerhd.MainActivity;
import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.JSBridgeDispatcher;
import cn.brivovia.gamemanagerhd.browser.BrowserTab;
import cn.brivovia.gamemanagerhd.fragment.WebBrowserFragment;
import cn.brivovia.gamemanagerhd.message.MessagePump;
import cn.brivovia.gamemanagerhd.message.Message;
import cn.brivovia.gamemanagerhd.message.MessageReceiver;
import cn.brivovia.gamemanagerhd.message.Pair2;
import cn.brivovia.gamemanagerhd.message.Quad;
import cn.brivovia.gamemanagerhd.network.NetworkState;
import cn.brivovia.gamemanagerhd.network.NetworkStateDetector;

import org.json.JSONObject;

/**
 * Wraps a BrowserTab with a progress bar and an error page, and drives both from state codes. init
 * inflates the layout, installs a back-key handler and a UrlLoadingClient, and registers with the
 * MessagePump singleton for state updates and bridge broadcasts; release unregisters and destroys
 * the tab. loadUrl and loadScript check connectivity first, and onStateChanged maps the tab's
 * state to what is visible.
 */
public class WebBrowserView extends RelativeLayout
        implements MessageReceiver {

    public BrowserTab getWebView() {
        return browserTab;
    }

    public void setDownloadEnable(boolean isNeedDownload) {
        browserTab.setDownloadEnable(isNeedDownload);
    }

    public WebBrowserView(Context context) {
        super(context);
        init();
    }

    public WebBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebBrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A value of 1 opens http links in a new WebBrowserFragment and 2 posts an OPEN_WINDOW
     * message; any other value, including the default 0, lets the tab load links itself.
     */
    public void setUrlTarget(int wat) {
        urlTarget = wat;
    }

    private void init() {

        Context context = getContext();
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        inflate(context, R.layout.web_browser_view, this);

        browserTab = (BrowserTab)findViewById(R.id.webview);
        browserTab.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // When the back key is released, walks history backwards past entries whose URL
                // starts with "javascript" and jumps to the nearest other page. Example: at index
                // 4, with entries 3 and 2 being javascript URLs and 1 a normal page, backIndex
                // ends at 1 and the offset is 1 - 4 = -3. The key is consumed whenever the tab can
                // go back, even if no jump happens.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {

                    BrowserTab webview = (BrowserTab)view;
                    if (webview.canGoBack()) {
                        WebBackForwardList backForwardList
                                = browserTab.copyBackForwardList();

                        int backIndex =
                                backForwardList.getCurrentIndex() - 1;
                        int size = backForwardList.getSize();

                        while (backIndex >= 0) {
                            String url = backForwardList.getItemAtIndex(backIndex).getUrl();
                            if (!url.startsWith("javascript")) {
                                break;
                            }
                            backIndex--;
                        }

                        // The offset is measured from the current index. When no real page
                        // precedes the current entry, the view stays where it is.
                        if (backIndex >= 0) {
                            webview.goBackOrForward(backIndex - backForwardList.getCurrentIndex());
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        browserTab.setProxyWebViewClient(new UrlLoadingClient());

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Both registrations stay in the singleton pump until release removes them.
        MessagePump.getInstance()
            .addListener(Message.Type.WEBVIEW_EVENT_STATE_UPDATE, this);
        MessagePump.getInstance()
            .addListener(Message.Type.WEBVIEW_EVENT_BROADCAST, this);
    }

    public void release() {
        MessagePump.getInstance()
            .removeListener(Message.Type.WEBVIEW_EVENT_STATE_UPDATE, this);
        MessagePump.getInstance()
            .removeListener(Message.Type.WEBVIEW_EVENT_BROADCAST, this);
        this.removeAllViews();

        if (browserTab != null) {
            browserTab.setProxyWebViewClient(null);
            browserTab.setDownloadListener(null);
            browserTab.destroy();
        }
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.type) {
            case WEBVIEW_EVENT_STATE_UPDATE: {
                // State updates arrive for every tab; only those whose extra is this view's tab
                // are applied.
                if (msg.extra == browserTab) {
                    int state = (Integer)msg.data;
                    onStateChanged(state);
                }
                break;
            }
            case WEBVIEW_EVENT_BROADCAST: {
                // Broadcasts are not filtered by tab: each registered view forwards the event name
                // and JSON arguments to its own page through JSBridgeDispatcher.
                if (msg.data != null) {
                    Pair2 data = (Pair2)msg.data;
                    callBridge((String)data.first, (JSONObject)data.second);
                }
                break;
            }
        }
    }

    private void callBridge(String eventName, JSONObject jsonArgs) {
        JSBridgeDispatcher.fireEvent(browserTab, eventName, jsonArgs);
    }

    /**
     * 状态更新
     * @param state 状态值
     */
    public void onStateChanged(int state) {

        // The tab always records the state, but only 0, 1, 127 and -1 change what is shown here;
        // other values leave the views as they are.
        browserTab.setState(state);

        switch (state) {
        case 0:
            showProgressBar();
            break;
        case 1:
            hideProgressBar();
            hideErrorView();
            browserTab.setVisibility(View.VISIBLE);
            break;
        case 127:
            hideProgressBar();
            hideErrorView();
            browserTab.setVisibility(View.VISIBLE);
            break;
        case -1:
            hideProgressBar();
            showErrorView();
            // INVISIBLE rather than GONE keeps the page's place in the layout while the error view
            // is shown.
            browserTab.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /**
     * 显示错误视图
     */
    private void showErrorView() {
        // The refresh button rechecks connectivity. While the network is UNAVAILABLE the click
        // does nothing and the error page stays; otherwise the error page is removed at once, and
        // the progress bar and reload are posted to run afterwards.
        errorView = PageErrorView.show(WebBrowserView.this);
        errorView.setOnRefreshClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检测网络连接状态
                NetworkState state =
                        NetworkStateDetector.getNetworkState(getContext());
                // 如果网络可用则重新加载内容
                if (state != NetworkState.UNAVAILABLE){
                    hideErrorView();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressBar();
                            browserTab.reload();
                        }
                    });
                }
            }
        });
    }

    /**
     * 隐藏错误视图
     */
    private void hideErrorView() {
        if (errorView != null) {
            errorView.dismiss();
            // Clearing the reference makes repeated calls no-ops until showErrorView sets a new
            // one.
            errorView = null;
        }
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only URLs starting with "http", which includes https, are redirected. Anything else,
            // and urlTarget 1 with no MainActivity instance, returns false so the tab loads the
            // link itself.
            if (url != null && url.startsWith("http")) {

                switch (urlTarget) {
                case 1: // 在新的页面中打开
                    WebBrowserFragment fragment = WebBrowserFragment.newInstance(url);
                    MainActivity activity = MainActivity.getInstance();
                    if (activity != null){
                        activity.addFragment(fragment);
                        return true;
                    }
                    break;

                case 2: // 在新窗口中打开
                    BrivoViaClientApplication.getInstance()
                                             .getMessageCenter()
                                             .post(Message.Type.OPEN_WINDOW,
                                                   new Quad(url, null, null, null),
                                                   3, browserTab);
                    // Returning true stops the tab from loading the link; the posted message
                    // carries the URL and has this tab as its extra.
                    return true;
                }
            }
            return false;
        }
    }

    public void loadScript(String str) {
        if (checkNetwork()) {
            browserTab.loadPage(str);
        }
    }

    public void loadUrl(String url) {
        if (checkNetwork()) {
            browserTab.loadUrl(url);
        }
    }

    private boolean checkNetwork() {
        // The progress bar is shown before the check. On failure, the posted onStateChanged(-1)
        // replaces it with the error page after this call returns, and the caller skips loading.
        showProgressBar();
        hideErrorView();

        NetworkState state =
                NetworkStateDetector.getNetworkState(getContext());
        if (state == NetworkState.UNAVAILABLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    onStateChanged(-1);
                }
            });
            return false;
        }
        return true;
    }

    public String getUrl() {
        return browserTab.getUrl();
    }

    private BrowserTab browserTab;

    private ProgressBar progressBar;

    /**
     * 错误信息提示页面
     */
    private PageErrorView errorView;

    /** WebView的URL跳转行为 **/
    private int urlTarget = 0;
}
