/*
 * Wraps WebView with the app's defaults and a few page-level hooks. Every constructor runs
 * initialize(), which installs the view and chrome clients (the shared singletons unless others
 * are given), the background, shared WebView settings and a long-click listener. Loads go through
 * loadUrlWithHeaders, which resolves file URLs through the app's HtmlResource and resets this
 * tab's JsBridge state when the page changes. Scrolling near the bottom dispatches
 * page_scroll_bottom once per content height, armed by setHitPageBottomThreshold. destroy() runs
 * only once, and proxyWebViewClient lets BrowserViewClient forward callbacks to a per-tab client.
 */
package cn.brivovia.gamemanagerhd.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.R;
import cn.brivovia.gamemanagerhd.bridge.JsBridge;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.util.Map;

/**
 * 封装一些web方法
 */
public class BrowserTab extends WebView {
    private static final String TAG = BrowserTab.class.getSimpleName();

    /**
     * 长按webview时（API 14 以下）模拟 shift 键按下
     */
    private static final OnLongClickListener LONG_CLICK_LISTENER = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // From API 14 up the listener returns false, which leaves the long click to the
            // default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) return false;
            return dispatchShiftEvent(v);
        }

        //模拟shift按下
        private boolean dispatchShiftEvent(View v) {
            boolean dispatched;
            try {
                // Any exception while dispatching is printed, and the long click is reported as
                // not handled.
                new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0).dispatch(v);
                dispatched = true;
            } catch (Exception e) {
                e.printStackTrace();
                dispatched = false;
            }
            return dispatched;
        }
    };

    private int state = 0x007F;
    /**
     * Optional per-tab client. BrowserViewClient consults it for URL overrides and key events, and
     * forwards page start, finish and error callbacks to it.
     */
    protected WebViewClient proxyWebViewClient;

    public BrowserTab(Context context) {
        super(context);
        initialize(BrowserViewClient.getInstance(), BrowserChromeClient.getInstance());
    }

    public BrowserTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(BrowserViewClient.getInstance(), BrowserChromeClient.getInstance());
    }

    public BrowserTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(BrowserViewClient.getInstance(), BrowserChromeClient.getInstance());
    }

    public BrowserTab(Context context, final WebViewClient webViewClient,
                      final WebChromeClient webChromeClient) {
        super(context);
        initialize(webViewClient, webChromeClient);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setProxyWebViewClient(final WebViewClient webViewClient) {
        proxyWebViewClient = webViewClient;
    }

    private boolean downloadEnabled = false;

    public void setDownloadEnable(boolean enable) {
        downloadEnabled = enable;

        if (enable) {
            // Downloads are not saved by the view. Each download URL is handed to whatever
            // activity handles ACTION_VIEW for it.
            setDownloadListener(new ExternalDownloadListener());
        } else {
            setDownloadListener(null);
        }
    }

    private class ExternalDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets startActivity work even when the view's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context context = getContext();
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }

    public void resetClients() {
        initialize(BrowserViewClient.getInstance(), BrowserChromeClient.getInstance());
    }

    /**
     * Can run again, as resetClients does, to swap back to the shared clients. It re-applies every
     * setting each time.
     */
    public void initialize(final WebViewClient webViewClient, final WebChromeClient webChromeClient) {
        urlResolver = BrivoViaClientApplication.getInstance().getHtmlResource();

        setBackgroundColor(getContext().getResources().getColor(R.color.light_gray2));
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
        CommonUtil.configureWebView(this);
        setSoundEffectsEnabled(false);

        // longclick
        setLongClickable(true);
        setOnLongClickListener(LONG_CLICK_LISTENER);
    }

    private boolean destroyed = false;

    @Override
    public void destroy() {
        // The flag makes repeated destroy() calls no-ops, and loadUrlWithHeaders ignores loads
        // once the flag is set.
        if(!destroyed){
            destroyed = true;
            JsBridge.getInstance().reset(this);
            // Above API 10 the platform destroy is not called here. The page is asked through the
            // bridge to call native hackDestroyWebView, and destroyWebView() is the route to the
            // real destroy.
            if (Build.VERSION.SDK_INT > 10) {
                loadUrl("javascript:JSBridge.callNative('BrivoViaClient', 'hackDestroyWebView')");
            } else {
                super.destroy();
            }
        }
    }

    public void destroyWebView() {
        super.destroy();
    }

    private HtmlResource urlResolver;

    public void loadUrlWithHeaders(String url, Map<String, String> additionalHttpHeaders) {
        if(!destroyed) {
            if (url != null) {
                if (url.startsWith("file")) {// 本地资源地址交给 urlResolver 转换
                    url = urlResolver.resolveUrl(url);

                }
                // javascript: URLs run inside the current page, so only real navigations clear
                // this tab's bridge state.
                if (!url.startsWith("javascript")) {
                    JsBridge.getInstance().reset(this);
                }
                try {
                    if (additionalHttpHeaders == null) {
                        super.loadUrl(url);
                    } else {
                        super.loadUrl(url, additionalHttpHeaders);
                    }
                } catch (Exception e) {
                    // Load failures are printed and swallowed, and the caller gets no signal.
                    e.printStackTrace();
                }
            }
        }

    }

    public void loadPage(final String url) {
        loadUrlWithHeaders(url, null);
    }

    private boolean reloading;

    @Override
    public void reload() {
        // Clearing the height lets the next bottom hit count again. The reloading flag makes
        // onScrollChanged skip the first bottom hit after the reload.
        lastContentHeight = 0;
        reloading = true;
        super.reload();
    }

    private float lastContentHeight;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl,
                                   final int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (hitPageBottomThreshold < 0) {
            // 处于不可用状态直接返回
            return;
        }

        // getContentHeight() is in CSS pixels, so scaling gives screen pixels to compare with the
        // scroll position. For example, 1000 × 2.0 = 2000; with scrollY 1300, height 600 and
        // threshold 100, the test 2000 <= 2000 passes and the event fires.
        final float currentContentHeight = getContentHeight() * getScale();
        // Recording the height after each event makes it fire once per content height. Staying at
        // the bottom does nothing until the page height changes.
        if (lastContentHeight != currentContentHeight) {

            if (currentContentHeight <= getScrollY() + getHeight() + hitPageBottomThreshold) {

                // 重新加载, 忽略监听
                if (reloading) {
                    reloading = false;
                    return;
                }

                JsBridge.getInstance().dispatchEvent("page_scroll_bottom", null);
                lastContentHeight = currentContentHeight;

            }
        }

    }

    private int hitPageBottomThreshold = -1;

    /**
     * 设置底部阈值
     * 当距离底部距离不大于阈值时, 触发 page_scroll_bottom 事件
     * 默认负数表示不触发
     */
    public void setHitPageBottomThreshold(int threshold) {
        // Resetting the recorded height re-arms the event for the current page size.
        lastContentHeight = 0;
        hitPageBottomThreshold = threshold;
    }

    public void setScrollBottomListener(String event, Object extra) {
        if ("page_scroll_bottom".equals(event)) {
            // extra must be an Integer threshold in screen pixels, and a negative value disables
            // the event.
            setHitPageBottomThreshold((Integer) extra);
        }
    }

    public void clearScrollBottomListener(String event) {
        if ("page_scroll_bottom".equals(event)) {
            // 不触发
            setHitPageBottomThreshold(-1);
        }
    }
}
